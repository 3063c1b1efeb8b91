/*
 * Loads audio items off the main thread for the audios screen. Callers push Unit into getAudios.
 * The subscription made at construction fetches the list from fileManagerHelper and posts it to
 * the audios LiveData. That subscription is held in disposable until onCleared releases it.
 */
package com.galvivik.pro.arch.audios

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.FileManagerItem

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class AudiosViewModel(val fileManagerHelper: FileManagerHelper) : ViewModel() {

    private val disposable = CompositeDisposable()

    var getAudios: PublishSubject<Unit> = PublishSubject.create()
    var audios = MutableLiveData<ArrayList<FileManagerItem>>()

    init {
        getAudios()
    }

    // Each request reloads the audio list on the computation scheduler
    private fun getAudios() {
        getAudios
            .observeOn(Schedulers.computation())
            .subscribe {
                // postValue is needed because this runs on a background thread, where setValue
                // would throw.
                audios.postValue(fileManagerHelper.getAudios())
            }.addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        disposable.clear()
        disposable.dispose()
    }
}
