/*
 * Runs a single download inside a started service. onStartCommand reads a DownloadObject from the
 * intent and then either starts a new PRDownloader transfer or rebuilds a paused request from the
 * stored id and progress. A download can have two parts that are fetched one after the other:
 * setListeners queues the second part when the first finishes, and hands the finished file to
 * scanVideo. Progress is pushed into the update subject, which throttles database writes. The url,
 * extension and UUID fields are set in onStartCommand before any transfer starts, and every path
 * ends in stopSelf.
 */
package com.galvivik.pro.services

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.downloader.Error
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.Progress
import com.downloader.Status
import com.downloader.request.DownloadRequest
import com.downloader.request.DownloadRequestBuilder
import com.galvivik.pro.App
import com.galvivik.pro.DOWNLOAD_DIRECTORY
import com.galvivik.pro.R
import com.galvivik.pro.db.DownloadsDatabase
import com.galvivik.pro.extensions.filterName
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.DbNotificationsHelperImpl
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.DownloadObjectContainer
import com.galvivik.pro.model.NotificationConstants
import com.galvivik.pro.model.NotificationModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.koin.android.ext.android.inject

class DownloadService : Service(){

    private val db: DownloadsDatabase by inject()
    private val notificationHelper: NotificationHelper by inject()
    private val analyticsHelper: AnalyticsHelper by inject()
    private val notificationsDb: DbNotificationsHelper by inject()
    private var broadcastManager: LocalBroadcastManager? = null
    private val disposable = CompositeDisposable()
    /**
     * Every emission carries the same obj instance. Because a PublishSubject does not replay,
     * subscribeDatabaseWrites must run before the first onNext, or that state is never written.
     */
    private val update: PublishSubject<DownloadObject> =
        PublishSubject.create()
    /**
     * The one download this service instance handles. A later onStartCommand replaces it and the
     * fields below.
     */
    private var obj: DownloadObject? = null

    private var url: String? = null
    private var name: String? = null
    private var urlSecond: String? = null
    private var extension: String? = null
    private var extensionSecond: String? = null
    /**
     * Set only for two-part downloads: the names of the first part, the second part and the .mp4
     * output that removeFiles deletes or renames.
     */
    private var firstNameUUID: String? = null
    private var secondNameUUID: String? = null
    private var outputUUID: String? = null

    /**
     * Computed once, when the service is constructed. It is the folder for every part, output and
     * free-name lookup.
     */
    private val path = Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY

    override fun onCreate() {
        super.onCreate()
        broadcastManager = LocalBroadcastManager.getInstance(this)
        // This flag stays true while the service is alive, and onDestroy clears it.
        App.serviceStarted = true
    }

