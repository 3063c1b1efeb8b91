/*
 * Runs notification DAO operations on the computation scheduler and hands read results to a
 * NotificationsHelperListener. Writes are fire-and-forget with no completion signal. Because there
 * is no observeOn, listener callbacks arrive on a background thread, so UI work inside them has to
 * switch threads itself.
 */
package com.galvivik.pro.helper

import android.content.Context
import com.galvivik.pro.db.NotificationsDatabase
import com.galvivik.pro.model.NotificationModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class DbNotificationsHelperImpl(val context: Context, val db: NotificationsDatabase) : DbNotificationsHelper {

    /**
     * Shared by every read and write this helper starts.
     */
    private val disposable = CompositeDisposable()

    override fun addNotification(model: NotificationModel) {
        db.notificationsDao().addNotification(model)
                .subscribeOn(Schedulers.computation())
                .subscribe()
                .addTo(disposable)
    }

    override fun updateNotification(model: NotificationModel) {
        db.notificationsDao().updateNotification(model)
                .subscribeOn(Schedulers.computation())
                .subscribe()
                .addTo(disposable)
    }

    override fun deleteNotification(id: Int) {
        db.notificationsDao().delete(id)
                .subscribeOn(Schedulers.computation())
                .subscribe()
                .addTo(disposable)
    }

    override fun deleteAll() {
        db.notificationsDao().deleteAll()
                .subscribeOn(Schedulers.computation())
                .subscribe()
                .addTo(disposable)
    }

    /**
     * The listener is called once for each list the DAO source emits, on a computation thread.
     */
    override fun getNotifications(listener: NotificationsHelperListener) {
        db.notificationsDao().getNotifications()
                .subscribeOn(Schedulers.computation())
                .subscribe { items ->
                    listener.onItemsDetected(items)
                }
                .addTo(disposable)
    }

    /**
     * The two-argument subscribe receives either a value or an error; on error the item is null
     * and the listener gets onItemDetected(null).
     */
    override fun getNotification(id: Int, listener: NotificationsHelperListener) {
        db.notificationsDao().getNotification(id)
                .subscribeOn(Schedulers.computation())
                .subscribe({ item, _ ->
                    listener.onItemDetected(item)
                })
                .addTo(disposable)
    }

    /**
     * Same null-on-error delivery as the id lookup, here keyed by path.
     */
    override fun getNotification(path: String, listener: NotificationsHelperListener) {
        db.notificationsDao().getNotification(path)
                .subscribeOn(Schedulers.computation())
                .subscribe { item, _ ->
                    listener.onItemDetected(item)
                }
                .addTo(disposable)
    }

    /**
     * Same null-on-error delivery; which entry counts as last is decided by the DAO query.
     */
    override fun getLastNotification(listener: NotificationsHelperListener) {
        db.notificationsDao().getLastNotification()
                .subscribeOn(Schedulers.computation())
                .subscribe { item, _ ->
                    listener.onItemDetected(item)
                }
                .addTo(disposable)
    }

    /**
     * onItemDetected takes a nullable item so that a failed single lookup can still be reported to
     * the caller.
     */
    interface NotificationsHelperListener {
        fun onItemsDetected(items: List<NotificationModel>)

        fun onItemDetected(item: NotificationModel?)
    }
}
