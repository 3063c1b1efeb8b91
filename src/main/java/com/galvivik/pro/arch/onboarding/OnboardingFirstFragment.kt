package com.galvivik.pro.arch.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.galvivik.pro.R
import com.galvivik.pro.arch.howTo.HowToFragmentsListener

/**
 * One onboarding page whose buttons only forward to the host listener. It keeps no navigation
 * state itself.
 */
class OnboardingFirstFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): OnboardingFirstFragment {
            return OnboardingFirstFragment()
        }
    }

    /**
     * Set by the activity's adapter right after newInstance, or by the activity when the page is
     * restored. While it is null, every tap does nothing.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_first, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // Both next and new_next advance the pager. The layout has to provide the close, next and
        // new_next ids.
        requireView().findViewById<LinearLayout>(R.id.close).setOnClickListener {
            listener?.close()
        }
        requireView().findViewById<ImageView>(R.id.next).setOnClickListener {
            listener?.next()
        }
        requireView().findViewById<MaterialButton>(R.id.new_next).setOnClickListener {
            listener?.next()
        }
    }
}