    override fun onDestroy() {
        super.onDestroy()
        App.serviceStarted = false
        // Leaving with an unfinished transfer pauses it and records inProgress=false so it can be
        // resumed later; a pause asked by the user is recorded as canceled, so it is not restarted.
        if (obj != null && obj!!.downloadId != -1) {
            // A transfer that has already completed is left alone. Only an unfinished one is
            // paused and written back.
            if (PRDownloader.getStatus(obj!!.downloadId) != com.downloader.Status.COMPLETED) {
                PRDownloader.pause(obj!!.downloadId)
                if(obj != null){
                    obj!!.let {
                        // This write goes into a fresh CompositeDisposable, so disposing the
                        // service's own set at the end of onDestroy does not cancel it.
                        db.downloadsDao().updateDownload(it.apply {
                            inProgress = false
                            isCanceled = App.mustPause
                        }).subscribeOn(Schedulers.computation())
                            .subscribe().addTo(CompositeDisposable())
                    }
                    // Reset so that the pause request does not carry over and mark the next
                    // download as canceled.
                    App.mustPause = false
                }
            }
        }
        disposable.dispose()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The intent must carry the DownloadObject under "downloadObject".
        obj = intent.getSerializableExtra("downloadObject") as DownloadObject
        if (obj != null) {
            name = obj!!.title
            url = obj!!.url
            urlSecond = obj!!.secondFileUrl
            extension = obj!!.name
            extensionSecond = obj!!.secondFileExtension
            // A resumed download keeps the part and output names chosen at its start.
            firstNameUUID = obj!!.firstUUID
            secondNameUUID = obj!!.secondUUID
            outputUUID = obj!!.outputUUID

            subscribeDatabaseWrites()
            // This first emission opens the throttle window, so it is written at once and marks
            // the row as active and not canceled.
            update.onNext(obj!!.apply {
                inProgress = true
                isCanceled = false
            })

            // A downloadId of -1 means no transfer was ever started for this object. Any other
            // value means a resume.
            if (obj!!.downloadId != -1) {
                if (obj!!.firstUUID != null) {
                    // Progress on the second file means the first one is already done
                    val firstFileDone = (obj!!.secondProgress ?: 0) > 0
                    // Example: with secondProgress 0 and a second url, the first part resumes with
                    // no previousFileName and queues the second. With secondProgress 30, the
                    // second part resumes under the first part's name and nothing is queued.
                    val mustDownloadSecond = urlSecond != null && (obj!!.secondProgress ?: 0) == 0
                    val name = if (firstFileDone) "$secondNameUUID.$extensionSecond" else "$firstNameUUID.$extension"
                    val url = if (firstFileDone) urlSecond else this.url
                    resumeDownload(
                        name,
                        url ?: "",
                        if (firstFileDone) "$firstNameUUID.$extension" else null
                        , mustDownloadSecond
                    )
                } else {
                    // A single-file download resumes under the readable file name chosen when it
                    // first started.
                    resumeDownload(
                        obj!!.fileName ?: "",
                        url ?: ""
                    )
                }
            } else {
                // A new download gets its name here, before startDownload copies the UUIDs into
                // obj.
                obj!!.fileName = getDownloadName()
                val mustDownloadSecond = urlSecond != null
                startDownload(
                    obj!!.fileName ?: ""
                    , url ?: "",
                    mustDownloadSecond = mustDownloadSecond
                )
            }
        }
        return START_NOT_STICKY
    }

    /**
     * For two-part downloads, each call draws three new UUIDs and overwrites the earlier ones.
     * Single files get a readable free name instead.
     */
    private fun getDownloadName(returnSecondName: Boolean = false): String {
        return if (urlSecond != null) {
            firstNameUUID = UUID.randomUUID().toString()
            secondNameUUID = UUID.randomUUID().toString()
            outputUUID = UUID.randomUUID().toString()
            if (returnSecondName) "$secondNameUUID.$extensionSecond" else "$firstNameUUID.$extension"
        } else {
            getFreeName(name ?: "", extension ?: "")
        }
    }

    /**
     * Counts the files in the folder whose names contain both the filtered base name and the
     * extension, and appends that count. Example: the base "clip" with clip.mp4 and clip1.mp4
     * present gives clip2.mp4. A missing folder makes listFiles null, so the count is 0.
     */
    private fun getFreeName(name: String, extension: String): String {
        var fileName = name.filterName()
        if (fileName.length > 50) {
            fileName = fileName.substring(0, 50)
        }
        var count = 0
        File(Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY).listFiles()?.forEach {
            if (it.name.contains(fileName) && it.name.contains(extension)) {
                count++
            }
        }
        return if (count == 0) "$fileName.$extension" else "$fileName$count.$extension"
    }

    /**
     * Writes the first state in each 1.5 s window and drops the rest, and flatMapCompletable runs
     * the writes on the computation scheduler. Each call adds another subscription.
     */
    private fun subscribeDatabaseWrites() {
        if (obj != null) {
            update.throttleFirst(1500, TimeUnit.MILLISECONDS)
                .flatMapCompletable { it ->
                    db.downloadsDao().updateDownload(it)
                        .subscribeOn(Schedulers.computation())
                }.subscribe().addTo(disposable)
        }
    }

    private fun startDownload(
        name: String,
        url: String,
        previousFileName: String? = null,
        mustDownloadSecond: Boolean = false
    ) {
        if (obj != null) {
            // Stored on obj so that a later resume reuses the same part and output names.
            obj!!.firstUUID = firstNameUUID
            obj!!.secondUUID = secondNameUUID
            obj!!.outputUUID = outputUUID
            // scanVideo later uses this start time to report how long the download took, in
            // seconds.
            Calendar.getInstance().timeInMillis.let{
                obj!!.startTime = it
            }
        }
        val request = PRDownloader
            .download(url, path, name)
            .build()
        setListeners(request, name, previousFileName, mustDownloadSecond)
    }

