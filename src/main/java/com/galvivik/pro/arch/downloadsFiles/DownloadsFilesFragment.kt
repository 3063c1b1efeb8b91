/*
 * Shows the download folder's files in a list and turns actions on its rows into screens, dialogs
 * or view-model requests. The adapter's listener callbacks land here. Opening a file either stores
 * it in a one-item list on App and starts a viewer activity, or hands it to another app through a
 * content URI. Deletes and renames go to the view model as subject events, and its LiveData pushes
 * a new list or a changed row position back into the adapter. The list is requested again on every
 * resume and whenever the sorting LiveData emits.
 */
package com.galvivik.pro.arch.downloadsFiles

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.files.adapter.FilesAdapter
import com.galvivik.pro.arch.image.ImagesActivity
import com.galvivik.pro.arch.pdfViewer.FILE_NAME
import com.galvivik.pro.arch.pdfViewer.FILE_PATH
import com.galvivik.pro.arch.pdfViewer.PdfViewerActivity
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.arch.videos.rename.RenameDialogFragment
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.extensions.removeDialogIfExist
import com.galvivik.pro.helper.FileFormatHelper
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.RenameFile
import com.galvivik.pro.model.SortType
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import java.io.File

/**
 * Listens both to the adapter's row actions and to the rename dialog's result, which arrives in
 * rename(newName, item).
 */
class DownloadsFilesFragment : Fragment(), FilesAdapter.FilesAdapterListener,
    RenameDialogFragment.RenameDialogFragmentListener {

    companion object {
        @JvmStatic
        fun newInstance(): DownloadsFilesFragment =
            DownloadsFilesFragment()
    }

    var listener: FileManagerFragmentListener? = null
    /**
     * Read only once, in bind(), so it must be set before onViewCreated; if it is null or set
     * later, sort changes never reload the list.
     */
    var sortingLiveData: MutableLiveData<SortType>? = null

    private val viewModel by inject<DownloadsFilesViewModel>()
    /**
     * The lazy Koin injection passes the fragment's context as a parameter when the adapter is
     * first used, which happens in bind() once the view exists.
     */
    private val adapter by inject<FilesAdapter> { parametersOf(context) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_downloads_files, container, false)

    /**
     * bind() must run before initRecycler() so the observers are attached to the same adapter the
     * recycler gets, and initRecycler() relies on requireView(), which only works after
     * onCreateView has returned the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bind()
        initRecycler()
        addBanner(view)
    }

    private fun addBanner(view: View) {
        val adView = AdView(requireContext())
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.admob_banner_storage_downloads)

        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        view.findViewById<FrameLayout>(com.galvivik.pro.vd4fb.R.id.bannerContainer).addView(adView)
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a fresh scan, so files added or removed while the screen was hidden
        // appear when it comes back.
        viewModel.getFiles.onNext(Unit)
    }

    private fun bind() {
        // afterRename carries the position stored in the RenameFile, so only that row is redrawn
        // instead of the whole list.
        viewModel.afterRename.observe(viewLifecycleOwner, Observer {
            adapter.notifyItemChanged(it)
        })
        // Replaces the adapter's whole list; delete() later edits this same list in place.
        viewModel.files.observe(viewLifecycleOwner, Observer { adapter.items = it })
        sortingLiveData?.observe(viewLifecycleOwner, Observer {
            viewModel.getFiles.onNext(Unit)
        })
    }

    private fun initRecycler() {
        val recycler = requireView().findViewById<RecyclerView>(R.id.recycler)
        with(adapter) {
            listener = this@DownloadsFilesFragment
            isDownloadsMode = true
        }
        recycler.adapter = adapter
    }

    override fun openFolder(path: String) {
    }

    override fun openImage(item: FileManagerItem) {
        // The viewer reads its files from this shared static list rather than from intent extras,
        // and a one-item list limits it to this file.
        App.images = arrayListOf(item)
        openActivity(ImagesActivity::class.java)
    }

    override fun openAudio(item: FileManagerItem) {
        App.audios = arrayListOf(item)
        openActivity(AudioPlayerActivity::class.java)
    }

    override fun openVideo(item: FileManagerItem) {
        App.videos = arrayListOf(item)
        openActivity(VideoPlayerActivity::class.java)
    }

    override fun openPdf(item: FileManagerItem) {
        // Unlike the other viewers, the PDF viewer receives the name and path as intent extras.
        startActivity(
            Intent(activity, PdfViewerActivity::class.java)
                .putExtra(FILE_NAME, item.name)
                .putExtra(FILE_PATH, item.path)
        )
    }

    override fun openUnsupportedFile(item: FileManagerItem) {
        val file = File(item.path)
        // Wraps the path in a content URI from the app's FileProvider so another app can read it;
        // getUriForFile throws IllegalArgumentException if the file lies outside the provider's
        // configured paths.
        val fileUri: Uri = FileProvider.getUriForFile(
            requireContext(),
            "com.galvivik.pro.vd4fb.provider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW, fileUri)
        // Grants read access on the URI to whichever app handles the intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val dataUri =
            FileProvider.getUriForFile(
                requireContext(),
                "com.galvivik.pro.vd4fb.provider", file
            )
        // setDataAndType replaces the data given to the constructor and adds the MIME type from
        // FileFormatHelper, so apps are matched by type.
        intent.setDataAndType(
            dataUri, FileFormatHelper.getType(item)
        )
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Snackbar.make(
                requireView().findViewById(R.id.recycler),
                R.string.no_application, Snackbar.LENGTH_LONG
            ).show()
        }

    }

    /**
     * Nothing is deleted unless the user presses OK in this dialog.
     */
    override fun delete(item: FileManagerItem) {
        AlertDialog.Builder(context).setTitle(R.string.confirm_delete)
            .setMessage(item.name)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                viewModel.deleteFile.onNext(item.path)
                // The row leaves the adapter at once without waiting for the view model; the next
                // reload replaces the list with a fresh scan of the folder.
                val index = adapter.items.indexOf(item)
                adapter.items.removeAt(index)
                adapter.notifyItemRemoved(index)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun copy(item: FileManagerItem) {
    }

    override fun move(item: FileManagerItem) {
    }

    override fun rename(item: FileManagerItem) {
        // The dialog reports the chosen name back through rename(newName, item) below.
        RenameDialogFragment.newInstance(item)
            .also { it.listener = this }
            .show(
                removeDialogIfExist("rename"),
                "rename"
            )
    }

    override fun rename(newName: String, item: FileManagerItem) {
        // Builds the target path by putting newName in place of the last path segment. For
        // example, "/d/a.mp4" renamed to "b.mp4" gives "/d/b.mp4". A clash with a listed file
        // blocks the rename.
        val itemIfExist = adapter.items
            .firstOrNull { it.path == File(File(item.path).parentFile, newName).path }
        // The position is taken before the request is sent, so the view model can send it back
        // through afterRename for that row to be redrawn.
        if (itemIfExist != null)
            Snackbar.make(
                requireView().findViewById(R.id.recycler),
                R.string.already_exists, Snackbar.LENGTH_LONG
            ).show()
        else
            viewModel.rename.onNext(RenameFile(newName, adapter.items.indexOf(item), item))
    }

}
