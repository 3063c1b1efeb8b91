/*
 * Dialog for choosing between a Google Pay row and a card row and entering an email before buying.
 * The two rows act as a radio pair: each tap sets isGooglePaySelected and swaps both radio images.
 * Buy checks the email with isValidEmail. On success it dismisses the dialog and calls
 * listener.buyClicked; otherwise it gives the field an error background. onStart sizes the window
 * the same way as the payment dialog.
 */
package com.galvivik.pro.arch.main.buyDialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.galvivik.pro.R
import com.galvivik.pro.extensions.getSpannedText
import com.galvivik.pro.extensions.isValidEmail
import com.galvivik.pro.helper.AnalyticsHelper
import org.koin.android.ext.android.inject

class SelectPaymentTypeDialogFragment : DialogFragment() {
    /**
     * Starts false, and only taps on the two option rows change it.
     */
    private var isGooglePaySelected = false

    var listener: SelectPaymentTypeDialogListener? = null

    private val analyticsHelper by inject<AnalyticsHelper>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_fragment_select_payment_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The hint comes from the email string passed through getSpannedText rather than being set
        // as plain text.
        requireView().findViewById<EditText>(R.id.email).hint = getString(R.string.email).getSpannedText()

        requireView().findViewById<LinearLayout>(R.id.googlePay).setOnClickListener {
            isGooglePaySelected = true

            // Both images are set on every tap, so exactly one radio looks checked whatever the
            // previous state was.
            requireView().findViewById<ImageView>(R.id.cardRadio).setImageResource(R.drawable.ic_radio_button_gray)
            requireView().findViewById<ImageView>(R.id.googlePayRadio).setImageResource(R.drawable.ic_radio_button_checked_white)
        }

        requireView().findViewById<LinearLayout>(R.id.card).setOnClickListener {
            isGooglePaySelected = false

            requireView().findViewById<ImageView>(R.id.cardRadio).setImageResource(R.drawable.ic_radio_button_checked_gray)
            requireView().findViewById<ImageView>(R.id.googlePayRadio).setImageResource(R.drawable.ic_radio_button_white)
        }

        requireView().findViewById<Button>(R.id.buy).setOnClickListener {
            // The field text is read fresh on each tap. If the check fails, the dialog stays open
            // and only the field background changes.
            if (requireView().findViewById<EditText>(R.id.email).text.toString().isValidEmail()) {
                // As in the pay dialog, the dialog is dismissed before the listener is told.
                dismiss()

                listener?.buyClicked()
            } else {
                requireView().findViewById<EditText>(R.id.email).setBackgroundResource(R.drawable.input_bg_email_error)
            }
        }

        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Transparent background, width from payment_dialog_width, and height that wraps the
            // content.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            window?.setLayout(
                resources.getDimensionPixelOffset(R.dimen.payment_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    interface SelectPaymentTypeDialogListener {
        fun buyClicked()
    }
}
