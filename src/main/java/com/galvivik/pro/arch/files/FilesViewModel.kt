/*
 * Runs file operations off the main thread. Callers push requests into the four PublishSubjects,
 * and init subscribes each one on the computation scheduler and hands it to FileManagerHelper.
 * Results return through postValue because the handlers run on a background thread: listings land
 * in files and renamed positions in afterRename. The folder of the last listing request is kept in
 * path, and moves and copies write into that folder and then request its listing again.
 */
package com.galvivik.pro.arch.files

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.CopyFile
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.RenameFile
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File

class FilesViewModel(val fileManagerHelper: FileManagerHelper) : ViewModel() {
    var getFiles: PublishSubject<String> = PublishSubject.create()
    var deleteFile: PublishSubject<String> = PublishSubject.create()
    var rename: PublishSubject<RenameFile> = PublishSubject.create()
    var moveOrCopy: PublishSubject<CopyFile> = PublishSubject.create()
    var files: MutableLiveData<ArrayList<FileManagerItem>> = MutableLiveData()
    var afterRename: MutableLiveData<Int> = MutableLiveData()
    /**
     * Set by every getFiles emission before its listing is built; an empty request stores the
     * external storage root here instead.
     */
    var path = ""
    private val disposable: CompositeDisposable = CompositeDisposable()

    /**
     * PublishSubject keeps no past items, so these subscriptions are made in the constructor,
     * before any caller can send a request.
     */
    init {
        loadFiles()
        deleteFile()
        renameFile()
        moveAndCopy()
    }

    private fun loadFiles() {
        getFiles.observeOn(Schedulers.computation()).doOnNext {
            path = if (it == "") {
                Environment.getExternalStorageDirectory().toString()
            } else {
                it
            }
        }.subscribe {
            files.postValue(fileManagerHelper.getFiles(it))
        }.addTo(disposable)
    }

    private fun deleteFile() {
        deleteFile.observeOn(Schedulers.computation()).subscribe {
            // A delete posts nothing and reloads no listing, so the caller must send getFiles
            // again to see the change.
            fileManagerHelper.deleteFile(it)
        }.addTo(disposable)
    }

    private fun renameFile() {
        rename.observeOn(Schedulers.computation()).subscribe {
            fileManagerHelper.rename(it)
            // Posts the list position carried in the request rather than a new listing.
            afterRename.postValue(it.position)
        }.addTo(disposable)
    }

    private fun moveAndCopy() {
        // A file put back into its own folder under its own name is already there: copying it
        // onto itself would empty it, and a move would then delete it.
        moveOrCopy.observeOn(Schedulers.computation()).filter { File(it.item.path) != File(path, it.name) }.subscribe {
            fileManagerHelper.copyFileOrDirectory(it.item.path, "$path/${it.name}")
            if (it.isMoveMode) {
                fileManagerHelper.deleteFile(it.item.path)
            }
            // Emitting into getFiles reloads the current folder through loadFiles, so the copied
            // or moved item appears in files.
            getFiles.onNext(path)
        }.addTo(disposable)
    }

    override fun onCleared() {
        super.onCleared()
        // clear drops every subscription, and dispose also makes the container dispose anything
        // added to it later.
        disposable.clear()
        disposable.dispose()
    }
}
