/*
 * Lists download choices in a RecyclerView, one row per DownloadObject, where a null entry becomes
 * a watch row with a play icon instead of a size. Row 0 is styled as the HD choice, and the other
 * rows as standard choices titled by subName. Each of those rows shows a size built from both file
 * sizes. Clicks hand the row position, not the item, to the optional listener.
 */
package com.galvivik.pro.arch.newApp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.galvivik.pro.R
import com.galvivik.pro.model.DownloadObject

class ResolutionAdapter(
    val items: List<DownloadObject?>,
    val listener: ResolutionDialogClickListener?
) :
    RecyclerView.Adapter<ResolutionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_resolution, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Adds the two sizes, counting null as zero, and divides by 1000 twice. For example,
         * 2,500,000 and 600,000 bytes give 3,100,000, which is shown as 3 when the sizes are
         * integers.
         */
        private fun calculateFileSize(item: DownloadObject) =
            ((item.fileSize ?: 0) + (item.secondFileSize ?: 0)) / 1000 / 1000

        fun bind(item: DownloadObject?, listener: ResolutionDialogClickListener?) = with(itemView) {

            if (item != null) {
                findViewById<MaterialTextView>(R.id.title).text =
                    context.getString(R.string.resolution_size_standart)
                        .format(item.subName)
                findViewById<MaterialTextView>(R.id.size).text =
                    context.getString(R.string.resolution_size)
                        .format(calculateFileSize(item).toString())
                // A recycled row may have shown the watch entry.
                findViewById<MaterialTextView>(R.id.title).isVisible = true
                findViewById<MaterialTextView>(R.id.size).isVisible = true
                findViewById<MaterialTextView>(R.id.watch).isVisible = false

                // Styling goes by adapterPosition, so whichever non-null item comes first is
                // labelled HD. In both branches the title set above is replaced.
                if (adapterPosition == 0) {
                    findViewById<MaterialTextView>(R.id.title).text =
                        context.getString(R.string.resolution_size_hd)
                    // The icon background is set in every branch, so a recycled row does not keep
                    // another row's icon.
                    findViewById<AppCompatImageView>(R.id.icon).background =
                        resources.getDrawable(R.drawable.ic_resolution_hd, null)
                    findViewById<MaterialTextView>(R.id.size).setTextColor(
                        ContextCompat.getColor(context, R.color.download_resolution_hd_color)
                    )
                } else {
                    findViewById<MaterialTextView>(R.id.title).text =
                        context.getString(R.string.resolution_size_standart)
                            .format(item.subName)
                    findViewById<AppCompatImageView>(R.id.icon).background =
                        resources.getDrawable(R.drawable.ic_resolution_normal, null)
                    findViewById<MaterialTextView>(R.id.size).setTextColor(
                        ContextCompat.getColor(context, R.color.download_resolution_normal_color)
                    )
                }
            } else {
                // The size label's colour is left unchanged here because the label is hidden.
                findViewById<AppCompatImageView>(R.id.icon).background =
                    resources.getDrawable(R.drawable.ic_resolution_play, null)
                findViewById<MaterialTextView>(R.id.title).isVisible = false
                findViewById<MaterialTextView>(R.id.size).isVisible = false
                findViewById<MaterialTextView>(R.id.watch).isVisible = true
            }

            // A new listener is set on each bind and reads adapterPosition at click time, so the
            // index stays right after the row is reused. With a null listener, clicks do nothing.
            setOnClickListener {
                listener?.onItemClick(adapterPosition)
            }
        }
    }
}
