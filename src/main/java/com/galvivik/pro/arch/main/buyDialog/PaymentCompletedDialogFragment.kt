/*
 * Shows a fixed confirmation dialog whose OK button and close icon both simply dismiss it, so
 * nothing is reported back to whoever showed it. The dialog's window is restyled in onStart: it
 * gets a transparent background and a fixed width.
 */
package com.galvivik.pro.arch.main.buyDialog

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

class PaymentCompletedDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_payment_completed, container, false)

        // Both views must exist in dialog_fragment_payment_completed, because findViewById returns
        // null otherwise and the listener call would then throw.
        view.findViewById<Button>(R.id.ok).setOnClickListener {
            dismiss()
        }
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Replacing the window background with a transparent drawable removes the default
            // dialog frame, so only the inflated layout is visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The width comes from payment_dialog_width and the height wraps the content. The
            // dialog and window are null-checked, so a fragment without a dialog skips this
            // styling.
            window?.setLayout(
                resources.getDimensionPixelOffset(R.dimen.payment_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
