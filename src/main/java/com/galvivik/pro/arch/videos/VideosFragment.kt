/*
 * Shows the loaded video items in a two-column grid and lets the user play, rename or delete each
 * one. bind() asks the view model for videos and rebuilds the adapter list on every emission,
 * adding null padding slots when the sort is by date; each emission of sortingLiveData asks for
 * the videos again. The adapter and the rename dialog call back into this fragment. Renaming and
 * deleting change the file on disk, pass the paths to scanMedia and update or delete the
 * notification record stored for that path. The shared App.notifications list decides which alarm
 * is moved or cancelled.
 */
package com.galvivik.pro.arch.videos

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.players.POSITION
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.arch.videos.adapter.VideosAdapter
import com.galvivik.pro.arch.videos.rename.RenameDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.removeDialogIfExist
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.DbNotificationsHelperImpl
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.AnalyticsConstants
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.NotificationConstants
import com.galvivik.pro.model.NotificationModel
import com.galvivik.pro.model.SortType
import kotlinx.android.synthetic.main.fragment_videos.*
import kotlinx.android.synthetic.main.fragment_videos.view.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class VideosFragment : Fragment(), VideosAdapter.VideosAdapterListener,
    RenameDialogFragment.RenameDialogFragmentListener {

    /**
     * Koin passes the fragment's context as the adapter's parameter. Because inject is lazy, the
     * context is read on first use, which happens in bind() after the view exists.
     */
    private val adapter: VideosAdapter by inject { parametersOf(context) }
    private val viewModel: VideosViewModel by inject()
    private val authentication: Authentication by inject()
    private val analyticsHelper: AnalyticsHelper by inject()
    private val notificationsHelper: NotificationHelper by inject()
    private val notificationsDbHelper: DbNotificationsHelper by inject()

    /**
     * Set from outside. It is only observed in bind(), so it must be assigned before the view is
     * created, or sort changes are not seen.
     */
    var sortingLiveData: MutableLiveData<SortType>? = null

    /**
     * Used only by the download button, which asks it to show the search page.
     */
    var listener: FileManagerFragmentListener? = null

    companion object {
        @JvmStatic
        fun newInstance(): VideosFragment {
            return VideosFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bind()
        // The tooltip is shown only when tooltips are enabled, the files tooltip was already seen
        // and the open-video tooltip was not.
        val mustShowTooltip =
            App.showTooltips && authentication.isFilesTooltipShown && !authentication.isOpenVideoTooltipShown
        if (mustShowTooltip) {
            requireView().videosTooltip.visibility = View.VISIBLE
            requireView().videosTooltip.animation = AnimationUtils.loadAnimation(
                context,
                R.anim.floating_animation_vertical
            )
        }


        // Any change of scroll state hides the tooltip, including the start of a drag.
        requireView().recycler.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                closeTooltip()
            }
        })

        // The same flag goes to the adapter, so the first cell can draw its tooltip state.
        initRecycler(mustShowTooltip)

        requireView().download.setOnClickListener {
            listener?.showSearchPage()
        }

        // The adapter flag is cleared and item 0 is redrawn, so the cell and the floating tooltip
        // are hidden together.
        requireView().closeTooltip.setOnClickListener {
            adapter.mustShowTooltip = false
            adapter.notifyItemChanged(0)
            closeTooltip()
        }

        addBanner(view)
    }

    /**
     * Builds a new banner each time the view is created and adds it to bannerContainer. That id
     * comes from a different R class than the rest of the layout.
     */
    private fun addBanner(view: View) {
        val adView = AdView(requireContext())
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.admob_banner_storage_video)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        view.findViewById<FrameLayout>(com.galvivik.pro.vd4fb.R.id.bannerContainer).addView(adView)
    }

    private fun bind() {
        // The request is sent before observing. The result arrives through viewModel.videos, and
        // LiveData hands its current value to the new observer.
        viewModel.getVideos.onNext(Unit)
        viewModel.videos.observe(viewLifecycleOwner, Observer {
            showNoVideosView(it.isNullOrEmpty())

            val videos = ArrayList<FileManagerItem?>()
            if (authentication.sort == SortType.DATE) {
                // map is used only for its side effect: each item gets its modified time formatted
                // as day, short month and year in the device locale.
                it.map { item ->
                    val formatter: DateFormat = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault())
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = item.modifiedDate
                    item.dateModified = formatter.format(calendar.time)
                }
                // An empty slot keeps each new date group starting in the left column
                for (i in it.indices) {
                    videos.add(it[i])
                    // Worked example: three videos on one day and one on the next. After the
                    // third, the list size is 3, which is odd, so a null is added and the fourth
                    // video lands at index 4, in the left column. With two videos on the first day
                    // the size is 2 and nothing is added. The last item is never followed by
                    // padding.
                    if (i != it.size - 1) {
                        if (it[i].dateModified != it[i + 1].dateModified) {
                            if (videos.size % 2 != 0) videos.add(element = null)
                        }
                    }
                }
            } else {
                videos.addAll(it)
            }

            adapter.videos = videos
            // The date headers are turned on only for the date sort, matching the padding built
            // above.
            adapter.mustShowDates = authentication.sort == SortType.DATE
        })
        // The emitted sort value is ignored. The next emission of videos reads authentication.sort
        // again.
        sortingLiveData?.observe(viewLifecycleOwner, Observer {
            viewModel.getVideos.onNext(Unit)
        })
    }

    private fun initRecycler(mustShowTooltip: Boolean) {
        adapter.listener = this
        adapter.mustShowTooltip = mustShowTooltip
        requireView().recycler.adapter = adapter
        // Two columns, which is what the odd-size padding in bind() assumes.
        requireView().recycler.layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
    }

    override fun videoClicked(item: FileManagerItem) {
        analyticsHelper.sendEvent(
            "files",
            "play",
            item.extension,
            "extension",
            "files_file_menu",
            false,
            "videos",
            AnalyticsConstants.STORAGE_PLACE,
            item.extension,
            AnalyticsConstants.FILE_FORMAT
        )

        // Null padding slots are dropped, so the index sent to the player counts only real videos.
        // Adapter positions can be larger when padding exists.
        val videos = ArrayList<FileManagerItem>()
        adapter.videos.forEach {
            if (it != null) videos.add(it)
        }
        App.videos = videos

        startActivity(Intent(activity, VideoPlayerActivity::class.java)
            .putExtra(POSITION, videos.indexOf(item)))

        // Opening the file also clears any notification scheduled for its path.
        removeNotification(item.path)
    }


    override fun edit(item: FileManagerItem) {
        val dialog = RenameDialogFragment.newInstance(item)
        dialog.listener = this

        dialog.show(removeDialogIfExist("rename"), "rename")
    }

    override fun rename(newName: String, item: FileManagerItem) {
        // Duplicates are checked only against the loaded list, by building the target path in the
        // same parent folder.
        val existing = adapter.videos.firstOrNull {
            it?.path == File(File(item.path).parentFile, newName).path
        }
        if (existing != null) {
            Snackbar.make(requireView().recycler, R.string.already_exists, Snackbar.LENGTH_SHORT)
                .show()
        } else {
            val oldFile = File(item.path)
            val oldPath = item.path
            // Taken before the item's path and name are changed.
            val position = adapter.videos.indexOf(item)
            val newFile = File(oldFile.parentFile, newName)
            // A refused rename leaves the item and its notification records as they are.
            if (!oldFile.renameTo(newFile)) return
            item.path = newFile.path
            item.name = newName

            adapter.notifyItemChanged(position)

            // Looked up by the old path, because the stored record still points there.
            notificationsDbHelper.getNotification(
                oldPath,
                object : DbNotificationsHelperImpl.NotificationsHelperListener {
                    override fun onItemDetected(model: NotificationModel?) {
                        if (model != null) {
                            if (!App.notifications.isNullOrEmpty()) {
                                // Only the first pending notification has a live alarm. It is
                                // cancelled and set again under the same id with the new name and
                                // path.
                                if (model == App.notifications!![0]) {
                                    notificationsHelper.removeAlarm(model.id)
                                    notificationsHelper.setFileAlarm(
                                        newFile.name,
                                        newFile.path,
                                        model.id,
                                        NotificationConstants.STATE_TO_OPEN
                                    )
                                }
                            }

                            // The record keeps its id and only its file name and path change.
                            notificationsDbHelper.updateNotification(model.apply {
                                fileName = newFile.name
                                filePath = newFile.path
                            })
                        }
                    }

                    override fun onItemsDetected(items: List<NotificationModel>) {

                    }
                }
            )

            // Both the new path and the old path are passed to scanMedia.
            viewModel.fileManagerHelper.scanMedia(item.path)
            viewModel.fileManagerHelper.scanMedia(oldPath)
        }
    }

    override fun delete(item: FileManagerItem) {
        // Nothing is removed unless the positive button is pressed. Cancel just closes the dialog.
        val dialog = MaterialAlertDialogBuilder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(R.string.delete_video)
            .setMessage(R.string.delete_video_confirmation)
            .setPositiveButton(R.string.delete) { dialog, _ ->
                remove(item)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

        // Buttons exist only once the dialog is shown, so the red text color is applied in the
        // show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
        }

        dialog.show()
    }

    override fun closeTooltip() {
        // The animation is cleared before hiding, so the floating animation stops.
        videosTooltip.animation = null
        videosTooltip.visibility = View.GONE
    }

    /***********************************
     **********   PRIVATE   ************
     ***********************************/

    private fun remove(item: FileManagerItem) {
        // indexOf and remove act on the first equal element. The position is read before removal
        // so notifyItemRemoved targets the right cell.
        val position = adapter.videos.indexOf(item)
        adapter.videos.remove(item)
        adapter.notifyItemRemoved(position)
        // The videos observer rebuilds the date padding around the remaining videos.
        viewModel.videos.value = ArrayList(adapter.videos.filterNotNull())

        // The file is removed through the helper, and the path is then passed to scanMedia.
        viewModel.fileManagerHelper.remove(item.path)

        viewModel.fileManagerHelper.scanMedia(item.path)

        removeNotification(item.path)
        showNoVideosView(adapter.videos == null || adapter.videos.isEmpty())
    }

    /**
     * Deletes the notification record for a path. If that record is the first in
     * App.notifications, its alarm is cancelled and the second entry, if any, gets the alarm. With
     * [X, Y], deleting X cancels X's alarm and schedules Y. With [X] alone, only X's alarm is
     * cancelled. The record is deleted in every case where one is found.
     */
    private fun removeNotification(path: String) {
        notificationsDbHelper.getNotification(
            path,
            object : DbNotificationsHelperImpl.NotificationsHelperListener {
                override fun onItemDetected(item: NotificationModel?) {
                    if (item != null) {
                        if (!App.notifications.isNullOrEmpty()) {
                            if (item == App.notifications!![0]) {
                                notificationsHelper.removeAlarm(item.id)

                                if (App.notifications!!.size != 1) {
                                    notificationsHelper.setFileAlarm(
                                        App.notifications!![1].fileName,
                                        App.notifications!![1].filePath,
                                        App.notifications!![1].id,
                                        NotificationConstants.STATE_TO_OPEN
                                    )
                                }
                            }
                        }
                        notificationsDbHelper.deleteNotification(item.id)
                    }
                }

                override fun onItemsDetected(items: List<NotificationModel>) {

                }
            }
        )
    }

    /**
     * The placeholder image is set each time the empty view is shown.
     */
    private fun showNoVideosView(show: Boolean) {
        if (show) {
            requireView().no_video_image.setImageResource(R.drawable.files_no_video_with_padding)
            requireView().noVideos.visibility = View.VISIBLE
        } else {
            requireView().noVideos.visibility = View.GONE
        }
    }

}
