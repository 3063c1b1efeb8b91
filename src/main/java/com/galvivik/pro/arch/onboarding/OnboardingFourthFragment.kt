/*
 * Shows one intro page and forwards its buttons to the host through HowToFragmentsListener: the
 * close area calls close(), and both the next arrow and the new_next button call next(). What
 * those calls do is decided by the host activity, based on the page index this fragment occupies.
 * The listener has to be assigned from outside before any tap has an effect.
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

class OnboardingFourthFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance(): OnboardingFourthFragment {
            return OnboardingFourthFragment()
        }
    }

    /**
     * Assigned by the adapter after newInstance, or by the activity when the page is restored. If
     * it is null, taps are ignored.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_fourth, container, false)
    }

    /**
     * The click handlers read the listener field at tap time, so a listener assigned after the
     * view exists still takes effect.
     */
    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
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
