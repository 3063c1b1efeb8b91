/*
 * Shows downloaded items as square image tiles and sends taps to a listener, picking the method by
 * file type. The host sets itemSize and downloads. Assigning downloads redraws the list, and each
 * bind sizes its tile from itemSize, so itemSize should be set first. Binding and clicks both sort
 * an item by the value FileFormatHelper.getIcon returns for its extension. That value is used
 * either as a category marker or as a drawable resource.
 */
package com.galvivik.pro.arch.downloadsFolder.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvivik.pro.R
import com.galvivik.pro.helper.FileFormatHelper
import com.galvivik.pro.model.FileManagerItem

class DownloadsAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var listener: DownloadsAdapterListener? = null
    /**
     * Edge length in pixels, applied to both width and height of each tile image. It is read only
     * at bind time, so a change shows only after rebinding.
     */
    var itemSize: Int = 0
    var downloads: ArrayList<FileManagerItem> = arrayListOf()
        set(value) {
            field = value
            // Any reassignment, even of the same list, rebinds every row. Changing the list in
            // place does not run this setter.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_downloads, parent, false))
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(downloads[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener {
                val pos = adapterPosition
                // Ignores taps while the holder has no position, such as during removal. Indexing
                // downloads with that position would throw.
                if (pos == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                // getIcon returns 11 for images and 22 for videos instead of a drawable id
                when (FileFormatHelper.getIcon(downloads[pos].extension)) {
                    FileFormatHelper.IMAGE -> {
                        listener?.openImage(downloads[pos])
                    }

                    FileFormatHelper.VIDEO -> {
                        listener?.openVideo(downloads[pos])
                    }

                    // Audio and PDF are matched by the drawable id getIcon returns, and any other
                    // value falls through to the generic open.
                    R.drawable.ic_audio_downloads -> {
                        listener?.openAudio(downloads[pos])
                    }

                    R.drawable.ic_pdf -> {
                        listener?.openPdf(downloads[pos])
                    }

                    else -> {
                        listener?.open(downloads[pos])
                    }
                }
            }
        }

        fun bind(item: FileManagerItem) {
            val iconId = FileFormatHelper.getIcon(item.extension)
            // images (11) and videos (22) are previewed from the file itself, everything else shows its icon
            Glide.with(context).load(if (iconId == FileFormatHelper.IMAGE || iconId == FileFormatHelper.VIDEO) item.path else iconId).centerInside().into(view.findViewById(R.id.image))
            view.findViewById<TextView>(R.id.title).text = item.name
            val imageView = view.findViewById<ImageView>(R.id.image)
            val params = imageView.layoutParams as ConstraintLayout.LayoutParams
            val margin = context.resources.getDimensionPixelOffset(R.dimen.downloads_margin)
            // Centres the audio icon in the tile. For example, itemSize 300 and audio_image_size
            // 100 give (300 - 100) / 2 = 100 px on each side.
            val audioPadding = (itemSize - context.resources.getDimensionPixelOffset(R.dimen.audio_image_size)) / 2

            params.width = itemSize
            params.height = itemSize
            if (iconId == R.drawable.ic_audio_downloads) {
                imageView.setPadding(audioPadding, audioPadding, audioPadding, audioPadding)
            } else {
                imageView.setPadding(0, 0, 0, 0)
            }
            // Positions are taken three per row, so edge items get double margin on their outer
            // side. Position 0 gets 2 * margin on the left, position 1 gets margin on both sides,
            // and position 5 gets 2 * margin on the right.
            params.leftMargin = if (adapterPosition % 3 == 0) margin * 2 else margin
            params.rightMargin = if (adapterPosition % 3 == 2) margin * 2 else margin
        }
    }

    /**
     * Gets one call per tap, with the method chosen by file category in the click handler. Nothing
     * is called while listener is null.
     */
    interface DownloadsAdapterListener {
        fun openImage(item: FileManagerItem)
        fun openVideo(item: FileManagerItem)
        fun openAudio(item: FileManagerItem)
        fun openPdf(item: FileManagerItem)
        fun open(item: FileManagerItem)
    }
}
