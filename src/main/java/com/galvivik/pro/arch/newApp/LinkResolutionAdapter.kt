/*
 * Lists DownloadObject entries in a RecyclerView, one row each, showing their combined size in
 * megabytes and an icon button that passes the row's item to a LinkResolutionClickListener.
 * addItems replaces the whole list and clearList empties it, and both redraw every row. When
 * Flavors.isFb() is true, only the first entry is kept, the title is hidden, and a zero size shows
 * the download string instead of "N/A". Each icon disables itself when tapped until its row is
 * bound again.
 */
package com.galvivik.pro.arch.newApp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.galvivik.pro.R
import com.galvivik.pro.helper.Flavors
import com.galvivik.pro.model.DownloadObject

class LinkResolutionAdapter(val listener: LinkResolutionClickListener?) :
    RecyclerView.Adapter<LinkResolutionAdapter.ViewHolder>() {
    /**
     * Only addItems and clearList change this list, so adapter positions index straight into it.
     */
    private var items = arrayListOf<DownloadObject>()

    fun addItems(objects: List<DownloadObject>) {
        items.clear()

        // An empty objects list makes first() throw NoSuchElementException here, after the list
        // has already been cleared.
        if (Flavors.isFb()) {
            items.add(objects.first())
        } else {
            items.addAll(objects)
        }

        // Rebinding every row also re-enables each icon.
        notifyDataSetChanged()

    }

    fun clearList() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_link_resolution, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount() = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        fun bind(
            item: DownloadObject?,
            listener: LinkResolutionClickListener?
        ) {


            // For a null item the size text is left as it was from the view's previous binding.
            item?.apply {
                val size = calculateFileSize(item)

                // Sizes under one megabyte also land here because the division truncates, so
                // 999,999 bytes gives 0.
                if (size == 0L) {
                    itemView.findViewById<MaterialTextView>(R.id.size).text =
                        if (Flavors.isFb()) {
                            itemView.context.getString(R.string.download)
                        } else {
                            "N/A"
                        }
                } else {
                    itemView.findViewById<MaterialTextView>(R.id.size).text =
                        String.format(
                            itemView.context.getString(R.string.resolution_size),
                            size.toString()
                        )
                }

            }

            // The title is only hidden here and never made visible again on a recycled view.
            if (Flavors.isFb()) {
                itemView.findViewById<MaterialTextView>(R.id.title).visibility = View.GONE
            }

            // Views are recycled and a tapped icon stays disabled, so every bind re-enables it.
            itemView.findViewById<AppCompatImageButton>(R.id.icon).isEnabled = true
            itemView.findViewById<AppCompatImageButton>(R.id.icon).setOnClickListener {

                item?.apply {
                    // Disabled before the callback so repeated taps cannot report the same item
                    // again; binding an item enables it again.
                    itemView.findViewById<AppCompatImageButton>(R.id.icon).isEnabled = false
                    listener?.onLinkItemCLick(item)
                }
            }
        }

        // Combined size of both files, in megabytes
        private fun calculateFileSize(item: DownloadObject): Long {

            // For example, 1,500,000 and 2,600,000 bytes give 4,100,000 / 1,000,000 = 4, and a
            // null size counts as 0.
            return ((item.fileSize ?: 0L) + (item.secondFileSize ?: 0L)) / 1000000
        }

    }
}
