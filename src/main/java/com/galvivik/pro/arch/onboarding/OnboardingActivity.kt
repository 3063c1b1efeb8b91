/*
 * Hosts a swipeable sequence of intro pages in a ViewPager2, with four pages or, in the Fb flavor,
 * five, and keeps a dot indicator in step with the current page. Each page fragment calls back
 * into next() and close() through HowToFragmentsListener. Both first log an analytics event named
 * after the current page index, and close() then opens another activity. The boolean extra read in
 * onCreate picks both the event family and the destination: when it is true the events are tagged
 * "tutorial" and MainActivity opens, otherwise they are tagged "onboarding" and
 * OnboardingPermissionActivity opens. The page count comes from Flavors.isFb() in three places
 * that must agree: the adapter, the indicator and the last-page test in next().
 */
package com.galvivik.pro.arch.onboarding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType
import com.galvivik.pro.R
import com.galvivik.pro.arch.howTo.HowToFragmentsListener
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.Flavors
import org.koin.android.ext.android.inject

class OnboardingActivity : AppCompatActivity(), HowToFragmentsListener {

    /**
     * Null when the launching intent has no extras, false when the extras lack the key; only true
     * switches the screen to tutorial mode, which is why every check below rules out both null and
     * false.
     */
    private var dontOpenPermissions: Boolean? = null

    val authentication: Authentication by inject()
    val analyticsHelper: AnalyticsHelper by inject()

    /**
     * Key of the boolean extra read into dontOpenPermissions; a caller that wants tutorial mode
     * must put true under this key.
     */
    private val intentKey = "dontOpenPermissions"

    /**
     * Page counts per flavor; the last page index is count - 1, so 3 for the default flavor and 4
     * for Fb, and next() treats that index as the end.
     */
    private val instaAppOnBoardingCount = 4
    private val fbAppOnBoardingCount = 5
    private val oldAppOnBoardingCount = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        intent?.apply {
            // getBoolean falls back to false only when extras exist; with no extras the safe call
            // leaves the value null, which the checks below treat like false.
            dontOpenPermissions = extras?.getBoolean(intentKey, false)
        }

        // Runs on every creation of the activity, including recreation after a configuration
        // change.
        authentication.onboardingShown()

        findViewById<ViewPager2>(R.id.viewPager).adapter = Adapter()

