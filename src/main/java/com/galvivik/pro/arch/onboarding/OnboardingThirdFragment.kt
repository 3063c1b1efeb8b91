/*
 * Onboarding page inflated from fragment_onboarding_third that reports user actions to a
 * HowToFragmentsListener instead of navigating itself. The close row triggers close, and the next
 * image and new_next button both trigger next.
 */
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

class OnboardingThirdFragment : Fragment() {

    /**
     * Must be assigned by the host after newInstance. The click handlers use safe calls, so with
     * no listener each click does nothing.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding_third, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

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

    companion object {
        @JvmStatic
        fun newInstance() = OnboardingThirdFragment()
    }
}
