/*
 * Shows a folder path as a breadcrumb row. Path elements are laid out with an arrow row between
 * each pair, and each holder works out from its position whether it is an element or an arrow. A
 * click on an element rebuilds the path up to that element and passes it to the listener. The
 * first element is always shown and reported as home.
 */
package com.galvivik.pro.arch.files.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.R
import kotlinx.android.synthetic.main.recycler_item_directory_path_element.view.*

class DirectoryPathAdapter(private val context: Context?) : RecyclerView.Adapter<DirectoryPathAdapter.DirectoryPathViewHolder>() {
    // Clicks on elements are ignored while no listener is set.
    var onDirectoryPathElementClickListener: OnDirectoryPathElementClickListener? = null
    // Replacing the list redraws every row, because the row count is not one per element.
    var directoryPathElements: ArrayList<String> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DirectoryPathViewHolder {
        return DirectoryPathViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_directory_path_element, parent, false))
    }

    override fun onBindViewHolder(holder: DirectoryPathViewHolder, position: Int) {
        holder.bind()
    }

    // Path elements sit at even positions, with arrow separators between them
    override fun getItemCount(): Int {
        // n elements plus n-1 arrows: three elements give 5 rows, and no elements give none.
        return if (directoryPathElements.size <= 1)
            directoryPathElements.size
        else
            directoryPathElements.size * 2 - 1
    }

    inner class DirectoryPathViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            // Odd positions are arrows. With elements a, b, c the rows are a, arrow, b, arrow, c,
            // and row 4 maps to element 4 / 2 = 2.
            if (adapterPosition % 2 != 0) {
                itemView.pathElement.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_right, 0, 0, 0)
                itemView.pathElement.text = " "
            } else {
                // Position 0 shows the home label in place of element 0, and uses the fixed text
                // when there is no context.
                if (adapterPosition == 0) {
                    setText(itemView.pathElement, context?.getString(R.string.home) ?: "Home")
                } else {
                    setText(itemView.pathElement, directoryPathElements[adapterPosition / 2])
                }
            }
        }

        private fun setText(textView: TextView, text: String) {
            // Views are recycled, so a holder that last showed an arrow would keep its icon unless
            // the icon is removed here.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            textView.text = "$text "
        }

        /**
         * Joins elements 0 through adapterPosition / 2 with slashes and leaves no trailing slash.
         * With elements a, b, c, row 2 gives a/b and row 4 gives a/b/c.
         */
        fun getPath(): String {
            var path = ""
            val positionElementPath = adapterPosition / 2
            if (positionElementPath >= 0) {
                for (i in 0..positionElementPath) {
                    path += directoryPathElements[i]
                    if (i != adapterPosition / 2) {
                        path += "/"
                    }
                }
            }
            return path
        }

        init {
            itemView.pathElement.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Arrow rows do nothing when clicked.
                    if (adapterPosition % 2 != 0) {
                        return
                    }
                    if (adapterPosition == 0) {
                        // Home sends an empty path rather than element 0, and FilesViewModel
                        // stores the external storage root as its path for an empty request.
                        onDirectoryPathElementClickListener?.onDirectoryPathElementClick("")
                    } else {
                        onDirectoryPathElementClickListener?.onDirectoryPathElementClick(getPath())
                    }
                }
            })
        }
    }

    interface OnDirectoryPathElementClickListener {
        fun onDirectoryPathElementClick(path: String)
    }
}
