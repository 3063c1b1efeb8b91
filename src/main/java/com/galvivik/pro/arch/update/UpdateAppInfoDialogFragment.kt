/*
 * Shows an "update available" dialog and reports the user's choice to a listener. newInstance
 * stores the whatsNew text in the arguments bundle, and onCreate reads it back, so the text
 * survives fragment recreation. The Update button dismisses the dialog and then calls
 * listener.updateApp(). The close image only dismisses. The listener is a plain field set by the
 * host and is not kept in the arguments.
 */
package com.galvivik.pro.arch.update

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.fragment.app.DialogFragment

import com.galvivik.pro.R

import kotlin.jvm.JvmStatic

/**
 * The same key is used both to write the bundle in newInstance and to read it in onCreate.
 */
private const val whatsNewTag = "whatsNew"

class UpdateAppInfoDialogFragment : DialogFragment() {

    /**
     * Stays null when the fragment was created without arguments.
     */
    private var whatsNew: String? = null
    var listener: UpdateAppInfoDialogFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        whatsNew = arguments?.getString(whatsNewTag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_update_app_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.update).setOnClickListener {
            dismiss()
            // Runs after dismiss; if no listener was set, the click only closes the dialog.
            listener?.updateApp()
        }

        view.findViewById<ImageView>(R.id.close).setOnClickListener { dismiss() }
    }

    override fun onStart() {
        super.onStart()
        // resources needs an attached context, so window sizing is skipped without one.
        if (context != null) {
            val dialog = dialog
            if (dialog != null) {
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog.window?.setLayout(resources.getDimensionPixelOffset(R.dimen.payment_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    interface UpdateAppInfoDialogFragmentListener {
        fun updateApp()
    }

    companion object {
        @JvmStatic
        fun newInstance(whatsNew: String) = UpdateAppInfoDialogFragment().apply {
            arguments = Bundle().apply {
                putString(whatsNewTag, whatsNew)
            }
        }
    }
}
