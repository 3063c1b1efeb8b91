/*
 * Shows a payment-failed dialog with a retry. The host registers a listener through setListener.
 * Tapping Retry dismisses the dialog and then calls that listener's retry, while the close icon
 * only dismisses. In onStart the window gets a transparent background and the width from
 * payment_dialog_width.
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

class PaymentFailedDialogFragment : DialogFragment() {

    /**
     * This lives only in a field, not in the fragment arguments or saved state. A fragment that
     * the system recreates therefore has no listener, and Retry then just dismisses.
     */
    private var listener: PaymentFailedDialogFragmentListener? = null

    fun setListener(listener: PaymentFailedDialogFragmentListener) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_payment_failed, container, false)

        view.findViewById<Button>(R.id.retry).setOnClickListener {
            // The dismissal is requested before the listener runs, so anything retry opens, such
            // as another dialog, appears after this one has been told to close.
            dismiss()

            // The safe call means a missing listener turns Retry into a plain close.
            listener?.retry()
        }
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            window?.setLayout(
                resources.getDimensionPixelOffset(R.dimen.payment_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    interface PaymentFailedDialogFragmentListener {
        fun retry()
    }
}
