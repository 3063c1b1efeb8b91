/*
 * Confirmation dialog that shows a price and reports a pay tap to a listener. newInstance stores
 * the price in the arguments bundle, onCreate reads it back into price, and onCreateView formats
 * it into the text, so the price is set only when the dialog is built through newInstance. onStart
 * then makes the window background transparent and fixes the window width.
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
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper
import org.koin.android.ext.android.inject

class PaymentDialogFragment : DialogFragment() {
    /**
     * Bundle key that newInstance and onCreate both use, so the price written on creation is the
     * one read back.
     */
    private val priceTag = "priceTag"

    private var price: Double? = null

    /**
     * The caller sets this after construction. It is not kept in arguments, so a recreated
     * fragment has no listener until the caller sets it again.
     */
    var listener: PaymentDialogFragmentListener? = null

    private val analyticsHelper by inject<AnalyticsHelper>()

    companion object {
        @JvmStatic
        fun newInstance(price: Double) =
            PaymentDialogFragment().apply {
                arguments = Bundle().apply {
                    putDouble(priceTag, price)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, price stays null.
        arguments?.let {
            price = it.getDouble(priceTag)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_payment, container, false)

        view.findViewById<Button>(R.id.update).setOnClickListener {
            // The dialog is dismissed before the callback, so the listener runs while the dialog
            // is already closing.
            dismiss()

            listener?.payClicked()
        }
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.paymentText).text = getString(R.string.double_with_usd, price)
        
        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Width comes from the payment_dialog_width dimension, while height wraps the content.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            window?.setLayout(
                resources.getDimensionPixelOffset(R.dimen.payment_dialog_width),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    interface PaymentDialogFragmentListener {
        fun payClicked()
    }
}
