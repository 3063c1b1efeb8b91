package com.galvivik.pro.arch.onboarding

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper

import org.koin.android.ext.android.inject

class PermissionDialogFragment : DialogFragment() {

    /**
     * Assigned by the host after newInstance, or taken from the host activity when the dialog is
     * restored. While it is null, allow only dismisses the dialog.
     */
    var listener: PermissionDialogFragmentListener? = null

    private val analyticsHelper: AnalyticsHelper by inject()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is PermissionDialogFragmentListener) listener = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.dialog_fragment_permission, container, false)
        rootView.findViewById<TextView>(R.id.allow).setOnClickListener {
            // Dismissed first, so the dialog is gone before the host runs the permission check
            // again.
            dismiss()
            listener?.showPermissionRequest()
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            // A transparent ColorDrawable, so the layout's own background shows. Width
            // comes from payment_dialog_width and height wraps the content.
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.window?.setLayout(resources.getDimensionPixelOffset(R.dimen.payment_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    interface PermissionDialogFragmentListener {
        fun showPermissionRequest()
    }

    companion object {
        @JvmStatic
        fun newInstance() = PermissionDialogFragment()
    }
}