    private fun resumeDownload(
        name: String,
        url: String,
        previousFileName: String? = null,
        mustDownloadSecond: Boolean = false
    ) {
        if (obj != null) {
            val request = DownloadRequestBuilder(
                url,
                path,
                name
            ).build()
            // The request takes the stored id and an estimate of the bytes already on disk.
            // Example: a secondFileSize of 2,000,000 at secondProgress 45 gives 900,000.
            request.downloadId = obj!!.downloadId
            request.downloadedBytes = if (previousFileName != null) {
                (obj!!.secondFileSize ?: 0L) * (obj!!.secondProgress?.toLong()
                    ?: 0) / 100
            } else {
                (obj!!.fileSize ?: 0L) * (obj!!.firstProgress?.toLong() ?: 0) / 100
            }
            request.status = Status.PAUSED
            setListeners(request, name, previousFileName, mustDownloadSecond)
        }
    }

    private fun setListeners(
        downloadRequest: DownloadRequest,
        name: String,
        previousFileName: String? = null,
        mustDownloadSecond: Boolean = false
    ) {
        // Progress callbacks that arrive before start returns the id still see -1 and are ignored.
        var dwnId = -1
        dwnId = downloadRequest
            .setOnProgressListener(object : OnProgressListener {
                override fun onProgress(progress: Progress?) {
                    if (dwnId != -1) {
                        if (obj != null) {
                            val bytes = (if (previousFileName != null) obj!!.secondFileSize else obj!!.fileSize) ?: 0L
                            // A size already stored on obj takes precedence over the total that
                            // the downloader reports.
                            val totalBytes = if (bytes == 0L) progress!!.totalBytes else bytes
                            // Example: 300,000 of 1,200,000 bytes gives 25. When the total is 0 or
                            // -1, the bytes received so far are stored as the size and the
                            // progress is recorded as -1.
                            val newProgress =
                                if (totalBytes != 0L && totalBytes != -1L)
                                    ((progress!!.currentBytes * 1f / totalBytes) * 100).toInt()
                                else {
                                    if (previousFileName != null) {
                                        obj!!.secondFileSize = progress!!.currentBytes
                                    } else {
                                        obj!!.fileSize = progress!!.currentBytes
                                    }
                                    -1
                                }
                            // previousFileName is set only while the second part is running, so it
                            // decides which progress field is updated.
                            if (previousFileName != null) {
                                obj!!.secondProgress = newProgress
                            } else {
                                obj!!.firstProgress = newProgress
                            }
                            // For a fresh download, the id is recorded on the first progress tick.
                            if (obj!!.downloadId == -1) {
                                obj!!.downloadId = dwnId
                            }
                            obj!!.inProgress = true
                        }
                        if (obj != null) {
                            // Every tick emits, and the throttle in subscribeDatabaseWrites limits
                            // how many of them reach the database.
                            update.onNext(obj!!)
                        }
                    }
                }
            })
            .start(object : OnDownloadListener {
                override fun onDownloadComplete() {
                    // After the first part finishes, the second starts with the first part's name
                    // as previousFileName and no further part queued. When that second part
                    // finishes, the download completes with the first (video) part; no muxer joins
                    // the parts here, so the audio part stays beside it.
                    if (mustDownloadSecond) {
                        startDownload("$secondNameUUID.$extensionSecond", urlSecond ?: "",
                            name, false)
                    } else {
                        // For a two-part download, previousFileName is the first part's name. For
                        // a single file, it is this request's own name.
                        scanVideo(previousFileName ?: name, true)
                    }
                }

                override fun onError(error: Error?) {
                    if (obj != null) {
                        // The size is sent in whole millions of bytes: 3,500,000 + 1,200,000 gives
                        // "4". The quality label always ends in exactly one "p", so "720" and
                        // "720p" both become "720p".
                        analyticsHelper.sendEvent(
                            "download",
                            "error",
                            error?.serverErrorMessage ?: "",
                            null,
                            null,
                            false,
                            (((obj!!.fileSize ?: 0L) + (obj!!.secondFileSize ?: 0L)) / 1000000).toString(),
                            6,
                            obj!!.subNameFormatted.replace("p", "") + "p",
                            8,
                            null,
                            null
                        )
                    }
                    // Deletes the part files and the output, removes the database row and stops
                    // the service.
                    removeFiles()
                }
            })
        if (obj != null) {
            update.onNext(obj!!.apply {
                downloadId = dwnId
            })
        }
    }

