/*
 * Reloads the downloads list whenever getDownloads emits. It runs the lookup on a computation
 * thread and posts the result to the downloads LiveData that the UI observes.
 */
package com.galvivik.pro.arch.downloadsFolder

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.FileManagerItem
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class DownloadsViewModel(val fileManagerHelper: FileManagerHelper) : ViewModel() {
    private val disposable = CompositeDisposable()

    var getDownloads: PublishSubject<Unit> = PublishSubject.create()
    var downloads: MutableLiveData<ArrayList<FileManagerItem>> = MutableLiveData()

    init {
        loadDownloads()
    }

    private fun loadDownloads() {
        // Subscribed once, from init; every emitted Unit triggers a fresh getDownloads call, and
        // postValue is needed because this runs off the main thread.
        getDownloads.observeOn(Schedulers.computation()).subscribe {
            downloads.postValue(fileManagerHelper.getDownloads())
        }.addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        // Disposing the subscription stops any further reloads after the view model is cleared.
        disposable.clear()
        disposable.dispose()
    }
}