        // Fires both for swipes and for the programmatic page change in next(), so the indicator
        // follows both.
        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                findViewById<PageIndicatorView>(R.id.pageIndicatorView).apply {
                    selection = position
                }
            }
        })

        findViewById<PageIndicatorView>(R.id.pageIndicatorView).apply {
            setAnimationType(AnimationType.FILL)
            // Must match Adapter.getItemCount, otherwise the number of dots and the number of
            // pages differ.
            count = if (Flavors.isFb()) fbAppOnBoardingCount else instaAppOnBoardingCount
        }
    }

    override fun close() {
        if (dontOpenPermissions != null && dontOpenPermissions != false) {
            // Events are chosen by page index, not by fragment type; an index with no branch here
            // sends nothing.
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
                3 -> analyticsHelper.sendEvent(
                    "tutorial",
                    "close",
                    "4_t_screen",
                    firebaseKey = "tutorial_4_screen_close"
                )
                4 -> analyticsHelper.sendEvent(
                    "tutorial",
                    "close",
                    "5_t_screen",
                    firebaseKey = "tutorial_5_screen_close"
                )
            }
        } else {
            // Example: in the default flavor, index 2 holds OnboardingFourthFragment, yet closing
            // there logs "3_o_screen".
            when (findViewById<ViewPager2>(R.id.viewPager).currentItem) {
                0 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "close",
                    "1_o_screen",
                    firebaseKey = "onboarding_1_screen_close"
                )
                1 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "close",
                    "2_o_screen",
                    firebaseKey = "onboarding_2_screen_close"
                )
                2 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "close",
                    "3_o_screen",
                    firebaseKey = "onboarding_3_screen_close"
                )
                3 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "close",
                    "4_o_screen",
                    firebaseKey = "onboarding_4_screen_close"
                )
                4 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "close",
                    "5_o_screen",
                    firebaseKey = "onboarding_5_screen_close"
                )
            }
        }

        // The destination follows the same flag as the events: true goes to MainActivity, null or
        // false to OnboardingPermissionActivity.
        if (dontOpenPermissions != null && dontOpenPermissions != false) {
            openActivity(MainActivity::class.java, true)
        } else {
            openActivity(OnboardingPermissionActivity::class.java, true)
        }
    }

    /**
     * Logs a next event for the current page, then either advances one page or, on the last page,
     * calls close(). Finishing the last page therefore sends a next event followed by a close
     * event for the same index.
     */
    override fun next() {
        if (dontOpenPermissions != null && dontOpenPermissions != false) {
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
                3 -> analyticsHelper.sendEvent(
                    "tutorial",
                    "next",
                    "4_t_screen",
                    firebaseKey = "tutorial_4_screen_next"
                )
                4 -> analyticsHelper.sendEvent(
                    "tutorial",
                    "next",
                    "5_t_screen",
                    firebaseKey = "tutorial_5_screen_next"
                )
            }
        } else {
            when (findViewById<ViewPager2>(R.id.viewPager).currentItem) {
                0 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "next",
                    "1_o_screen",
                    firebaseKey = "onboarding_1_screen_next"
                )
                1 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "next",
                    "2_o_screen",
                    firebaseKey = "onboarding_2_screen_next"
                )
                2 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "next",
                    "3_o_screen",
                    firebaseKey = "onboarding_3_screen_next"
                )
                3 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "next",
                    "4_o_screen",
                    firebaseKey = "onboarding_4_screen_next"
                )
                4 -> analyticsHelper.sendEvent(
                    "onboarding",
                    "next",
                    "5_o_screen",
                    firebaseKey = "onboarding_5_screen_next"
                )
            }
        }

        // Example: in the Fb flavor the count is 5, so on page 4 this is false and close() runs;
        // on page 3 it is true and the pager moves to 4.
        var hasNextPage = if (Flavors.isFb()) {
            findViewById<ViewPager2>(R.id.viewPager).currentItem != fbAppOnBoardingCount - 1
        } else {
            findViewById<ViewPager2>(R.id.viewPager).currentItem != instaAppOnBoardingCount - 1
        }

        if (hasNextPage) {
            findViewById<ViewPager2>(R.id.viewPager).apply {
                // Setting currentItem scrolls with animation and triggers onPageSelected, which
                // moves the indicator.
                currentItem = findViewById<ViewPager2>(R.id.viewPager).currentItem + 1
            }
        } else {
            close()
        }
    }

    /**
     * FragmentStateAdapter brings back existing page fragments after recreation without calling
     * createFragment, so their listener would otherwise stay null. A page class added to the
     * adapter must also be added here, or its buttons do nothing after a restore.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        when (fragment) {
            is OnboardingFirstFragment -> fragment.listener = this
            is OnboardingSecondFragment -> fragment.listener = this
            is OnboardingSecondFBFragment -> fragment.listener = this
            is OnboardingFourthFragment -> fragment.listener = this
            is OnboardingThirdFragment -> fragment.listener = this
        }
    }

    /**
     * Item count and page order both depend on Flavors.isFb().
     */
    inner class Adapter : FragmentStateAdapter(this@OnboardingActivity) {

        override fun getItemCount(): Int {
            return if (Flavors.isFb()) fbAppOnBoardingCount else instaAppOnBoardingCount
        }

        /**
         * Pages get this activity as listener here; pages restored after recreation get it in
         * onAttachFragment.
         */
        override fun createFragment(position: Int): Fragment {
            // Fb order is First, Second, SecondFB, Fourth, then Third at position 4; the default
            // order drops SecondFB, so Fourth sits at 2 and Third at 3.
            if (Flavors.isFb()) {
                return when (position) {
                    0 -> OnboardingFirstFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    1 -> OnboardingSecondFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    2 -> OnboardingSecondFBFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    3 -> OnboardingFourthFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    else -> OnboardingThirdFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                }
            } else {
                return when (position) {
                    0 -> OnboardingFirstFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    1 -> OnboardingSecondFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    2 -> OnboardingFourthFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                    else -> OnboardingThirdFragment.newInstance().also {
                        it.listener = this@OnboardingActivity
                    }
                }
            }

        }
    }
}