    private fun removeFile(name: String) {
        File("$path/" + obj?.fileName).apply {
            delete()
        }
        scanVideo(name)
    }

    /**
     * With mustRenameLast, the output .mp4 is renamed to a free readable name and scanned.
     * Otherwise it is deleted together with the database row. Both paths stop the service.
     */
    private fun removeFiles(mustRenameLast: Boolean = false) {
        val name = (this.name ?: "").filterName()
        File("$path/$firstNameUUID.$extension").apply {
            delete()
        }
        File("$path/$secondNameUUID.$extensionSecond").apply {
            delete()
        }
        if (mustRenameLast) {
            val freeName = getFreeName(name, "mp4")
            File("$path/$outputUUID.mp4").apply {
                renameTo(File("$path/" + getFreeName(name, "mp4")))
            }
            scanVideo(freeName)
        } else {
            File("$path/$outputUUID.mp4").apply {
                delete()
            }
            if (obj != null) {
                db.downloadsDao().deleteDownload(obj!!).subscribeOn(Schedulers.computation())
                    .subscribe().addTo(this@DownloadService.disposable)
            }
        }
        stopSelf()
    }

    private fun scanVideo(name: String, success: Boolean = false) {
        // A reminder alarm is scheduled only when the remote notification config is present and
        // enabled.
        if(App.notificationRemoteConfig?.enabled == true){
            checkDbAndCreateAlarm(name)
        }

        if (obj != null) {
            var fileName = ""
            if (success) {
                analyticsHelper.sendEvent(
                    "download",
                    "finished",
                    obj!!.parentUrl?.getUrlKey() ?: "",
                    null,
                    "download_finish",
                    false,
                    (((obj!!.fileSize ?: 0L) + (obj!!.secondFileSize ?: 0L)) / 1000000).toString(),
                    6,
                    obj!!.subNameFormatted.replace("p", "") + "p",
                    8,
                    (Calendar.getInstance().timeInMillis - obj!!.startTime).div(1000).toString(),
                    9
                )
            }
            // A finished download moves to the front of the in-memory completed list with an
            // absolute file name, and its database row is deleted. A name that already contains
            // path is kept as it is.
            DownloadObjectContainer.completed.let {
                obj!!.completed = true
                fileName = if (name.contains(path)) name else "$path/$name"
                obj!!.fileName = fileName
                it.add(0, obj!!)
                db.downloadsDao().deleteDownload(obj!!)
                    .subscribeOn(Schedulers.computation())
                    .subscribe().addTo(disposable)
            }
        }

        analyticsHelper.sendEvent(
            "next",
            "show",
            "file_downloaded",
            null,
            "notific_show",
            false,
            null,
            null,
            null,
            null,
            null,
            null
        )

        notificationHelper.showDownloadCompleteNotification(getString(R.string.download_completed), name, obj)

        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        val filePath: String = "file://" + externalStorageDirectory.absolutePath + DOWNLOAD_DIRECTORY + "/" + name

        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.parse(filePath)
        sendBroadcast(intent)
        App.downloaded.postValue(true)
        stopSelf()
    }

    /**
     * The new notification id is the last id plus one, or 1 when there is none. Example: if the
     * last id is 4, alarm 4 is removed and alarm 5 is set for this file.
     */
    private fun checkDbAndCreateAlarm(fileName: String) {
        notificationsDb.getLastNotification(object : DbNotificationsHelperImpl.NotificationsHelperListener {
            override fun onItemsDetected(items: List<NotificationModel>) { /*do nothing*/ }

            override fun onItemDetected(item: NotificationModel?) {
                notificationsDb.addNotification(NotificationModel((item?.id ?: 0) + 1, fileName, "$path/$fileName"))
                item?.let{ notificationHelper.removeAlarm(it.id) }
                notificationHelper.setFileAlarm(fileName, "$path/$fileName", (item?.id ?: 0) + 1, NotificationConstants.STATE_TO_OPEN)
            }})
    }
}
