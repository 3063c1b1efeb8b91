/*
 * Shows a grid of images loaded with Glide from each item's path, and tracks which cells the user
 * has selected. Selection state is kept in the adapter as a list of adapter positions. A long
 * press enters edit mode and tells the listener. In edit mode a tap toggles a cell's radio marker;
 * outside edit mode a tap asks the listener to open that position. Turning edit mode off clears
 * the selection and redraws every cell.
 */
package com.galvivik.pro.arch.images.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galvivik.pro.R
import com.galvivik.pro.model.FileManagerItem

import kotlinx.android.synthetic.main.recycler_item_image.view.*

class ImagesAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Receives open and showEditMode callbacks; while it is null, taps and long presses still
    // change selection state but notify no one.
    var listener: ImagesAdapterListener? = null
    // Leaving edit mode clears the selection and redraws every row so the markers disappear.
    // Entering edit mode does not notify, so only the long-pressed row shows its marker at once.
    var isEditMode: Boolean = false
        set(value) {
            field = value
            if (!value) {
                selectedPositions.clear()
                notifyDataSetChanged()
            }
        }
    // Holds positions, not items. The contains checks in both listeners keep each position in the
    // list at most once.
    var selectedPositions: ArrayList<Int> = arrayListOf()
    // Assigning a new list redraws every row.
    var images: ArrayList<FileManagerItem> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    // Side length in pixels for both width and height of each cell; left at 0, cells are laid out
    // with zero size.
    var itemSize: Int = 0

    interface ImagesAdapterListener {
        fun open(position: Int)
        fun showEditMode()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.recycler_item_image, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return images.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(images[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.image.setOnClickListener {
                if (isEditMode) {
                    if (selectedPositions.contains(adapterPosition)) {
                        selectedPositions.remove(adapterPosition)
                        view.radio.visibility = View.GONE
                    } else {
                        selectedPositions.add(adapterPosition)
                        view.radio.visibility = View.VISIBLE
                    }
                } else {
                    listener?.open(adapterPosition)
                }
            }

            // Returning true consumes the long press, so no tap follows it. Setting isEditMode to
            // true leaves the selection in place, because the setter only clears on false.
            view.image.setOnLongClickListener {
                if (!selectedPositions.contains(adapterPosition)) {
                    selectedPositions.add(adapterPosition)
                }
                listener?.showEditMode()
                view.radio.visibility = View.VISIBLE
                isEditMode = true
                return@setOnLongClickListener true
            }
        }

        fun bind(item: FileManagerItem) {
            // Marker visibility is set again on every bind because recycled holders keep the
            // previous row's state.
            if (selectedPositions.contains(adapterPosition)) {
                view.radio.visibility = View.VISIBLE
            } else {
                view.radio.visibility = View.GONE
            }
            Glide.with(context)
                .load(item.path)
                .centerCrop()
                .into(view.image)
            // Three-column grid: outer columns get a doubled side margin, first row and last item a larger one
            (view.image.layoutParams as ConstraintLayout.LayoutParams).apply {
                val margin = context.resources.getDimensionPixelOffset(R.dimen.images_margin)
                topMargin = if (adapterPosition == 0 || adapterPosition == 1 || adapterPosition == 2) {
                    context.resources.getDimensionPixelOffset(R.dimen.audios_top_margin_large)
                } else {
                    context.resources.getDimensionPixelOffset(R.dimen.images_margin)
                }
                // With margin m, position 3 gets left 2m and right m, position 4 gets m on both
                // sides, and position 5 gets left m and right 2m.
                leftMargin = if (adapterPosition % 3 == 0) margin * 2 else margin
                rightMargin = if (adapterPosition % 3 == 2) margin * 2 else margin
                // Only the final item gets the large bottom margin; every other row uses the
                // normal margin.
                bottomMargin = if (adapterPosition == images.size - 1) {
                    context.resources.getDimensionPixelOffset(R.dimen.audios_top_margin_large)
                } else {
                    margin
                }
                width = itemSize
                height = itemSize
            }
        }
    }
}
