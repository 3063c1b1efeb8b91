/*
 * Runs 1500 ms after the bind consumer found no active or completed downloads while the
 * downloading container was visible. It shows completed downloads if any exist by now, otherwise
 * it hides the downloads panel.
 */
package com.galvivik.pro.arch.browser

import com.galvivik.pro.model.DownloadObjectContainer

internal class BrowserFragmentBindRunnable (
    private val consumer: BrowserFragmentBindConsumer
) : Runnable {
    override fun run() {
        // A newer emission may have filled the list (completed ones included) meanwhile.
        if (consumer.fragment.downloadsList.isEmpty())
            consumer.fragment.downloadsList.addAll(DownloadObjectContainer.completed)
        if (consumer.fragment.downloadsList.isNotEmpty()) {
            consumer.fragment.downloadsLogic(consumer.fragment.downloadsList[0])
            consumer.fragment.showFilesTooltip()
        } else {
            consumer.fragment.hideDownloads()
        }
    }

}
