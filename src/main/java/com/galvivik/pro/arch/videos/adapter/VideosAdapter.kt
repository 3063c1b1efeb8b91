/*
 * Shows a list of video items, each with a thumbnail, a name and a popup menu. Setting `videos`
 * redraws every row, and `bind` fills each row from that list, using the previous item to decide
 * whether to show a date header. The `mustShowTooltip` flag highlights the first row, and the
 * container's tag marks the highlighted row. The first click on any row clears both and calls
 * `closeTooltip`. Row clicks and menu choices go to `listener`, and each menu choice also sends an
 * analytics event.
 */
package com.galvivik.pro.arch.videos.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.AnalyticsConstants
import com.galvivik.pro.model.FileManagerItem
import kotlinx.android.synthetic.main.popup_gallery.view.*
import kotlinx.android.synthetic.main.recycler_item_video.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideosAdapter(private val context: Context, private val analyticsHelper: AnalyticsHelper) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Computed once when the adapter is built, so the labels do not change at midnight. They match
     * only when dateModified uses this same pattern.
     */
    private val today: String = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date())
    /**
     * Subtracts 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day back from now.
     */
    private val yesterday: String = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 1000 * 60 * 60 * 24))

    var listener: VideosAdapterListener? = null

    var mustShowTooltip: Boolean = false

    var mustShowDates: Boolean = false

    /**
     * Only assigning a new list triggers a redraw. Changing the list in place does not notify the
     * view.
     */
    var videos = arrayListOf<FileManagerItem?>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_video, parent, false))
    }

    override fun getItemCount() = videos.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(videos[position])
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                closeTooltipLogic()

                // Null slots are placeholders, and a row not laid out since a new list has no
                // position, so clicks on them do nothing. The tooltip is still closed first.
                videos.getOrNull(adapterPosition) ?: return@setOnClickListener

                // The getOrNull check above ensures this slot is non-null, so the !! holds here.
                listener?.videoClicked(videos[adapterPosition]!!)
            }

            view.menu.setOnClickListener {
                closeTooltipLogic()

                videos.getOrNull(adapterPosition) ?: return@setOnClickListener

                showMenu(it)
            }
        }

        fun bind(item: FileManagerItem?) {
            // Recycled holders may still carry another row's highlight, so the else branch clears
            // the background and tag.
            if (mustShowTooltip && adapterPosition == 0) {
                view.videoContainer.setBackgroundResource(R.drawable.circle_border_5dp)
                view.videoContainer.tag = true
            } else {
                view.videoContainer.background = null
                view.videoContainer.tag = false
            }


            // The date header is shown only on the first item of each date group
            if (mustShowDates) {
                // For dates A, A, B at positions 0 to 2, headers show at 0 and 2 and hide at 1. A
                // null previous slot always starts a new header.
                if (adapterPosition == 0 || videos[adapterPosition - 1] == null || item?.dateModified != videos[adapterPosition - 1]?.dateModified) {
                    view.date.visibility = View.VISIBLE
                    view.date.text = when (item?.dateModified) {
                        today -> context.getString(R.string.today)
                        yesterday -> context.getString(R.string.yesterday)
                        else -> item?.dateModified
                    }
                } else {
                    view.date.visibility = View.GONE
                }
            } else {
                view.date.visibility = View.GONE
            }

            // Null slots hide the row's content but keep the date header decided above.
            if (item == null) {
                setVisibility(View.GONE)
            } else {
                setVisibility(View.VISIBLE)
                view.name.text = item.name

                Glide.with(context)
                    .load(item.path)
                    .centerCrop()
                    .into(view.image)
            }
        }

        private fun setVisibility(visibility: Int) {
            view.name.visibility = visibility
            view.image.visibility = visibility
            view.playButton.visibility = visibility
            view.menu.visibility = visibility
        }

        private fun closeTooltipLogic() {
            // The tag is true only on the highlighted row. Clearing it together with the shared
            // flag means closeTooltip is sent once and the highlight is not reapplied on the next
            // bind.
            if(view.videoContainer.tag == true) {
                view.videoContainer.background = null
                view.videoContainer.tag = false

                mustShowTooltip = false
                listener?.closeTooltip()
            }
        }

        private fun showMenu(view: View) {
            // A new popup is inflated on every menu tap and is discarded after dismissal.
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val popupView = inflater.inflate(R.layout.popup_gallery, null)

            val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                context.resources.getDimensionPixelOffset(R.dimen.gallery_popup_height))
            popupWindow.isFocusable = true
            // Elevation on PopupWindow exists only from API 21.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                popupWindow.elevation = 10.0f
            }

            popupWindow.showAsDropDown(view)

            popupView.edit.setOnClickListener {
                // adapterPosition is read when the option is tapped, not when the menu opened, so
                // the item passed is whichever one sits at that position then.
                listener?.edit(videos[adapterPosition]!!)
                analyticsHelper.sendEvent(
                    "storage", "file_menu", "rename", null, null, false,
                    "videos", AnalyticsConstants.STORAGE_PLACE, videos[adapterPosition]!!.extension, AnalyticsConstants.FILE_FORMAT
                )
                popupWindow.dismiss()
            }

            popupView.delete.setOnClickListener {
                // Analytics is sent after the listener call and reads the same position again.
                listener?.delete(videos[adapterPosition]!!)
                analyticsHelper.sendEvent(
                    "storage", "file_menu", "delete", null, null, false,
                    "videos", AnalyticsConstants.STORAGE_PLACE, videos[adapterPosition]!!.extension, AnalyticsConstants.FILE_FORMAT
                )
                popupWindow.dismiss()
            }
        }
    }

    /**
     * Receives row taps, closing of the tooltip highlight, and rename and delete requests. Each
     * item passed is always non-null.
     */
    interface VideosAdapterListener {
        fun videoClicked(item: FileManagerItem)
        fun closeTooltip()
        fun edit(item: FileManagerItem)
        fun delete(item: FileManagerItem)
    }
}
