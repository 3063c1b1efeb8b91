/*
 * Lists stored log entries from one of two sources, chosen with the firebase and google toggles.
 * Checking a toggle emits on that source's subject, which runs the matching DAO query on the io
 * scheduler and hands the result to the adapter on the main thread. The delete button trims the
 * stored logs, records the current time in the authentication object and empties the list. All
 * subscriptions are held in one CompositeDisposable that is disposed in onDestroy.
 */
package com.galvivik.pro.arch.logs

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.galvivik.pro.R
import com.galvivik.pro.arch.logs.adapter.LogsAdapter
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.db.LogsDatabaseDatabase
import com.galvivik.pro.helper.DbLogHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_logs.*

import org.koin.android.ext.android.inject

class LogsActivity : AppCompatActivity() {
    private val db: LogsDatabaseDatabase by inject()
    private val dbHelper: DbLogHelper by inject()
    private val authentication: Authentication by inject()
    private val logsAdapter = LogsAdapter()
    /**
     * PublishSubject does not replay, so any emission sent before bind subscribes is lost.
     */
    private val firebaseSubject = PublishSubject.create<Unit>()
    private val googleSubject = PublishSubject.create<Unit>()
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)

        recycler.adapter = logsAdapter

        // Must run before the initial onNext below and before any toggle can fire, or those
        // requests are dropped.
        bind()

        // Only checking a toggle emits; unchecking it leaves the current list as it is.
        firebase.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                firebaseSubject.onNext(Unit)
            }
        }
        google.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                googleSubject.onNext(Unit)
            }
        }
        delete.setOnClickListener {
            dbHelper.trimLogs()
            val calendar = Calendar.getInstance()
            // Stores the time of the deletion in epoch milliseconds.
            authentication.lastCheck = calendar.timeInMillis
            logsAdapter.logs = emptyList()
        }

        // Requests Firebase logs once at start; the result is shown only if the firebase toggle is
        // checked when it arrives.
        firebaseSubject.onNext(Unit)
    }

    private fun bind() {
        // Switching to io before flatMapSingle runs the query off the main thread. Both streams
        // set the same adapter, each only while its source is checked, so a late result of the
        // other source does not replace the list.
        firebaseSubject
            .observeOn(Schedulers.io())
            .flatMapSingle { db.logsDao().getFirebaseLogs() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (firebase.isChecked) logsAdapter.logs = it
            }
            .addTo(disposable)

        googleSubject
            .observeOn(Schedulers.io())
            .flatMapSingle { db.logsDao().getGoogleLogs() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (google.isChecked) logsAdapter.logs = it
            }
            .addTo(disposable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops any pending query result from reaching the views after the activity is
        // destroyed.
        disposable.dispose()
    }
}
