/*
 * Posted with a delay by the downloads consumer, it appends completed downloads to the fragment's
 * list and, if there are any, shows the first one and the files tooltip.
 */
package com.galvivik.pro.arch.newApp

import com.galvivik.pro.model.DownloadObjectContainer

internal class CompletedDownloadsRunnable(private val consumer: NewBrowserFragmentDownloadsConsumer) : Runnable {
    override fun run() {
        consumer.fragment.downloadsList.addAll(DownloadObjectContainer.completed)
        if (!consumer.fragment.downloadsList.isEmpty()) {
            consumer.fragment.downloadsLogic(consumer.fragment.downloadsList[0])
            consumer.fragment.showFilesTooltip()
        }
    }
}
