/*
 * Runs the downloads screen's file-system work off the main thread. The screen pushes requests
 * into three PublishSubjects, each subscribed once in init. Every event is handled on the
 * computation scheduler through FileManagerHelper, and results return through LiveData by
 * postValue, which may be called from a background thread. All subscriptions share one
 * CompositeDisposable that is released in onCleared.
 */
package com.galvivik.pro.arch.downloadsFiles

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.RenameFile
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class DownloadsFilesViewModel(
    val fileManagerHelper: FileManagerHelper
) : ViewModel() {

    private val disposable = CompositeDisposable()

    /**
     * A PublishSubject keeps no last value, so events sent before subscription would be lost; init
     * subscribes all three when the view model is built.
     */
    var getFiles: PublishSubject<Unit> = PublishSubject.create()
    var deleteFile: PublishSubject<String> = PublishSubject.create()
    var rename: PublishSubject<RenameFile> = PublishSubject.create()

    var files: MutableLiveData<ArrayList<FileManagerItem>> = MutableLiveData()
    var afterRename: MutableLiveData<Int> = MutableLiveData()

    init {
        loadFiles()
        deleteFile()
        renameFile()
    }


    @SuppressLint("CheckResult")
    private fun loadFiles() {
        getFiles
            .observeOn(Schedulers.computation())
            .subscribe { files.postValue(fileManagerHelper.getDownloadFolder()) }
            .addTo(disposable)
    }

    @SuppressLint("CheckResult")
    private fun deleteFile() {
        deleteFile
            .observeOn(Schedulers.computation())
            .subscribe {
                // Nothing is posted back, because the fragment has already removed the row.
                fileManagerHelper.deleteFile(it)
            }
            .addTo(disposable)
    }

    @SuppressLint("CheckResult")
    private fun renameFile() {
        rename
            .observeOn(Schedulers.computation())
            .subscribe {
                fileManagerHelper.rename(it)
                // Posted only after rename returns, carrying the position the fragment captured.
                afterRename.postValue(it.position)
            }
            .addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        // clear() followed by dispose() ends all three subscriptions, so no event reaches
        // FileManagerHelper after the view model is cleared.
        disposable.clear()
        disposable.dispose()
    }
}
