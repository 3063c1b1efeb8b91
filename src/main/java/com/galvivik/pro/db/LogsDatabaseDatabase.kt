/*
 * A separate Room database with only the Log table, at version 1, exposing LogsDao.
 */
package com.galvivik.pro.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.galvivik.pro.model.Log

@Database(entities = [Log::class], version = 1)
abstract class LogsDatabaseDatabase : RoomDatabase() {
    abstract fun logsDao() : LogsDao
}
