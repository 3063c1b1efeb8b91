/*
 * Declares five operations for setting and removing alarms and posting notifications, so callers
 * depend on this contract and not on any implementation.
 */
package com.galvivik.pro.helper

import com.galvivik.pro.model.DownloadObject

interface NotificationHelper {
    fun setOpenAppAlarm()
    fun setFileAlarm(fileName: String, filePath: String, pendingIntentId: Int, state: Int)
    fun removeAlarm(pendingIntentId: Int)
    fun showDownloadCompleteNotification(title: String, body: String, downloadObject: DownloadObject?)
    fun showNotification(title: String, body: String)
}
