/*
 * Reacts to each emitted list of active downloads. It updates the count badge, starts a download
 * through fragment.startService when none is running, and logs a start event. It then rebuilds
 * fragment.downloadsList from the active entries followed by the completed ones, and passes the
 * first entry to downloadsLogic. If the list is empty while the downloading container is visible,
 * it falls back to completed downloads. If there are none, it schedules BindRunnable to check
 * again after 1500 ms.
 */
package com.galvivik.pro.arch.browser

import android.os.Handler
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.DownloadObjectContainer

import io.reactivex.functions.Consumer

internal class BrowserFragmentBindConsumer (
    val fragment: BrowserFragment
) : Consumer<List<DownloadObject>> {
    /**
     * Every fragment.view!! access throws if the fragment has no view, so emissions must stop
     * before its view is destroyed.
     */
    override fun accept(list: List<DownloadObject>) {
        if (list.isNotEmpty()) {
            // The queue tooltip shows only while tooltips are enabled app-wide and it has not been
            // shown before.
            if (App.showTooltips && !fragment.authentication.isQueueTooltipShown)
                fragment.showTooltip()
            fragment.view!!.findViewById<TextView>(R.id.booble).visibility = View.VISIBLE
            fragment.view!!.findViewById<TextView>(R.id.booble).text = list.size.toString()
            fragment.showDownloads()
            // Nothing is downloading: start the queued download or the first one not canceled
            if (list.count { it.inProgress } == 0) {
                // A pending nextDownload takes priority over list order and is cleared after
                // starting, so it is used once.
                if (fragment.nextDownload == null) {
                    list.firstOrNull { !it.isCanceled }?.let {
                        fragment.startService(it)
                        // customParam is the two file sizes summed, with null as 0, then
                        // integer-divided by 1,000,000: 1,500,000 + 700,000 gives "2".
                        // customParam2 removes every "p" and appends one, so "720p" and "720" both
                        // give "720p".
                        fragment.analyticsHelper.sendEvent("download", "started", it.parentUrl?.getUrlKey() ?: "", firebaseKey = "download_start", nonInteraction = false, customParam = "${((it.fileSize
                            ?: 0L) + (it.secondFileSize
                            ?: 0L)) / 1000000}", customKey = 6, customParam2 = it.subNameFormatted.replace("p", "") + "p", customKey2 = 8)
                    }
                } else {
                    fragment.startService(fragment.nextDownload!!)
                    fragment.analyticsHelper.sendEvent("download", "started", fragment.nextDownload?.parentUrl?.getUrlKey() ?: "", firebaseKey = "download_start", nonInteraction = false, customParam = "${((fragment.nextDownload!!.fileSize
                        ?: 0L) + (fragment.nextDownload!!.secondFileSize
                        ?: 0L)) / 1000000}", customKey = 6, customParam2 = fragment.nextDownload!!.subNameFormatted.replace("p", "") + "p", customKey2 = 8)
                    fragment.nextDownload = null
                }
            } else {
                // A download is in progress but the service is not running: restart it
                if (!App.serviceStarted) {
                    val count = list.count { !it.isCanceled }
                    if (count > 0) {
                        // first never throws here, because this branch runs only when at least one
                        // entry is in progress.
                        val progressDownload = list.first { it.inProgress }
                        fragment.startService(progressDownload)
                        fragment.analyticsHelper.sendEvent("download", "started", progressDownload.parentUrl?.getUrlKey()
                            ?: "", firebaseKey = "download_start", nonInteraction = false, customParam = "${((progressDownload.fileSize
                                ?: 0L) + (progressDownload.secondFileSize
                                ?: 0L)) / 1000000}", customKey = 6, customParam2 = progressDownload.subNameFormatted.replace("p", "") + "p", customKey2 = 8)
                    }
                }
            }
        }
        // The shared list is cleared on every emission, so it only ever mirrors the latest list
        // plus the completed downloads.
        fragment.downloadsList.clear()
        if (list.isNotEmpty()) {
            fragment.downloadsList.addAll(list)
            // Completed entries go after the active ones, so index 0 stays the first active
            // download.
            fragment.downloadsList.addAll(DownloadObjectContainer.completed)
            fragment.downloadsLogic(list[0])
        } else
            fragment.view!!.findViewById<TextView>(R.id.booble).visibility = View.GONE
        if (list.isEmpty() && fragment.view!!.findViewById<ConstraintLayout>(R.id.downloadingContainer).visibility == View.VISIBLE) {
            fragment.downloadsList.addAll(DownloadObjectContainer.completed)
            if (fragment.downloadsList.isEmpty())
                // Handler() binds to the calling thread's Looper, so accept must run on a looper
                // thread such as the main thread.
                Handler().postDelayed(BrowserFragmentBindRunnable(this), 1500)
            else {
                fragment.downloadsLogic(fragment.downloadsList[0])
                fragment.showFilesTooltip()
            }
        }
    }

}
