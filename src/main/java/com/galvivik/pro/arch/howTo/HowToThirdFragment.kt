/*
 * Shows one how-to page, forwards taps on its close and next buttons to a listener set by the
 * host, and sizes its header image so its height follows the screen width in the ratio of the two
 * size constants.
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

class HowToThirdFragment : Fragment() {

    /**
     * Stays null until the host assigns it, and while it is null taps on close and next do
     * nothing.
     */
    var listener: HowToFragmentsListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_how_to_third, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.close).setOnClickListener { listener?.close() }
        view.findViewById<ImageView>(R.id.next).setOnClickListener { listener?.next() }
        // Multiplies before dividing so integer math keeps precision: a width of 1080 gives 1080 *
        // 1644 / 1612 = 1101.
        view.findViewById<ImageView>(R.id.header).layoutParams.height =
            (getScreenWidth() * CONSTANT_IMAGE_HEIGHT / CONSTANT_IMAGE_WIDTH)
    }

    companion object {

        private const val CONSTANT_IMAGE_WIDTH = 1612
        private const val CONSTANT_IMAGE_HEIGHT = 1644

        @JvmStatic
        fun newInstance() = HowToThirdFragment()
    }
}
