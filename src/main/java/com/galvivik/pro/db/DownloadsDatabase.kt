/*
 * Room database holding only the DownloadObject table at schema version 5, reached through its
 * DAO.
 */
package com.galvivik.pro.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.galvivik.pro.model.DownloadObject

@Database(entities = [DownloadObject::class], version = 5)
abstract class DownloadsDatabase : RoomDatabase(){
    abstract fun downloadsDao() : DownloadsDao
}
