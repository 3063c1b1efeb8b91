/*
 * Shows the fragment_download_start layout as a dialog. Each of its two buttons dismisses the
 * dialog and reports the choice to a listener supplied through setDownloadDialogClickListene.
 */
package com.galvivik.pro.arch.newApp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.galvivik.pro.R

class DownloadStartDialogFragment: DialogFragment() {

    /**
     * While this is null, either button only dismisses the dialog.
     */
    private var downloadStartDialogClickListener: DownloadStartDialogClickListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_download_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This button dismisses before notifying, whereas the close button below notifies before
        // dismissing.
        requireView().findViewById<MaterialButton>(R.id.go_to_downloads).setOnClickListener {
            dismiss()
            downloadStartDialogClickListener?.goToDownloadsClick()
        }
        requireView().findViewById<MaterialButton>(R.id.close).setOnClickListener {
            downloadStartDialogClickListener?.stayOnPage()
            dismiss()
        }
    }

    /**
     * Always true, whatever value setCancelable was given.
     */
    override fun isCancelable(): Boolean {
        return true
    }

    /**
     * Replaces any earlier listener; taps made before this call go unreported.
     */
    fun setDownloadDialogClickListene(downloadStartDialogClickListener: DownloadStartDialogClickListener) {
        this.downloadStartDialogClickListener = downloadStartDialogClickListener
    }
}
