/*
 * Shows a RecyclerView list of download options, with video entries first and audio entries after
 * them, and pads the video part with empty filler cells up to a multiple of three. getItemCount,
 * onBindViewHolder, bind and the click handler all use getVideosSize to split positions into real
 * videos, fillers and audios. A tap stores selectedIndex, redraws the old and new cells and
 * reports the option through listener. If the option is 720 or above and the user is not on the
 * paid version, the tap asks the listener for a payment dialog instead. items must be set before
 * cells are bound or tapped.
 */
package com.galvivik.pro.arch.selectResolution.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.R
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.VideoAndAudioCollection

class ResolutionAdapter(val context: Context, val authentication: Authentication) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds an adapter position, not a list index, so an audio selection includes the padded video
     * offset. -1 means nothing is selected.
     */
    var selectedIndex = -1
    var items: VideoAndAudioCollection? = null
    private val mockResolutions = arrayOf("360", "480")
    var listener: ResolutionAdapterListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recycler_item_resolution, parent, false))
    }

    override fun getItemCount(): Int {
        // Example: 4 videos and 2 audios give 6 + 2 = 8 positions.
        return getVideosSize() + (items?.audios?.size ?: 0)
    }

    // Video count padded up to a multiple of three so the grid rows stay full
    internal fun getVideosSize(): Int {
        val size = items?.videos?.size ?: 0
        if (size == 0) return 0
        // Examples: 4 videos give 4 % 3 == 1, so 6 positions. 5 videos also give 6, and 3 videos
        // stay 3.
        return when {
            size % 3 == 2 -> size + 1
            size % 3 == 1 -> size + 2
            else -> size
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // With items unset nothing is bound, so a recycled view keeps whatever it showed last.
        if (items != null) {
            (holder as ViewHolder).bind(
                when {
                    // With 4 videos (padded to 6), positions 4 and 5 are null fillers and position
                    // 7 is audios[7 - 6] = audios[1].
                    position < items!!.videos.size -> items!!.videos[position]
                    position < getVideosSize() -> null
                    else -> items!!.audios[position - getVideosSize()]
                }
            )
        }
    }

    inner class ViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View) {
                    // Filler cells (between the real and the padded video count) show nothing and take no tap.
                    if (adapterPosition >= items!!.videos.size && adapterPosition < getVideosSize()) return
                    val obj = if (adapterPosition < getVideosSize()) items!!.videos[adapterPosition] else items!!.audios[adapterPosition - getVideosSize()]
                    // Removes every "p" from subName on the shared object itself, so the stripped
                    // name stays for later binds and for the listener. A name that does not parse
                    // as a number counts as 0 in the check below.
                    obj.subName = obj.subName?.replace("p", "")

                    // Resolutions of 720 and above require the paid version
                    if ((authentication.isPayedVersion || (obj.subName?.toIntOrNull() ?: 0) < 720) && !(!authentication.isPayedVersion && (obj.subName?.toIntOrNull() ?: 0) >= 720)) {


                        // The previous index is kept before it is overwritten so both the old and
                        // the new cell redraw. The first selection skips the -1.
                        val prevIndex = selectedIndex
                        selectedIndex = adapterPosition
                        notifyItemChanged(adapterPosition)
                        if (prevIndex != -1) notifyItemChanged(prevIndex)
                        listener?.resolutionSelected(obj)
                    } else {
                        // selectedIndex is left unchanged, so the highlight stays where it was.
                        listener?.showPaymentDialog(obj)
                    }

                }
            })
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: DownloadObject?) {
            if (item != null) {
                view.findViewById<LinearLayout>(R.id.bg).visibility = View.VISIBLE

                // Video labels drop "p" and append fps with no separator. Audio labels show the
                // raw subName with " kbps".
                if (adapterPosition < getVideosSize()) {
                    if (item.subName != null && !item.subName!!.isBlank()) {
                        view.findViewById<TextView>(R.id.resolution).text =
                                "${item.subNameFormatted.replace("p", "")}${item.fps ?: ""}"
                    } else {
                        // With no name, the label is taken from mockResolutions by position; later
                        // positions take its last entry.
                        view.findViewById<TextView>(R.id.resolution).text = "${mockResolutions.getOrElse(adapterPosition) { mockResolutions.last() }}P"
                    }
                } else {
                    view.findViewById<TextView>(R.id.resolution).text = "${item.subName} kbps"
                }
                view.findViewById<TextView>(R.id.size).text = getSize(
                        (item.fileSize ?: 0) + (item.secondFileSize ?: 0)
                )
                // The size label is hidden when both sizes are missing or add up to zero.
                if (((item.fileSize
                                ?: 0) + (item.secondFileSize
                                ?: 0)) == 0L)
                    view.findViewById<TextView>(R.id.size).visibility = View.GONE
                else
                    view.findViewById<TextView>(R.id.size).visibility = View.VISIBLE

                // Only the cell at selectedIndex gets the dark background and white text. Every
                // other cell is reset, which clears colors left over from recycling.
                if (adapterPosition == selectedIndex)
                    setColors(R.drawable.black_container, R.color.white)
                else
                    setColors(R.drawable.light_gray_container, R.color.hint)


                // A section header shows on position 0 and on the first audio position. With no
                // videos, getVideosSize is 0, so position 0 is labeled as audio.
                if (adapterPosition == 0 || adapterPosition == getVideosSize()) {
                    view.findViewById<TextView>(R.id.videoOrAudio).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.videoOrAudio).text =
                            if (items!!.videos.isEmpty() || adapterPosition == getVideosSize())
                                context.getString(R.string.audio)
                            else
                                context.getString(R.string.video)
                } else
                    view.findViewById<TextView>(R.id.videoOrAudio).visibility = View.GONE


            } else {
                // Filler cells hide both the option box and the header, leaving a blank grid slot.
                view.findViewById<LinearLayout>(R.id.bg).visibility = View.GONE
                view.findViewById<TextView>(R.id.videoOrAudio).visibility = View.GONE
            }
        }

        /**
         * Takes a drawable resource for the background and a color resource for both text views.
         */
        private fun setColors(background: Int, textColor: Int) {
            view.findViewById<TextView>(R.id.resolution).setTextColor(ContextCompat.getColor(
                    context,
                    textColor
            ))
            view.findViewById<TextView>(R.id.size).setTextColor(ContextCompat.getColor(
                    context,
                    textColor
            ))
            view.findViewById<LinearLayout>(R.id.bg).setBackgroundResource(background)
        }

        /**
         * Integer division by 1024 twice, so anything under 1 MiB shows "0mb". For example,
         * 5,242,880 bytes gives "5mb".
         */
        private fun getSize(size: Long) = "${size / 1024 / 1024}mb"

    }


    /**
     * Receives either the chosen option or the option that needs payment, never both for one tap.
     */
    interface ResolutionAdapterListener {
        fun resolutionSelected(obj: DownloadObject)
        fun showPaymentDialog(obj: DownloadObject)
    }
}
