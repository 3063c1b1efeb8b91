/*
 * Declares the Room statements for the DownloadObject table. Each one is returned as an RxJava
 * type, so it runs only when something subscribes.
 */
package com.galvivik.pro.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvivik.pro.model.DownloadObject
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface DownloadsDao {

    /**
     * Emits the whole table and emits again each time Room sees DownloadObject change, so
     * subscribers stay current without querying again.
     */
    @Query("SELECT * FROM DownloadObject")
    fun getDownloads() : Flowable<MutableList<DownloadObject>>

    /**
     * Counts rows in progress; zero means no download is running.
     */
    @Query("SELECT COUNT(*) FROM DownloadObject WHERE inProgress = 1")
    fun isInProcess() : Single<Long>

    /**
     * A row whose primary key already exists is replaced, so saving the same download twice leaves
     * one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addDownload(downloadObject: DownloadObject) : Completable

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateDownload(downloadObject: DownloadObject) : Completable

    @Delete
    fun deleteDownload(downloadObject: DownloadObject) : Completable

}
