/*
 * Room access to NotificationModel rows: a live stream ordered newest first, single-row lookups by
 * id, by file path or by highest id, and insert, update and delete calls, each deferred as an
 * RxJava type.
 */
package com.galvivik.pro.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvivik.pro.model.NotificationModel
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

@Dao
interface NotificationsDao {


    /**
     * Newest first: element 0 holds the one live reminder alarm.
     */
    @Query("SELECT * FROM NotificationModel ORDER BY id DESC")
    fun getNotifications() : Flowable<MutableList<NotificationModel>>

    /**
     * The Single signals an error rather than a null when no row has this id; the path overload
     * below behaves the same way.
     */
    @Query("SELECT * FROM NotificationModel WHERE id = :id LIMIT 1")
    fun getNotification(id: Int) : Single<NotificationModel>

    /**
     * If several rows share a path, LIMIT 1 without ORDER BY leaves it unspecified which row is
     * returned.
     */
    @Query("SELECT * FROM NotificationModel WHERE filePath = :path LIMIT 1")
    fun getNotification(path: String) : Single<NotificationModel>

    /**
     * Returns the row with the highest id. It fails like the other lookups when the table is empty.
     */
    @Query("SELECT * FROM NotificationModel ORDER BY id DESC LIMIT 1")
    fun getLastNotification() : Single<NotificationModel>

    /**
     * Any existing row with the same primary key is replaced instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addNotification(notificationModel: NotificationModel) : Completable

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateNotification(notificationModel: NotificationModel): Completable

    @Query("DELETE FROM NotificationModel WHERE id = :id")
    fun delete(id: Int): Completable

    /**
     * Empties the table, after which subscribers of getNotifications receive an empty list.
     */
    @Query("DELETE FROM NotificationModel")
    fun deleteAll(): Completable
}
