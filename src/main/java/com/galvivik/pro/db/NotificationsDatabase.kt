/*
 * Its own Room database, apart from the downloads and logs stores, holding NotificationModel rows
 * at version 1 and exposing their DAO.
 */
package com.galvivik.pro.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.galvivik.pro.model.NotificationModel

@Database(entities = [NotificationModel::class], version = 1)
abstract class NotificationsDatabase : RoomDatabase(){
    abstract fun notificationsDao() : NotificationsDao
}
