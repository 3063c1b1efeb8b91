/*
 * Loads the image list off the main thread each time getImages emits, and publishes the result
 * through the images LiveData. The single subscription is made at construction and lasts until
 * onCleared disposes it.
 */
package com.galvivik.pro.arch.images

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.FileManagerItem
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class ImagesViewModel(val fileManagerHelper: FileManagerHelper) : ViewModel() {

    private val disposable = CompositeDisposable()
    var getImages: PublishSubject<Unit> = PublishSubject.create<Unit>()
    var images = MutableLiveData<ArrayList<FileManagerItem>>()

    init {
        loadImages()
    }

    private fun loadImages() {
        getImages
                .observeOn(Schedulers.computation())
                .subscribe {
                    // postValue is used because this runs on a computation thread, not the main
                    // thread.
                    images.postValue(fileManagerHelper.getImages())
                }.addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        // Ends the getImages subscription, so later emissions load nothing.
        disposable.clear()
        disposable.dispose()
    }
}
