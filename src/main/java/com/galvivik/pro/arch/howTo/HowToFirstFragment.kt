/*
 * First tutorial page: it inflates its layout and forwards close and next taps to the listener the
 * host activity sets. It also sizes the header image from the screen width.
 */
package com.galvivik.pro.arch.howTo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.galvivik.pro.R
import com.galvivik.pro.extensions.getScreenWidth
import kotlin.jvm.JvmStatic

class HowToFirstFragment : Fragment() {

    /**
     * HowToActivity sets this when it creates or attaches the page; while it is null, taps on
     * close and next do nothing.
     */
    var listener : HowToFragmentsListener? = null

    companion object {
        @JvmStatic
        fun newInstance() = HowToFirstFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_how_to_first, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            listener?.close()
        }
        requireView().findViewById<ImageView>(R.id.next).setOnClickListener {
            listener?.next()
        }
        // Keep the header image's aspect ratio at full screen width
        with(requireView().findViewById<ImageView>(R.id.header)) {
            // Integer math truncates the result: a screen 1080 px wide gives 1080 * 1644 / 1612 =
            // 1101 px tall.
            layoutParams.height = getScreenWidth() * 1644 / 1612
        }
    }
}
