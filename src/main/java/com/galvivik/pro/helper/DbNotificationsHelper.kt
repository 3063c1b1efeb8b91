/*
 * Contract for storing notification models and reading them back. Reads deliver their results
 * through a listener rather than a return value, looking up the full list, one entry by id or
 * path, or the last entry.
 */
package com.galvivik.pro.helper

import com.galvivik.pro.model.NotificationModel

interface DbNotificationsHelper {

    fun addNotification(model: NotificationModel)

    fun updateNotification(model: NotificationModel)

    fun deleteNotification(id: Int)

    fun deleteAll()

    fun getNotifications(listener: DbNotificationsHelperImpl.NotificationsHelperListener)
    fun getNotification(path: String, listener: DbNotificationsHelperImpl.NotificationsHelperListener)
    fun getLastNotification(listener: DbNotificationsHelperImpl.NotificationsHelperListener)
    fun getNotification(id: Int, listener: DbNotificationsHelperImpl.NotificationsHelperListener)
}
