/*
 * Writes log rows and reads them back newest first, split by the isFirebase flag, and keeps the
 * table bounded by date.
 */
package com.galvivik.pro.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvivik.pro.model.Log
import io.reactivex.Completable
import io.reactivex.Single

@Dao
interface LogsDao {

    @Query("SELECT * FROM Log WHERE isFirebase = 1 ORDER BY date DESC")
    fun getFirebaseLogs() : Single<List<Log>>

    @Query("SELECT * FROM Log WHERE isFirebase = 0 ORDER BY date DESC")
    fun getGoogleLogs() : Single<List<Log>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addLog(log: Log) : Completable

    /**
     * Keeps rows whose date is among the 1000 newest date values. All rows that share such a date
     * survive, so more than 1000 rows can remain.
     */
    @Query("DELETE FROM Log WHERE date not in (SELECT date FROM Log ORDER BY date DESC LIMIT 1000)")
    fun trimToNewest() : Completable
}
