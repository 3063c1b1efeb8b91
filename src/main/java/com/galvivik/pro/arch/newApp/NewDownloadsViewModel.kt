/*
 * Keeps a live list of downloads from the database in dbDownloads, and writes back any download
 * pushed into pauseDownload, marking it as no longer in progress. Both Rx chains start in init and
 * share one CompositeDisposable, which onCleared releases.
 */
package com.galvivik.pro.arch.newApp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvivik.pro.App
import com.galvivik.pro.db.DownloadsDatabase
import com.galvivik.pro.model.DownloadObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class NewDownloadsViewModel constructor(private val downloadsDatabase: DownloadsDatabase) :
    ViewModel() {

    private val disposable = CompositeDisposable()
    val dbDownloads = MutableLiveData<List<DownloadObject>>()

    /**
     * This is a hot subject. A download emitted here is saved with inProgress false and with
     * isCanceled taken from App.mustPause. Emissions go nowhere until updateDownloads has
     * subscribed, which init does.
     */
    val pauseDownload = PublishSubject.create<DownloadObject>()

    init {
        getDownloads()
        updateDownloads()
    }

    private fun getDownloads() {
        downloadsDatabase.downloadsDao().getDownloads()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                dbDownloads.postValue(it)
            }.addTo(disposable)
    }

    private fun updateDownloads() {
        pauseDownload.observeOn(Schedulers.computation())
            .flatMapCompletable {
                downloadsDatabase.downloadsDao().updateDownload(
                    it.apply {
                        inProgress = false
                        // App.mustPause is read here before it is reset below, so a true flag
                        // marks only the next download handled.
                        isCanceled = App.mustPause
                    }
                ).also {
                    App.mustPause = false
                }
            }
            .subscribe()
            .addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
        disposable.dispose()
    }
}
