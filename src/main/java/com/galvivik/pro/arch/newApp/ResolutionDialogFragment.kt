/*
 * Dialog that shows the given resolutions plus a trailing watch row in a ResolutionAdapter list,
 * with a close icon that dismisses it. The click listener is stored by setResolutionClickListener
 * and passed to the adapter when the view is created. onResume widens the dialog window to the
 * full width.
 */
package com.galvivik.pro.arch.newApp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivik.pro.R
import com.galvivik.pro.model.DownloadObject

/**
 * The empty default gives the no-argument constructor the framework uses to restore the dialog
 * (rotation, process restore); MainActivity then replaces the browser fragment and the dialog
 * with it.
 */
class ResolutionDialogFragment(private val resolutions: List<DownloadObject> = emptyList()) : DialogFragment() {

    private var adapter: ResolutionAdapter? = null
    /**
     * Must be set before onViewCreated runs, because the adapter takes this value when it is
     * created and a later set does not reach it.
     */
    private var onResolutionClick: ResolutionDialogClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_resolution, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Copies to a nullable list and appends null, so the adapter's last position is the watch
        // row. With no resolutions, the watch row is the only row.
        val list = resolutions.toMutableList<DownloadObject?>()
        list.add(null)
        adapter = ResolutionAdapter(list, onResolutionClick)
        requireView().findViewById<RecyclerView>(R.id.recycleView)?.let { rv ->
            rv.adapter = adapter
            rv.layoutManager = LinearLayoutManager(requireContext())
        }

        requireView().findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    fun setResolutionClickListener(onResolutionClick: ResolutionDialogClickListener) {
        this.onResolutionClick = onResolutionClick
    }

    override fun onResume() {
        super.onResume()
        // Get existing layout params for the window
        val params: WindowManager.LayoutParams? = dialog?.getWindow()?.getAttributes()
        // Assign window properties to fill the parent
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Height follows the content, so a short list gives a short dialog.
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog?.getWindow()?.setAttributes(params)
    }

    override fun isCancelable(): Boolean {
        return true
    }
}
