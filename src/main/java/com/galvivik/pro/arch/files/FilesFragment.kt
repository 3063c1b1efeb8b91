/*
 * Shows a folder listing with a horizontal breadcrumb row above it. Taps on entries open built-in
 * viewers or players, or an external app. Delete, rename, copy and move requests go to the view
 * model through its `onNext` subjects. Each emission of the view model's `files` LiveData rebuilds
 * the breadcrumb from `viewModel.path` and replaces the list items. Copy and move take two steps:
 * `copy` or `move` stores the item and shows the paste bar, then the paste button runs `copyLogic`
 * and clears that state.
 */
package com.galvivik.pro.arch.files

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.files.adapter.DirectoryPathAdapter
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
import com.galvivik.pro.helper.FOLDER
import com.galvivik.pro.helper.FileFormatHelper
import com.galvivik.pro.model.CopyFile
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.RenameFile
import com.galvivik.pro.model.SortType
import java.io.File
import kotlinx.android.synthetic.main.fragment_files.*
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.parametersOf

class FilesFragment : Fragment(),
    DirectoryPathAdapter.OnDirectoryPathElementClickListener,
    FilesAdapter.FilesAdapterListener,
    RenameDialogFragment.RenameDialogFragmentListener {
    companion object {
        @JvmStatic
        fun newInstance() = FilesFragment()
    }

    /**
     * Each dependency is resolved from the Koin root scope on first use. `directoryAdapter` is
     * given the context and this fragment as parameters.
     */
    private val viewModel by lazy { getKoin().rootScope.get<FilesViewModel>() }
    private val adapter by lazy { getKoin().rootScope.get<FilesAdapter>(parameters = { parametersOf(context) }) }
    private val directoryAdapter by lazy { getKoin().rootScope.get<DirectoryPathAdapter> { parametersOf(context, this) } }

    /**
     * `bind` reads this once, so it is observed only if it was assigned before `onViewCreated`
     * runs.
     */
    var sortingLiveData: MutableLiveData<SortType>? = null
    var listener: FileManagerFragmentListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bind()
        initRecycler()
        cancel.setOnClickListener { hidePastContainer() }
        // `copyLogic` must run before `hidePastContainer`, because hiding nulls `itemForCopy` and
        // resets `isMoveMode`. In the other order the paste would do nothing.
        past.setOnClickListener {
            copyLogic()
            hidePastContainer()
        }
        addBanner(view)
    }

    private fun addBanner(view: View) {
        val adView = AdView(requireContext())
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.admob_banner_storage_files)
        adView.loadAd(AdRequest.Builder().build())
        view.findViewById<FrameLayout>(com.galvivik.pro.vd4fb.R.id.bannerContainer).addView(adView)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the current path on every resume, so changes made while the fragment was hidden
        // appear.
        viewModel.getFiles.onNext(viewModel.path)
    }

    private fun bind() {
        // `afterRename` emits a position, and only that row is redrawn.
        viewModel.afterRename.observe(viewLifecycleOwner, Observer {
            adapter.notifyItemChanged(it)
        })
        viewModel.files.observe(viewLifecycleOwner, Observer {
            // The breadcrumb is rebuilt from whatever `viewModel.path` holds when `files` emits.
            directoryAdapter.directoryPathElements = viewModel.fileManagerHelper.getPathItems(viewModel.path)
            adapter.items = it
        })
        sortingLiveData?.observe(viewLifecycleOwner, Observer {
            viewModel.getFiles.onNext(viewModel.path)
        })
    }

    private fun initRecycler() {
        directoryRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        directoryRecycler.adapter = directoryAdapter
        adapter.listener = this
        recycler.adapter = adapter
    }

    /**
     * Returns false when it consumed the back press by going up one level, and true when one or no
     * breadcrumb element is left, so the caller handles back itself. For example, elements a, b, c
     * lose c, and "a/b" is requested. The list is changed in place, and the next `files` emission
     * replaces it.
     */
    fun canGoBack(): Boolean {
        return if (directoryAdapter.directoryPathElements.size > 1) {
            directoryAdapter.directoryPathElements.removeAt(directoryAdapter.directoryPathElements.size - 1)
            val path = directoryAdapter.directoryPathElements.joinToString("/")
            viewModel.getFiles.onNext(path)
            false
        } else true
    }

    /**
     * Item is clicked on directory
     * onClick method in [DirectoryPathAdapter.OnDirectoryPathElementClickListener]
     * @param path - path which user want to open
     */
    override fun onDirectoryPathElementClick(path: String) {
        viewModel.getFiles.onNext(path)
    }

    override fun openFolder(path: String) {
        viewModel.getFiles.onNext(path)
    }

    override fun openImage(item: FileManagerItem) {
        // The item reaches the activity through the shared `App.images` list, not through intent
        // extras. The audio and video handlers below do the same with their own lists.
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
        startActivity(Intent(activity, PdfViewerActivity::class.java)
                .putExtra(FILE_NAME, item.name)
                .putExtra(FILE_PATH, item.path))
    }

    override fun openUnsupportedFile(item: FileManagerItem) {
        val file = File(item.path)
        // External apps get a FileProvider content URI, not a file path, together with a read
        // grant. `setDataAndType` sets the same URI again, this time with a MIME type from
        // `FileFormatHelper`.
        val intent = Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(requireContext(), "com.galvivik.pro.vd4fb.provider", file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(
                FileProvider.getUriForFile(requireContext(), "com.galvivik.pro.vd4fb.provider", file),
                FileFormatHelper.getType(item)
        )
        // When no installed app handles the type, a snackbar is shown instead of crashing.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Snackbar.make(recycler, R.string.no_application, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun delete(item: FileManagerItem) {
        AlertDialog.Builder(context)
            .setTitle(R.string.confirm_delete)
            .setMessage(item.name)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                viewModel.deleteFile.onNext(item.path)
                // The row is removed from the adapter as soon as the delete is sent, without
                // waiting for the view model. The position is found by equality with the tapped
                // item.
                val index = adapter.items.indexOf(item)
                adapter.items.removeAt(index)
                adapter.notifyItemRemoved(index)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun rename(item: FileManagerItem) {
        val renameDialog = RenameDialogFragment.newInstance(item)
        // The dialog is shown with the transaction that `removeDialogIfExist` returns for the same
        // "rename" tag.
        val ft = removeDialogIfExist("rename")
        renameDialog.listener = this
        renameDialog.show(ft, "rename")
    }

    override fun rename(newName: String, item: FileManagerItem) {
        // Builds the target path in the same parent folder and compares it with the listed items.
        // For example, /x/a.txt renamed to b.txt checks for /x/b.txt. Only items currently in the
        // list are checked.
        val itemIfExist = adapter.items.firstOrNull { i -> i.path == File(File(item.path).parentFile, newName).path }
        if (itemIfExist != null) {
            Snackbar.make(recycler, R.string.already_exists, Snackbar.LENGTH_LONG).show()
        } else {
            // The item's current adapter position is sent along with the new name.
            viewModel.rename.onNext(RenameFile(newName, adapter.items.indexOf(item), item))
        }
    }

    /**
     * This pending copy or move stays set until paste or cancel calls `hidePastContainer`.
     */
    private var itemForCopy: FileManagerItem? = null
    private var isMoveMode = false

    override fun copy(item: FileManagerItem) {
        itemForCopy = item
        // `copy` leaves `isMoveMode` as `hidePastContainer` last reset it, so it stays false
        // unless `move` set it.
        adapter.isCopyMode = true
        pastLayout.visibility = View.VISIBLE
    }

    override fun move(item: FileManagerItem) {
        itemForCopy = item
        isMoveMode = true
        adapter.isCopyMode = true
        pastLayout.visibility = View.VISIBLE
    }

    private fun hidePastContainer() {
        pastLayout.visibility = View.GONE
        adapter.isCopyMode = false
        isMoveMode = false
        itemForCopy = null
    }

    /**
     * Does nothing when no item is pending. The name is checked against the open folder's listing,
     * and a counter is added until the name is free. A folder "Docs" becomes "Docs1", then
     * "Docs2". A file "a.mp4" becomes "a1.mp4", with the number placed before the extension. This
     * also applies in move mode, so moving into the same folder gives a new name.
     */
    private fun copyLogic() {
        itemForCopy?.let { item ->
            var i = 0
            var name = item.name
            // Append a growing number until the name is free in the current folder
            while (adapter.items.firstOrNull { it.name == name } != null) {
                i++
                name = if (item.extension == FOLDER)
                    item.name + i
                else
                    "${FileFormatHelper.getFileNameWithoutExtension(item.name, item.extension)}$i.${item.extension}"
            }
            // `isMoveMode` tells the view model whether to move or copy. The chosen `name` is the
            // final name in the current folder.
            viewModel.moveOrCopy.onNext(CopyFile(name, isMoveMode, item))
        }
    }
}
