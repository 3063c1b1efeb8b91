/*
 * Renders a list of DownloadObject items in a RecyclerView, choosing one of three row layouts for
 * each item from its completed and inProgress flags. Every holder reads its item from the
 * downloads list through adapterPosition, both when binding and when clicked. Row clicks go to the
 * optional listener. The pause click also changes the item's own flags and rebinds the row, so the
 * row moves to the paused layout. A progress value of -1 on either file hides the row's progress
 * bar.
 */
package com.galvivik.pro.arch.downloads.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import com.galvivik.pro.R
import com.galvivik.pro.helper.DateFormatHelper
import com.galvivik.pro.model.DownloadObject

/**
 * View-type codes returned by getItemViewType and mapped back to holder classes in
 * onCreateViewHolder and onBindViewHolder.
 */
private const val DOWNLOADING_TYPE = 0
private const val PAUSED_TYPE = 1
private const val DOWNLOADED_TYPE = 2

class DownloadsAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * While this is null, every click handler's safe call does nothing.
     */
    var listener: DownloadsAdapterListener? = null

    /**
     * Each holder indexes this list by adapterPosition, so it must hold the items that are
     * currently displayed.
     */
    var downloads: List<DownloadObject> = emptyList()
        set(value) {
            field = value
            // Assigning a new list rebinds every row; there is no diffing between the old and new
            // lists.
            notifyDataSetChanged()
        }

    /**
     * The else branch creates a downloading holder for DOWNLOADING_TYPE and for any other
     * view-type value.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            PAUSED_TYPE -> {
                val itemView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_paused, parent, false)
                PausedViewHolder(itemView)
            }
            DOWNLOADED_TYPE -> {
                val itemView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_downloaded, parent, false)
                DownloadedViewHolder(itemView)
            }
            else -> {
                val itemView: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.recycler_item_downloading, parent, false)
                DownloadingViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The view type is computed again here, so each cast only holds if the item's flags
        // haven't changed since the holder was created.
        when (getItemViewType(position)) {
            DOWNLOADING_TYPE -> (holder as DownloadingViewHolder).bind()
            PAUSED_TYPE -> (holder as PausedViewHolder).bind()
            DOWNLOADED_TYPE -> (holder as DownloadedViewHolder).bind()
        }
    }

    override fun getItemCount(): Int {
        return downloads.size
    }

    override fun getItemViewType(position: Int): Int {
        // completed is checked first, so a completed item shows as downloaded even if inProgress
        // is still true; completed=false with inProgress=false gives PAUSED_TYPE.
        return if (downloads[position].completed) {
            DOWNLOADED_TYPE
        } else {
            if (downloads[position].inProgress) {
                DOWNLOADING_TYPE
            } else {
                PAUSED_TYPE
            }
        }
    }

    inner class PausedViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        init {
            view.findViewById<RelativeLayout>(R.id.progress_pause_layout)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The position is read at click time, so the listener gets the item
                        // currently shown in this row.
                        listener?.resumeDownload(downloads[adapterPosition])
                    }
                })
        }

        @SuppressLint("SetTextI18n")
        fun bind() {
            // Only the first row hides its separator.
            if (adapterPosition == 0) {
                view.findViewById<View>(R.id.pausedSeparator).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.pausedSeparator).visibility = View.VISIBLE
            }

            val item = downloads[adapterPosition]

            view.findViewById<TextView>(R.id.pausedName).text = item.title

            // When startTime is 0 the date view's text is not set in this bind.
            if (item.startTime != 0L)
                view.findViewById<MaterialTextView>(R.id.pausedDate).text = DateFormatHelper.getDateFromLong(item.startTime)

            Glide.with(context).load(item.image).into(view.findViewById<AppCompatImageView>(R.id.pausedImage))

            // With two files, each file's progress is weighted by 0.45: first=100 and second=50
            // give 45+22.5=67.5, truncated to 67, and both at 100 give 90. A null progress counts
            // as 0.
            if (item.secondFileUrl != null) {
                if (item.firstProgress == -1 || item.secondProgress == -1) {
                    view.findViewById<ProgressBar>(R.id.pausedProgress).visibility = View.GONE
                } else {
                    view.findViewById<ProgressBar>(R.id.pausedProgress).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.pausedProgress).progress =
                        (((item.firstProgress ?: 0) * 0.45f) + ((item.secondProgress ?: 0) * 0.45f)).toInt()
                }
            } else {
                if (item.firstProgress == -1) {
                    view.findViewById<ProgressBar>(R.id.pausedProgress).visibility = View.GONE
                } else {
                    view.findViewById<ProgressBar>(R.id.pausedProgress).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.pausedProgress).progress = item.firstProgress ?: 0
                }
            }

            // The text is chosen from the bar's stored progress, so when the bar was hidden in
            // this bind it uses whatever value the bar already held.
            view.findViewById<TextView>(R.id.pausedProgressText).text =
                if (view.findViewById<ProgressBar>(R.id.pausedProgress).progress == 0) {
                    context.getString(R.string.download_on_hold)
                } else {
                    if (item.firstProgress == -1 || item.secondProgress == -1) {
                        // Integer division by 1_000_000 gives whole megabytes: 2,500,000+600,000
                        // bytes show as 3.
                        context.getString(R.string.downloading_mb, ((item.fileSize ?: 0) + (item.secondFileSize ?: 0)) / 1_000_000)
                    } else {
                        context.getString(R.string.downloading, view.findViewById<ProgressBar>(R.id.pausedProgress).progress)
                    }
                }
        }
    }

    inner class DownloadingViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        init {
            view.findViewById<ImageButton>(R.id.downloadingPause)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The item is marked as not in progress before the listener is called, and
                        // notifyItemChanged then makes getItemViewType return PAUSED_TYPE, so the
                        // row is rebound with the paused layout.
                        downloads[adapterPosition].isCanceled = true
                        downloads[adapterPosition].inProgress = false
                        listener?.pauseDownload(downloads[adapterPosition])
                        notifyItemChanged(adapterPosition)
                    }
                })

            // Tapping the progress area pauses the download exactly like the pause button.
            view.findViewById<RelativeLayout>(R.id.downloading_progress_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    downloads[adapterPosition].isCanceled = true
                    downloads[adapterPosition].inProgress = false
                    listener?.pauseDownload(downloads[adapterPosition])
                    notifyItemChanged(adapterPosition)
                }
            })

            view.findViewById<ImageButton>(R.id.downloadingStop)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Stopping changes nothing locally; the row only changes when the owner
                        // assigns a new downloads list.
                        listener?.removeDownload(downloads[adapterPosition])
                    }
                })
        }

        @SuppressLint("SetTextI18n")
        fun bind() {
            if (adapterPosition == 0) {
                view.findViewById<View>(R.id.downloadingSeparator).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.downloadingSeparator).visibility = View.VISIBLE
            }

            val item = downloads[adapterPosition]

            view.findViewById<TextView>(R.id.downloadingName).text = item.title

            if (item.startTime != 0L)
                view.findViewById<MaterialTextView>(R.id.downloadingDate).text = DateFormatHelper.getDateFromLong(item.startTime)

            Glide.with(context).load(item.image).into(view.findViewById<AppCompatImageView>(R.id.downloadingImage))

            if (item.secondFileUrl != null) {
                if (item.firstProgress == -1 || item.secondProgress == -1) {
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).visibility = View.GONE
                } else {
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).progress =
                        (((item.firstProgress ?: 0) * 0.45f) + ((item.secondProgress ?: 0) * 0.45f)).toInt()
                }
            } else {
                if (item.firstProgress == -1) {
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).visibility = View.GONE
                } else {
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).visibility = View.VISIBLE
                    view.findViewById<ProgressBar>(R.id.downloadingProgress).progress = item.firstProgress ?: 0
                }
            }

            // With no known sizes, the row shows a percentage. If either progress is -1 it shows
            // the megabyte text instead, which here always reads 0.
            if ((item.fileSize ?: 0) + (item.secondFileSize ?: 0) == 0L) {
                if (item.firstProgress != -1 && item.secondProgress != -1) {
                    view.findViewById<TextView>(R.id.downloadingProgressText).text = context.getString(R.string.downloading, view.findViewById<ProgressBar>(R.id.downloadingProgress).progress)
                } else {
                    view.findViewById<TextView>(R.id.downloadingProgressText).text = context.getString(R.string.downloading_mb, ((item.fileSize ?: 0) + (item.secondFileSize ?: 0)) / 1_000_000)
                }
            } else {
                // Downloaded bytes: the second file only counts once the first one is complete
                val progress = if (item.secondFileUrl != null) {
                    // Worked case: fileSize 40,000,000, secondFileSize 10,000,000, firstProgress
                    // 100, secondProgress 50 gives 40,000,000+500,000,000/100 = 45,000,000 bytes.
                    // Before the first file completes, firstProgress 25 gives 40,000,000*25/100 =
                    // 10,000,000.
                    if (item.firstProgress == 100) {
                        ((item.fileSize ?: 0) + ((item.secondFileSize
                            ?: 0) * (item.secondProgress ?: 0)) / 100)
                    } else {
                        ((item.fileSize ?: 0) * (item.firstProgress ?: 0)) / 100
                    }
                } else {
                    ((item.fileSize ?: 0) * (item.firstProgress ?: 0)) / 100
                }

                // Both figures are truncated to whole megabytes, so the worked case above shows 45
                // of 50.
                view.findViewById<TextView>(R.id.downloadingProgressText).text =
                    context.getString(R.string.mb_from_mb, progress / 1_000_000, ((item.fileSize ?: 0) + (item.secondFileSize ?: 0)) / 1_000_000)
            }
        }
    }

    /**
     * A row for a finished download, which plays it when tapped and has no progress display.
     */
    inner class DownloadedViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {

        init {
            view.findViewById<RelativeLayout>(R.id.downloaded_progress_layout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    listener?.playDownloaded(downloads[adapterPosition])
                }
            })
        }

        @SuppressLint("SetTextI18n")
        fun bind() {
            if (adapterPosition == 0) {
                view.findViewById<View>(R.id.downloadedSeparator).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.downloadedSeparator).visibility = View.VISIBLE
            }
            // The item is looked up again for each field, unlike the other holders, which read it
            // once into a local value.
            view.findViewById<TextView>(R.id.downloadedName).text = downloads[adapterPosition].title
            Glide.with(context).load(downloads[adapterPosition].image).into(view.findViewById<AppCompatImageView>(R.id.downloadedImage))
            if (downloads[adapterPosition].startTime != 0L)
                view.findViewById<MaterialTextView>(R.id.downloadedDate).text = DateFormatHelper.getDateFromLong(downloads[adapterPosition].startTime)
        }
    }

    /**
     * Callbacks for row actions, each receiving the DownloadObject from the downloads list.
     * Downloading rows call pauseDownload and removeDownload, paused rows call resumeDownload, and
     * downloaded rows call playDownloaded.
     */
    interface DownloadsAdapterListener {
        fun pauseDownload(downloadObject: DownloadObject)
        fun resumeDownload(downloadObject: DownloadObject)
        fun removeDownload(downloadObject: DownloadObject)
        fun playDownloaded(downloadObject: DownloadObject)
    }
}
