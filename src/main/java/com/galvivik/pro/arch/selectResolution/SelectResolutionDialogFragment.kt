/*
 * Shows a full-screen dialog where the user picks one video from the shared
 * DownloadObjectContainer list, in a three-column grid under a preview image. When the view is
 * created, it keeps only videos with audio or with a second file URL and sorts them by file size.
 * It prefers entries with a non-blank sub name, writes the result back into the container and
 * hands the container to the adapter. The adapter calls back into this fragment, which logs an
 * analytics event and forwards the choice or a payment request to the listener set by the host.
 */
package com.galvivik.pro.arch.selectResolution

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.RequestManager
import com.galvivik.pro.R
import com.galvivik.pro.arch.selectResolution.adapter.ResolutionAdapter
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.DownloadObjectContainer
import com.galvivik.pro.ui.GridSpacingItemDecoration

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class SelectResolutionDialogFragment : DialogFragment(), ResolutionAdapter.ResolutionAdapterListener {
    /**
     * Injected lazily, so requireContext() runs only on first access in initView, when the
     * fragment is already attached.
     */
    private val adapter: ResolutionAdapter by inject { parametersOf(requireContext()) }
    private val spacingDecoration: GridSpacingItemDecoration by inject { parametersOf(requireContext()) }
    private val glide: RequestManager by inject()
    private val analyticsHelper: AnalyticsHelper by inject()

    /***************************/
    /*    CALLBACK SETTINGS    */
    /**
     *  Callback will be called when resolution will be selected
     */
    var listener: SelectResolutionListener? = null

    /**
     * Implemented by the host: resolutionSelected receives the chosen object, while
     * showPaymentDialog is forwarded without it.
     */
    interface SelectResolutionListener {
        fun resolutionSelected(obj: DownloadObject?)
        fun showPaymentDialog()
    }
    /*    CALLBACK SETTINGS    */
    /***************************/

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view: View = inflater.inflate(R.layout.dialog_fragment_select_resolution, container, false)
        initView(view)
        return view
    }

    private fun initView(view: View) {
        DownloadObjectContainer.list?.let {
            // The preview uses the first video's image, read before the filtering and sorting
            // below replace the container's list.
            if (it.videos.isNullOrEmpty().not())
                glide.load(DownloadObjectContainer.list?.videos?.get(0)?.image).centerInside()
                    .into(view.findViewById<ImageView>(R.id.image))
        }
        view.findViewById<RecyclerView>(R.id.recycler).addItemDecoration(spacingDecoration)
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(
            requireContext(),
            3
        )
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // setting adapter update listener
        adapter.listener = this
        // Adding objects to adapter
        val items: List<DownloadObject>? = DownloadObjectContainer.list?.videos?.filter {
            // Showing only videos with audio
            if (it.isNoAudio == false)
                // isNoAudio is nullable, and a null value matches neither branch, so such entries
                // are dropped.
                return@filter true
            else if (it.isNoAudio == true && it.secondFileUrl != null)
                return@filter true

            return@filter false
        }?.sortedBy { it.fileSize }
        // Removing videos without resolution names
        val namedItems = items?.filter { it.subName.isNullOrBlank().not() }
        // If there is no items then showing all items that we have
        DownloadObjectContainer.list?.videos = if ((namedItems?.size ?: 0) > 0)
            // Writes back into the shared container, so later readers see the trimmed list. For
            // example, with filtered items A (blank name) and B (named), only B is kept. If none
            // is named, every filtered item stays.
            namedItems ?: listOf()
        else
            items ?: listOf()

        // The adapter gets the whole container object, not only the filtered video list.
        adapter.items = DownloadObjectContainer.list
    }

    override fun onStart() {
        super.onStart()

        dialog?.let {
            // Done in onStart because the dialog's window exists by then. This makes it fill the
            // screen with a transparent background.
            it.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                it.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                it.window?.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            }
        }
    }

    /***************************/
    /*    ADAPTER CALLBACKS    */
    override fun resolutionSelected(obj: DownloadObject) {
        analyticsHelper.sendEvent(
            "vidacha",
            "download_click",
            obj.subNameFormatted,
        )
        // Dismisses before notifying. The listener field is still read after dismissal.
        dismiss()
        listener?.resolutionSelected(obj)
    }

    override fun showPaymentDialog(obj: DownloadObject) {
        analyticsHelper.sendEvent(
            "vidacha",
            "download_click",
            obj.subNameFormatted,
        )
        // Unlike a selection, this path leaves the dialog open.
        listener?.showPaymentDialog()
    }
    /*    ADAPTER CALLBACKS    */
    /***************************/
}
