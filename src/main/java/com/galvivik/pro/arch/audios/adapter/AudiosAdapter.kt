/*
 * Shows a list of audio files in a RecyclerView, one row per FileManagerItem, with its name, an
 * optional singer line and an optional date header. Assigning audios redraws the whole list, and
 * each row binds its views from that list by position. Each row's menu button opens a popup whose
 * edit and delete entries pass the row's item to the listener, send an analytics event and close
 * the popup. The date headers assume that items with the same date sit next to each other in
 * audios.
 */
package com.galvivik.pro.arch.audios.adapter

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.AnalyticsConstants
import com.galvivik.pro.model.FileManagerItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudiosAdapter(private val context: Context, private val analyticsHelper: AnalyticsHelper): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: AudiosAdapterListener? = null

    /**
     * Only assigning a new list triggers a redraw; adding to or removing from the current list in
     * place does not notify the view.
     */
    var audios = arrayListOf<FileManagerItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Changing this does not redraw rows on its own, so set it before audios is assigned.
     */
    var mustShowDates = false

    /**
     * Both labels are formatted once, when the adapter is built, and are compared as strings with
     * item.date. They only match if item.date uses the same pattern and locale, and they keep the
     * day the adapter was created.
     */
    private val today = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date())
    /**
     * One day back is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an Int.
     */
    private val yesterday = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() - 24 * 3600 * 1000))

    interface AudiosAdapterListener {

        fun audioClicked(index: Int)

        fun edit(item: FileManagerItem)

        fun delete(item: FileManagerItem)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Define the viewHolder layout
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.recycler_item_audio, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return audios.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Define the binder for data
        (holder as ViewHolder).bind(audios[position])
    }

    /**
     * Inner so that rows can read the adapter's audios, listener and mustShowDates.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            // The position is read when the click happens, not captured at bind, so it follows the
            // row after moves. A row not laid out since a new list has no position and is ignored.
            view.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) listener?.audioClicked(adapterPosition)
            }
            view.findViewById<ImageView>(R.id.menu).setOnClickListener {
                showMenu(it)
            }
            // Hidden once per holder; bind never shows it again.
            view.findViewById<ImageView>(R.id.play_icon).visibility = View.GONE
        }

        fun bind(item: FileManagerItem)
        {
            view.findViewById<TextView>(R.id.name).text = item.name

            // A header appears only where the date changes from the row above. For example, dates
            // [A, A, B] give headers on rows 0 and 2 only.
            if (mustShowDates && (adapterPosition == 0 || item.date != audios[adapterPosition - 1].date)){
                view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.date).text = when (item.date) {
                        today -> context.getString(R.string.today)
                        yesterday -> context.getString(R.string.yesterday)
                        else -> item.date
                    }
            }else{
                view.findViewById<TextView>(R.id.date).visibility = View.GONE
            }

            // A null or empty singer hides the line, so a recycled row never keeps an earlier
            // singer.
            if (item.singer.isNullOrEmpty()){
                view.findViewById<TextView>(R.id.singer).visibility = View.GONE
            }else{
                view.findViewById<TextView>(R.id.singer).text = item.singer
                view.findViewById<TextView>(R.id.singer).visibility = View.VISIBLE
            }

            val lp = view.findViewById<TextView>(R.id.date).layoutParams as LinearLayout.LayoutParams
            // The first row gets the larger top margin and every other row gets the normal one.
            lp.topMargin = if (adapterPosition != 0)
                context.resources.getDimensionPixelOffset(R.dimen.audios_top_margin)
            else
                context.resources.getDimensionPixelOffset(R.dimen.audios_top_margin_large)
        }

        /**
         * A new popup is inflated on every tap, so no popup state is carried between rows.
         */
        fun showMenu(view: View){

            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = inflater.inflate(R.layout.popup_gallery, null)

            // Initialize a new instance of popup window
            var width = LinearLayout.LayoutParams.WRAP_CONTENT
            // The height comes from a fixed dimension, while the width wraps the content.
            val height = context.resources.getDimensionPixelOffset(R.dimen.gallery_popup_height)
            val popupWindow = PopupWindow(popupView, width, height)
            popupWindow.isFocusable = true
            // Elevation is only set on API levels that support it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) popupWindow.elevation = 10.0f

            // Show anchored to the clicked view
            popupWindow.showAsDropDown(view)

            popupView.findViewById<TextView>(R.id.edit).setOnClickListener {
                // The item is looked up by the row's position at the moment of the click. The
                // listener gets it first, then the analytics event records a rename from audios
                // with the file's extension, and then the popup closes.
                listener?.edit(audios[adapterPosition])

                analyticsHelper.sendEvent(
                    "storage",
                    "file_menu",
                    "rename",
                    customParam = "audios",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customKey2 = AnalyticsConstants.FILE_FORMAT,
                    customParam2 = audios[adapterPosition].extension

                )
                popupWindow.dismiss()
            }

            popupView.findViewById<TextView>(R.id.delete).setOnClickListener {
                // This follows the same order as edit, but the event is recorded as a delete.
                listener?.delete(audios[adapterPosition])

                analyticsHelper.sendEvent(
                    "storage",
                    "file_menu",
                    "delete",
                    customParam = "audios",
                    customKey = AnalyticsConstants.STORAGE_PLACE,
                    customKey2 = AnalyticsConstants.FILE_FORMAT,
                    customParam2 = audios[adapterPosition].extension

                )
                popupWindow.dismiss()
            }

        }

    }

}
