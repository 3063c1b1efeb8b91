/*
 * Shows the downloaded files in a three-column grid and opens whichever one the user taps. On each
 * resume the fragment pushes a signal into DownloadsViewModel.getDownloads. The view model reloads
 * the list off the main thread and posts it to LiveData, which the fragment observes and hands to
 * DownloadsAdapter. The adapter calls back through DownloadsAdapterListener: audio, image and
 * video taps put a one-item list in a field on App and start a player at position 0. PDFs go to
 * PdfViewerActivity by name and path, other files go to any app that handles ACTION_VIEW, and
 * tapping the background asks the host to hide the fragment.
 */
package com.galvivik.pro.arch.downloadsFolder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.downloadsFolder.adapter.DownloadsAdapter
import com.galvivik.pro.arch.image.ImagesActivity
import com.galvivik.pro.arch.pdfViewer.FILE_NAME
import com.galvivik.pro.arch.pdfViewer.FILE_PATH
import com.galvivik.pro.arch.pdfViewer.PdfViewerActivity
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.POSITION
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.extensions.getScreenWidth
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.FileManagerItem
import java.io.File
import kotlinx.android.synthetic.main.fragment_downloads_folder.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class DownloadsFolderFragment : Fragment(), DownloadsAdapter.DownloadsAdapterListener {
    /**
     * Koin resolves this lazily on first use, which happens in initRecycler once the fragment is
     * attached, so context is available as the parameter.
     */
    private val adapter: DownloadsAdapter by inject { parametersOf(context) }
    private val viewModel: DownloadsViewModel by inject()
    private val analyticsHelper: AnalyticsHelper by inject()
    /**
     * Set by the host; while it is null, background taps do nothing.
     */
    var listener: DownloadsFolderFragmentListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloads_folder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        backgroud.setOnClickListener {
            listener?.hideFragment()
        }

        // initRecycler runs before bind so the adapter already has its listener and item size when
        // the observer first delivers a list.
        initRecycler()
        bind()
    }

    override fun onResume() {
        super.onResume()

        // Reloads on every resume so files downloaded while the fragment was away appear; the
        // lookup itself runs on a computation thread in the view model.
        viewModel.getDownloads.onNext(Unit)
    }

    private fun bind() {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not stack a second one.
        viewModel.downloads.observe(viewLifecycleOwner, Observer {
            adapter.downloads = it
        })
    }

    private fun initRecycler() {
        recycler.apply {
            adapter = this@DownloadsFolderFragment.adapter.apply {
                listener = this@DownloadsFolderFragment
            }
        }
        // Three columns, each item sized to fill the screen width minus the margins
        adapter.itemSize = (getScreenWidth() - (resources.getDimensionPixelOffset(R.dimen.images_margin) * 6)) / 3

        // The span count of 3 must match the divisor used for itemSize above, or the items would
        // not fill a row.
        recycler.apply {
            layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        }
    }

    override fun openAudio(item: FileManagerItem) {
        sendEvent(item)
        // The player reads its list from App.audios, so replacing it with just this item makes
        // position 0 point at the tapped file.
        App.audios = arrayListOf(item)
        startActivity(Intent(activity, AudioPlayerActivity::class.java).putExtra(POSITION, 0))
    }

    override fun openImage(item: FileManagerItem) {
        sendEvent(item)
        App.images = arrayListOf(item)
        startActivity(Intent(activity, ImagesActivity::class.java).putExtra("position", 0))
    }

    override fun openVideo(item: FileManagerItem) {
        sendEvent(item)
        App.videos = arrayListOf(item)
        startActivity(
            Intent(
                activity,
                VideoPlayerActivity::class.java
            ).putExtra(POSITION, 0)
        )
    }

    override fun openPdf(item: FileManagerItem) {
        sendEvent(item)
        startActivity(
            Intent(
                activity,
                PdfViewerActivity::class.java
            ).apply {
                // Unlike the players, the PDF viewer gets the file by name and path extras rather
                // than through a list on App.
                putExtra(FILE_NAME, item.name)
                putExtra(FILE_PATH, item.path)
            }
        )
    }

    private fun sendEvent(item: FileManagerItem) {
        // Each typed open logs the file's extension under the storage/open_file event before the
        // activity starts.
        analyticsHelper.sendEvent("storage", "open_file", item.extension, "extension")
    }

    override fun open(item: FileManagerItem) {
        try {
            val file = File(item.path)
            // FileProvider turns the path into a content URI that another app can read, and the
            // authority string must match a declared provider.
            val uri = FileProvider.getUriForFile(requireContext(), "com.galvivik.pro.vd4fb.provider", file)
            // The provider infers the MIME type from the file extension, and that type decides
            // which apps can handle the intent.
            val type = requireContext().contentResolver.getType(uri)
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(uri, type)
                // This flag lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // When no installed app handles the type, the ActivityNotFoundException is caught and
            // nothing opens.
            startActivity(intent)
        } catch (ignore: ActivityNotFoundException) {
        }
    }

    /**
     * The host implements this so that a tap on the background closes the fragment.
     */
    interface DownloadsFolderFragmentListener {
        fun hideFragment()
    }
}
