/*
 * Lists the device's audio files in a recycler and lets the user play, rename or delete them, with
 * a banner ad under the list. On view creation it pushes a request into the view model's getAudios
 * subject and observes the audios LiveData, handing each list to the adapter. The adapter calls
 * back into audioClicked, edit and delete, and the rename dialog calls back into rename. Renames
 * and deletes change adapter.audios in place, notify the adapter, then ask fileManagerHelper to
 * rescan the affected paths. The host must set listener and sortingLiveData before the view is
 * created, because both are only read from onViewCreated on.
 */
package com.galvivik.pro.arch.audios

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.audios.adapter.AudiosAdapter
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.POSITION
import com.galvivik.pro.arch.videos.rename.RenameDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.removeDialogIfExist
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.AnalyticsConstants
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.SortType

import java.io.File

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class AudiosFragment : Fragment(), AudiosAdapter.AudiosAdapterListener,
    RenameDialogFragment.RenameDialogFragmentListener {

    /**
     * Koin resolves this lazily on first use, which happens from onViewCreated, so context is
     * already attached when it is passed as the parameter.
     */
    private val adapter: AudiosAdapter by inject { parametersOf(context) }
    private val authentication: Authentication by inject()
    private val viewModel: AudiosViewModel by inject()
    private val analyticsHelper: AnalyticsHelper by inject()

    /**
     * Set by the host; while null, the download button does nothing.
     */
    var listener: FileManagerFragmentListener? = null
    /**
     * Shared sort selection; it is observed only in bind, so it has to be assigned before the view
     * is created to trigger reloads.
     */
    var sortingLiveData: MutableLiveData<SortType>? = null

    companion object {
        @JvmStatic
        fun newInstance() = AudiosFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragmen_audios, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bind()
        initRecycler()
        requireView().findViewById<MaterialButton>(R.id.download).setOnClickListener {
            listener?.showSearchPage()
        }

        addBanner(view)
    }

    private fun addBanner(view: View) {
        val adView = AdView(requireContext())
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.admob_banner_storage_audio)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        view.findViewById<FrameLayout>(com.galvivik.pro.vd4fb.R.id.bannerContainer).addView(adView)
    }

    private fun bind() {
        // The request is sent before observing; if the view model still holds a list from an
        // earlier view, observe delivers that value at once.
        viewModel.getAudios.onNext(Unit)
        viewModel.audios.observe(viewLifecycleOwner, Observer {
            // A null list counts as empty, so the placeholder shows.
            showNoAudiosView(it?.isNullOrEmpty() ?: true)
            adapter.apply {
                // The date flag is re-read from authentication.sort on every emission, so a sort
                // change shows up with the reloaded list.
                mustShowDates = (authentication.sort == SortType.DATE)
                audios = it
            }
        })
        // LiveData replays its current value on observe, so an already set sort causes one extra
        // reload here.
        sortingLiveData?.observe(viewLifecycleOwner, Observer {
            viewModel.getAudios.onNext(Unit)
        })
    }

    private fun initRecycler() {
        adapter.listener = this
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    /**
     * The index is the adapter position; the player receives the same list through App.audios and
     * starts at POSITION.
     */
    override fun audioClicked(index: Int) {
        analyticsHelper.sendEvent(
            "files", "play",
            adapter.audios[index].extension, "extension",
            "files_file_menu", false, "audios",
            AnalyticsConstants.STORAGE_PLACE, adapter.audios[index].extension,
            AnalyticsConstants.FILE_FORMAT
        )
        App.audios = adapter.audios
        startActivity(
            Intent(activity, AudioPlayerActivity::class.java)
                .putExtra(POSITION, index)
        )
    }

    /**
     * The same "rename" tag is used for the manager lookup and for show.
     */
    override fun edit(item: FileManagerItem) {
        RenameDialogFragment.newInstance(item)
            .apply {
                listener = this@AudiosFragment
                show(
                    this@AudiosFragment.removeDialogIfExist("rename"),
                    "rename"
                )
            }
    }

    /**
     * Collisions are only checked against listed items: renaming /music/a.mp3 to b.mp3 targets
     * /music/b.mp3, and if that path is listed a snackbar appears and nothing changes.
     */
    override fun rename(newName: String, item: FileManagerItem) {
        if (adapter.audios.find { e ->
                e.path == File(File(item.path).parentFile, newName).path
            } != null) {
            Snackbar.make(
                requireView().findViewById<RecyclerView>(R.id.recycler),
                R.string.already_exists,
                Snackbar.LENGTH_LONG
            )
                .show()
        } else {
            val from = File(item.path)
            val oldPath = item.path
            // The position is captured before path and name are changed.
            val position = adapter.audios.indexOf(item)
            val to = File(from.parentFile, newName)
            // A refused rename leaves the item as it is.
            if (!from.renameTo(to)) return
            // The item is changed in place, so the adapter's list shows the new name without a
            // reload.
            item.path = to.path
            item.name = newName

            adapter.notifyItemChanged(position)

            // Both paths are scanned, so the media index picks up the new file and drops the old
            // one.
            viewModel.fileManagerHelper.scanMedia(item.path)
            viewModel.fileManagerHelper.scanMedia(oldPath)
        }
    }

    override fun delete(item: FileManagerItem) {
        // Only the positive button removes the file; cancel just closes the dialog.
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(R.string.delete_audio)
            .setMessage(R.string.delete_audio_confirmation)
            .setPositiveButton(R.string.delete) { d: DialogInterface, _: Int ->
                remove(item)
                d.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

        // The dialog creates its buttons when it is shown, so the red color is applied in the show
        // listener.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
        }

        dialog.show()
    }

    private fun remove(item: FileManagerItem) {
        val position = adapter.audios.indexOf(item)
        adapter.audios.remove(item)
        adapter.notifyItemRemoved(position)

        // The list is updated first, then the file is removed on disk and its path rescanned.
        viewModel.fileManagerHelper.remove(item.path)
        viewModel.fileManagerHelper.scanMedia(item.path)

        // This shows the placeholder once the last audio is deleted.
        showNoAudiosView(adapter.audios.isNullOrEmpty())
    }

    private fun showNoAudiosView(show: Boolean) {
        if (show) {
            requireView().findViewById<ImageView>(R.id.no_audio_image)
                .setImageResource(R.drawable.files_no_audio_with_padding)
            requireView().findViewById<LinearLayout>(R.id.noAudios).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.noAudios).visibility = View.GONE
        }
    }
}
