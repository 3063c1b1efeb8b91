/*
 * Shows the downloads list: rows from the view model's database LiveData plus the in-memory
 * completed list, with an ad banner below. DownloadsAdapter reports row actions back through
 * DownloadsAdapterListener. Play stores a one-item list in App and opens the audio or video
 * player. Pause and resume drive PRDownloader and DownloadService, and remove asks for
 * confirmation first. A host-set DownloadsListener takes over removal and dismissal; without one,
 * the fragment deletes the row from the database itself.
 */
package com.galvivik.pro.arch.downloads

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.downloader.PRDownloader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.downloads.adapter.DownloadsAdapter
import com.galvivik.pro.arch.newApp.NewDownloadsViewModel
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.db.DownloadsDatabase
import com.galvivik.pro.extensions.intentOf
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.DownloadObjectContainer
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.services.DownloadService
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class DownloadsFragment : Fragment(), DownloadsAdapter.DownloadsAdapterListener {
    private val viewModel: NewDownloadsViewModel by viewModel()
    /**
     * Koin builds the adapter lazily with the fragment's context as its parameter, so the first
     * access in onViewCreated runs while the fragment is attached.
     */
    private val adapter by inject<DownloadsAdapter> { parametersOf(context) }
    private val analyticsHelper by inject<AnalyticsHelper>()
    private val downloadsDatabase by inject<DownloadsDatabase>()

    /**
     * Set by the host. DismissOnClickListener and removeDownload both use it through safe calls,
     * so null is allowed.
     */
    var listener: DownloadsListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_downloads, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The close button is hidden in every case on this screen.
        val close = requireView().findViewById<ImageView>(R.id.close)
        close.visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout2).setBackgroundColor(
            ContextCompat.getColor(requireContext(), R.color.main_background)
        )

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.adapter = adapter
        addBanner()
    }

    /**
     * Builds a standard banner whose unit id comes from a string resource, and starts loading it.
     * The view is added only if the layout's banner container is found.
     */
    private fun addBanner() {
        val adView = AdView(requireContext())
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.admob_banner_downloads)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        val lytAdBanner =
            requireView().findViewById<FrameLayout>(R.id.banner)
        lytAdBanner?.addView(adView)
    }

    override fun onResume() {
        super.onResume()
        // The list is refreshed from the database each time the fragment resumes; the observer of
        // the last resume is replaced.
        viewModel.dbDownloads.removeObservers(this)
        viewModel.dbDownloads.observe(
            this,
            Observer<List<DownloadObject>> { downloads -> submitAdapter(downloads) })
    }

    /**
     * Database rows come first and completed downloads from DownloadObjectContainer follow. For
     * example, two database rows and one completed item give three rows and hide the empty text.
     * An empty result shows the noDownloads text instead.
     */
    internal fun submitAdapter(downloads: List<DownloadObject>) {
        val newList = arrayListOf<DownloadObject>()
        newList.addAll(downloads)
        newList.addAll(DownloadObjectContainer.completed)

        adapter.downloads = newList
        // The adapter's listener is set again on every submit, so it always points at this
        // fragment.
        adapter.listener = this
        if (newList.isEmpty()) {
            val noDownloads = requireView().findViewById<TextView>(R.id.noDownloads)
            noDownloads.visibility = View.VISIBLE
        } else {
            val noDownloads = requireView().findViewById<TextView>(R.id.noDownloads)
            noDownloads.visibility = View.GONE
        }
    }

    override fun playDownloaded(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent(
            category = "downloaded_video",
            action = "play"
        )

        val file = File(downloadObject.fileName)
        // Only the path is known here, so the date, size and duration are passed as zero. The
        // player gets a list with this single item.
        val item = FileManagerItem(
            name = file.name,
            modifiedDate = 0L,
            path = file.path,
            extension = file.extension,
            size = 0L,
            duration = 0L
        )
        val list = arrayListOf(item)

        // A file Uri goes through the extension branch of getMimeType, so "clip.mp3" maps to
        // "audio/mpeg" and opens the audio player. A null type, such as an unknown extension,
        // falls through to the video player.
        val mimeType = getMimeType(Uri.fromFile(file))
        if (mimeType != null && mimeType.contains("audio")) {
            // The one-item list is stored in App before the matching player activity is started
            // below.
            App.audios = list
        } else {
            App.videos = list
        }

        if (mimeType != null && mimeType.contains("audio")) {
            startActivity(intentOf(AudioPlayerActivity::class.java))
        } else {
            startActivity(intentOf(VideoPlayerActivity::class.java))
        }
    }

    override fun pauseDownload(downloadObject: DownloadObject) {
        // customParam is the combined size of both files in whole megabytes, with a missing size
        // counted as 0. For example, 30_000_000 and 5_000_000 give "35". customParam2 strips any
        // "p" and adds one back, so "720" and "720p" both become "720p".
        analyticsHelper.sendEvent(
            category = "download",
            action = "stop",
            customParam = (((downloadObject.fileSize ?: 0L) + (downloadObject.secondFileSize ?: 0L)) / 1_000_000).toString(),
            customKey = 6,
            customParam2 = downloadObject.subNameFormatted.replace("p", "") + "p",
            customKey2 = 8
        )
        // The download is paused and the view model is told before the service is stopped. The
        // flag is set first: the view model reads it for this row on its own thread.
        PRDownloader.pause(downloadObject.downloadId)
        App.mustPause = true
        viewModel.pauseDownload.onNext(downloadObject)
        activity?.stopService(
            Intent(
                activity,
                DownloadService::class.java
            )
        )
    }

    override fun removeDownload(downloadObject: DownloadObject) {
        MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(R.string.cancel_download)
            .setMessage(R.string.cancel_download_desc)
            .setPositiveButton(
                R.string.yes
            ) { di, _ ->
                di.dismiss()
                // Removal is delegated to the listener only after "yes". "No" just closes the
                // dialog. Opened as the bottom tab there is no listener, so the row is removed
                // here the way the browser host does it.
                listener?.removeDownload(downloadObject) ?: run {
                    // The delete runs on the io scheduler so the dialog callback does not wait for
                    // the database. Its result is not observed.
                    downloadsDatabase.downloadsDao().deleteDownload(downloadObject)
                        .subscribeOn(Schedulers.io()).subscribe()
                    activity?.stopService(Intent(activity, DownloadService::class.java))
                }
            }
            .setNegativeButton(R.string.no, null).show()
    }

    override fun resumeDownload(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent(
            category = "download",
            action = "resume",
            customParam = (((downloadObject.fileSize ?: 0L) + (downloadObject.secondFileSize ?: 0L)) / 1_000_000).toString(),
            customKey = 6,
            label = "download_continue",
            customParam2 = downloadObject.subNameFormatted.replace("p", "") + "p",
            customKey2 = 8
        )
        try {
            // A running service is stopped before the new start intent is sent. Either way,
            // startDownload receives this object.
            if (App.serviceStarted) {
                activity?.stopService(
                    Intent(
                        activity,
                        DownloadService::class.java
                    )
                )
                startDownload(downloadObject)
            } else {
                startDownload(downloadObject)
            }
        } catch (ex: IllegalStateException) {
            // the service could not be started; ignored
        }
    }

    private fun startDownload(downloadObject: DownloadObject) {
        // requireActivity throws if the fragment is detached. The object travels as the
        // "downloadObject" extra, so it must be a type that Intent.putExtra accepts.
        val serviceIntent = Intent(requireActivity(), DownloadService::class.java)
        serviceIntent.putExtra("downloadObject", downloadObject)
        activity?.startService(serviceIntent)
    }

    /**
     * Callbacks for the host. In these files only removeDownload and dismissDownloadsFragment are
     * invoked.
     */
    interface DownloadsListener {
        val dataLiveData: MutableLiveData<List<DownloadObject>>

        fun removeDownload(downloadObject: DownloadObject)

        fun resumeDownload(downloadObject: DownloadObject)

        fun playDownloaded(downloadObject: DownloadObject)

        fun pauseDownload(downloadObject: DownloadObject)

        fun secondTabSelected()

        fun closeActivity()

        fun firstTabSelected()

        fun dismissDownloadsFragment()
    }

    /**
     * A content Uri asks the ContentResolver for its type. Any other Uri maps its lowercased
     * extension through MimeTypeMap, and null comes back when there is no extension or no mapping.
     */
    private fun getMimeType(uri: Uri): String? =
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            requireActivity().applicationContext.contentResolver.getType(
                uri
            )
        } else {
            MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.lowercase()?.let {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    it
                )
            }
        }
}
