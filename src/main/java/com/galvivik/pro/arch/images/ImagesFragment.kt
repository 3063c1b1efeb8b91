/*
 * Shows the device's images in a three-column grid, lets the user open one in a full-screen viewer
 * or select several and delete them, and shows a banner ad under the grid. The injected
 * ImagesViewModel reloads the list in the background each time getImages receives a signal, which
 * happens on every resume and on every change of the sorting LiveData. The result arrives through
 * the images LiveData and replaces the adapter's list. Selection and edit mode are held by
 * ImagesAdapter, which calls back into this fragment through ImagesAdapterListener.
 */
package com.galvivik.pro.arch.images

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.image.ImagesActivity
import com.galvivik.pro.arch.images.adapter.ImagesAdapter
import com.galvivik.pro.extensions.getScreenWidth
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.SortType
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class ImagesFragment : Fragment(), ImagesAdapter.ImagesAdapterListener {

    private val adapter: ImagesAdapter by inject { parametersOf(context) }
    private val viewModel: ImagesViewModel by inject()
    private val analyticsHelper: AnalyticsHelper by inject()

    /**
     * Optional callback for edit-mode changes; while it is null those changes are dropped.
     */
    var listener: FileManagerFragmentListener? = null
    /**
     * It is observed only in bind, so it must be assigned before onViewCreated runs for sort
     * changes to cause reloads.
     */
    var sortingLiveData: MutableLiveData<SortType>? = null

    companion object {
        @JvmStatic
        fun newInstance(): ImagesFragment {
            return ImagesFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_images, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initRecycler attaches the adapter and its listener first, so the adapter exists before
        // bind can deliver a list into it.
        initRecycler()
        bind()
        addBanner(view)
    }

    private fun addBanner(fragmentView: View) {
        val adView = AdView(requireContext()).apply {
            adSize = AdSize.BANNER
            adUnitId = getString(R.string.admob_banner_storage_images)
        }
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        fragmentView.findViewById<FrameLayout>(com.galvivik.pro.vd4fb.R.id.bannerContainer).addView(adView)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so files changed while the fragment was hidden, such as after
        // returning from ImagesActivity, show up.
        viewModel.getImages.onNext(Unit)
    }

    private fun bind() {
        // Each emission replaces the adapter's whole list; a null or empty list shows the noImages
        // placeholder, and any other list hides it.
        viewModel.images.observe(viewLifecycleOwner, {
            adapter.images = it
            if (adapter.images.isNullOrEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.noImages).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.noImages).visibility = View.GONE
            }
        })
        // Every sort change, whatever its value, only triggers a reload; the value itself is not
        // read here.
        sortingLiveData?.observe(viewLifecycleOwner, {
            viewModel.getImages.onNext(Unit)
        })
    }

    private fun initRecycler() {
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter.listener = this

        // Three columns; each item has a margin on both sides
        val padding = resources.getDimensionPixelOffset(R.dimen.images_margin)
        // With a 1080 px screen and a 12 px margin: 1080 − 12·8 = 984, so each cell is 984 / 3 =
        // 328 px; integer division drops any remainder.
        val size = (getScreenWidth() - padding * 4 * 2) / 3
        adapter.itemSize = size

        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager =
                GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
    }

    override fun showEditMode() {
        listener?.showEditMode()
    }

    fun removeClicked() {
        // The title and message use the plural strings only when more than one position is
        // selected.
        MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(
                        if (adapter.selectedPositions.size > 1) {
                            R.string.delete_photos
                        } else {
                            R.string.delete_photo
                        }
                )
                .setMessage(
                        if (adapter.selectedPositions.size > 1) {
                            R.string.delete_photos_confirmation
                        } else {
                            R.string.delete_photo_confirmation
                        }
                )
                .setPositiveButton(R.string.delete) { dialog, _ ->
                    val itemsToRemove = mutableListOf<FileManagerItem>()

                    // Every selected item is passed to remove while the positions still index the
                    // unchanged list. The items are taken out of the list only afterwards, by
                    // object, because removing by index inside this loop would shift the later
                    // positions.
                    adapter.selectedPositions.forEach { position ->
                        itemsToRemove.add(adapter.images[position])
                        remove(adapter.images[position])
                    }

                    itemsToRemove.forEach {
                        adapter.images.remove(it)
                    }

                    // A full refresh is used because several scattered positions may be gone at
                    // once.
                    adapter.notifyDataSetChanged()

                    // Edit mode is ended both in the host, through listener, and in the adapter.
                    listener?.showEditMode(false)
                    adapter.isEditMode = false
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.cancel, null)
                .create().also { dialog ->
                    dialog.setOnShowListener {
                        // The button exists only once the dialog is shown, so its color is set in
                        // the show listener.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.red)
                        )
                    }
                }.show()
    }

    fun backClicked() {
        adapter.isEditMode = false
    }

    override fun open(position: Int) {
        analyticsHelper.sendEvent(
                "storage",
                "open_file",
                adapter.images[position].extension,
                "extension"
        )
        App.images = adapter.images
        // The viewer gets the list through the shared App.images field and gets only the tapped
        // index through the "position" extra.
        startActivity(Intent(activity, ImagesActivity::class.java).putExtra("position", position))
    }

    /**
     * Passes the item's path first to the helper's remove and then to scanMedia.
     */
    private fun remove(item: FileManagerItem) {
        viewModel.fileManagerHelper.remove(item.path)
        viewModel.fileManagerHelper.scanMedia(item.path)
    }
}
