/*
 * Reacts to each emitted list of active downloads for the browser fragment. For a non-empty list
 * it shows the badge and, if nothing is in progress, starts the fragment's queued nextDownload or
 * else the first non-canceled item; if items are in progress but App.serviceStarted is false, it
 * restarts the service for one of them. It then rebuilds downloadsList as active items followed by
 * completed ones and refreshes the download UI from the first item. For an empty list it hides the
 * badge and, while the downloading container is visible, falls back to completed downloads,
 * retrying once after 1.5 seconds if there are none yet.
 */
package com.galvivik.pro.arch.newApp

import android.os.Handler
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.DownloadObjectContainer
import io.reactivex.functions.Consumer

internal class NewBrowserFragmentDownloadsConsumer(val fragment: NewBrowserFragment) : Consumer<List<DownloadObject>> {
    override fun accept(objectList: List<DownloadObject>) {
        if (!objectList.isEmpty()) {
            fragment.listener?.showBadge()
            // Nothing is downloading: start the queued download, or else the first one not canceled
            if (objectList.count { it.inProgress } == 0) {
                if (fragment.nextDownload == null) {
                    val toDownload = objectList.firstOrNull { !it.isCanceled }
                    if (toDownload != null) {
                        fragment.startService(toDownload)
                        // Size is both files' bytes summed and integer-divided by 1,000,000, e.g.
                        // 3,500,000 + 1,200,000 gives "4"; a quality of "720p" or "720" is sent as
                        // "720p".
                        fragment.analyticsHelper.sendEvent("download", "started", toDownload.parentUrl?.getUrlKey() ?: "", firebaseKey = "download_start", customParam = (((toDownload.fileSize ?: 0L) + (toDownload.secondFileSize ?: 0L)) / 1000000).toString(), customKey = 6, customParam2 = toDownload.subNameFormatted.replace("p", "") + "p", customKey2 = 8)
                    }
                } else {
                    fragment.startService(fragment.nextDownload!!)
                    fragment.analyticsHelper.sendEvent("download", "started", fragment.nextDownload?.parentUrl?.getUrlKey() ?: "", firebaseKey = "download_start", customParam = (((fragment.nextDownload!!.fileSize ?: 0L) + (fragment.nextDownload!!.secondFileSize ?: 0L)) / 1000000).toString(), customKey = 6, customParam2 = fragment.nextDownload!!.subNameFormatted.replace("p", "") + "p", customKey2 = 8)
                    // Cleared after starting so the same queued download is not started again on
                    // the next emission.
                    fragment.nextDownload = null
                }
            } else if (!App.serviceStarted) {
                // Downloads are in progress but the service is not running: restart it
                if (objectList.count { !it.isCanceled } > 0) {
                    // This branch runs only when some item is in progress, so first finds a match.
                    objectList.first { it.inProgress }.let {
                        fragment.startService(it)
                        fragment.analyticsHelper.sendEvent("download", "started", it.parentUrl?.getUrlKey() ?: "", firebaseKey = "download_start", customParam = (((it.fileSize ?: 0L) + (it.secondFileSize ?: 0L)) / 1000000).toString(), customKey = 6, customParam2 = "${it.subNameFormatted.replace("p", "")}p", customKey2 = 8)
                    }
                }
            }
        }
        // Rebuilt from scratch on each emission, with active items before completed ones, so index
        // 0 is an active download whenever the list is non-empty.
        fragment.downloadsList.clear()
        if (!objectList.isEmpty()) {
            fragment.downloadsList.addAll(objectList)
            fragment.downloadsList.addAll(DownloadObjectContainer.completed)
            fragment.downloadsLogic(objectList[0])
        } else {
            fragment.listener?.hideBadge()
        }
        // The list was just cleared, so here downloadsList holds only completed downloads.
        if (objectList.isEmpty() && fragment.view!!.findViewById<ConstraintLayout>(R.id.downloadingContainer).visibility == View.VISIBLE) {
            fragment.downloadsList.addAll(DownloadObjectContainer.completed)
            if (fragment.downloadsList.isEmpty()) {
                // The delayed runnable reads the completed downloads once more; it does not repost
                // itself.
                Handler().postDelayed(CompletedDownloadsRunnable(this), 1500)
            } else {
                fragment.downloadsLogic(fragment.downloadsList[0])
                fragment.showFilesTooltip()
            }
        }
    }
}
