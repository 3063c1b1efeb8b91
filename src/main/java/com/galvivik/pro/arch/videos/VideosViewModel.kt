/*
 * Loads the video list off the main thread whenever a caller emits Unit on the getVideos subject,
 * and publishes the result through the videos LiveData. The subscription is made in init, so
 * emissions sent before construction are not replayed. It is disposed in onCleared.
 */
package com.galvivik.pro.arch.videos

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.FileManagerItem

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class VideosViewModel(val fileManagerHelper: FileManagerHelper) : ViewModel() {

    private val disposable = CompositeDisposable()

    var getVideos: PublishSubject<Unit> = PublishSubject.create<Unit>()
    var videos = MutableLiveData<ArrayList<FileManagerItem>>()

    init {
        getVideos()
    }

    private fun getVideos() {
        // observeOn moves each emission to the computation scheduler, so the scan runs there.
        // postValue is therefore required instead of setValue.
        getVideos.observeOn(Schedulers.computation())
            .subscribe { videos.postValue(fileManagerHelper.getVideos()) }
            .addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        // Clear is followed by dispose, so the container also refuses any later additions.
        disposable.clear()
        disposable.dispose()
    }
}
