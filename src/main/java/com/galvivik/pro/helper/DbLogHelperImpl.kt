/*
 * Writes and trims analytics log rows through the logs DAO as fire-and-forget Rx operations on the
 * computation scheduler. Callers return at once and are never told whether a write finished or
 * failed.
 */
package com.galvivik.pro.helper

import android.content.Context
import com.galvivik.pro.db.LogsDatabaseDatabase
import com.galvivik.pro.model.Log
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class DbLogHelperImpl(val context: Context, val db: LogsDatabaseDatabase) : DbLogHelper {

    /**
     * Holds every subscription this helper starts, for as long as the helper itself lives.
     */
    private val disposable = CompositeDisposable()

    override fun addLog(event: String, isFirebase: Boolean) {
        // Only a medium time of day is kept, in Russian formatting, so entries from different days
        // can show the same timestamp.
        val timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale("ru", "RU"))
        val date = timeFormat.format(Date())
        // A new random UUID string is generated for each entry, so two identical events still
        // produce two distinct rows.
        db.logsDao().addLog(Log(UUID.randomUUID().toString(), isFirebase, date, event))
                .subscribeOn(Schedulers.computation())
                .subscribe()
                .addTo(disposable)
    }

    override fun trimLogs() {
        db.logsDao().trimToNewest()
                .subscribeOn(Schedulers.computation())
                .subscribe()
                .addTo(disposable)
    }
}
