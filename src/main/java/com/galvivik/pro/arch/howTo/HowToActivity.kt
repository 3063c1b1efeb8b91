/*
 * Three-page tutorial in a ViewPager2, with a page indicator that follows the selected page. Each
 * page fragment calls back through HowToFragmentsListener. Next logs an event for the current page
 * and then moves forward, or closes on the last page. Close leaves the screen and logs a close
 * event for the page. The listener is set both when the adapter creates a page and when a restored
 * page is attached.
 */
package com.galvivik.pro.arch.howTo

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.rd.PageIndicatorView
import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper
import org.koin.android.ext.android.inject

class HowToActivity : AppCompatActivity(), HowToFragmentsListener {


    private val analyticsHelper by inject<AnalyticsHelper>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to)

        findViewById<ViewPager2>(R.id.viewPager).adapter = Adapter()

        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Keeps the dot indicator in step with swipes as well as with the page changes
                // made by next().
                findViewById<PageIndicatorView>(R.id.pageIndicatorView).selection = position
            }
        })
    }

    /**
     * Positions 0 and 1 give the first and second pages, and any other position gives the third;
     * with getItemCount at 3, that position is only 2.
     */
    inner class Adapter : FragmentStateAdapter(this@HowToActivity) {
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> HowToFirstFragment.newInstance().apply { listener = this@HowToActivity }
                1 -> HowToSecondFragment.newInstance().apply { listener = this@HowToActivity }
                else -> HowToThirdFragment.newInstance().apply { listener = this@HowToActivity }
            }
        }

        /**
         * Must match the page cases in next() and close(), which treat index 2 as the last page.
         */
        override fun getItemCount(): Int = 3

    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Pages restored after recreation do not come from createFragment, so they get the
        // listener here.
        when (fragment) {
            is HowToFirstFragment -> fragment.listener = this
            is HowToSecondFragment -> fragment.listener = this
            is HowToThirdFragment -> fragment.listener = this
        }
    }

    /**
     * Leaves the screen first, then logs based on the index the pager still reports; an index
     * outside 0 to 2 logs nothing.
     */
    override fun close() {
        onBackPressed()
        when (findViewById<ViewPager2>(R.id.viewPager).currentItem) {
            0 -> analyticsHelper.sendEvent(
                "tutorial",
                "close",
                "1_t_screen",
                firebaseKey = "tutorial_1_screen_close"
            )
            1 -> analyticsHelper.sendEvent(
                "tutorial",
                "close",
                "2_t_screen",
                firebaseKey = "tutorial_2_screen_close"
            )
            2 -> analyticsHelper.sendEvent(
                "tutorial",
                "close",
                "3_t_screen",
                firebaseKey = "tutorial_3_screen_close"
            )
        }
    }

    override fun next() {
        when (findViewById<ViewPager2>(R.id.viewPager).currentItem) {
            0 -> analyticsHelper.sendEvent(
                "tutorial",
                "next",
                "1_t_screen",
                firebaseKey = "tutorial_1_screen_next"
            )
            1 -> analyticsHelper.sendEvent(
                "tutorial",
                "next",
                "2_t_screen",
                firebaseKey = "tutorial_2_screen_next"
            )
            2 -> analyticsHelper.sendEvent(
                "tutorial",
                "next",
                "3_t_screen",
                firebaseKey = "tutorial_3_screen_next"
            )
        }
        // On the last page a tap closes the tutorial instead, so two events are sent: finishing
        // page 2 sends tutorial_3_screen_next and then tutorial_3_screen_close from close().
        if (findViewById<ViewPager2>(R.id.viewPager).currentItem != 2)
            findViewById<ViewPager2>(R.id.viewPager).currentItem++
        else
            close()
    }
}
