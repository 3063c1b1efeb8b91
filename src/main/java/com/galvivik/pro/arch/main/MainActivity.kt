/*
 * Hosts the main screen, where a bottom navigation bar swaps fragments into R.id.content and
 * `currentFragment` records which one is showing, so back presses, permission results and shared
 * links can be routed to it. onCreate trims stored logs at most once a day and handles the launch
 * intent. It then opens the browser fragment, prepares a hidden downloads badge and starts
 * youtube-dl setup in the background. Fragments call back through the listener interfaces to
 * switch tabs, show the badge, the files tooltip or the edit menu, and to ask for permission. In
 * onCreate, checkIntent runs before any browser fragment exists, so shared text is delivered
 * through its delayed retry.
 */
package com.galvivik.pro.arch.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.base.BaseActivity
import com.galvivik.pro.arch.browser.BrowserFragment
import com.galvivik.pro.arch.downloads.DownloadsFragment
import com.galvivik.pro.arch.fileManager.FileManagerFragment
import com.galvivik.pro.arch.fileManager.FileManagerFragmentListener
import com.galvivik.pro.arch.images.ImagesFragment
import com.galvivik.pro.arch.newApp.BrowserFragmentListener
import com.galvivik.pro.arch.newApp.NewBrowserFragment
import com.galvivik.pro.arch.onboarding.PermissionDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.enums.BrowserCurrentState
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbLogHelper
import com.galvivik.pro.model.NotificationConstants
import com.galvivik.youtubedl_android.YoutubeDL
import com.galvivik.youtubedl_android.YoutubeDLException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject
import java.util.Calendar

class MainActivity : BaseActivity(), FileManagerFragmentListener, BrowserFragmentListener,
        PermissionDialogFragment.PermissionDialogFragmentListener {

    private val analyticsHelper: AnalyticsHelper by inject()
    private val authentication: Authentication by inject()
    private val logHelper: DbLogHelper by inject()

    /**
     * Placeholder that is never added to a container, so every `is` check on it fails until the
     * first replace.
     */
    private var currentFragment: Fragment = Fragment()
    private var badge: BadgeDrawable? = null
    /**
     * Set on the first denial and never reset, so the permission dialog shows at most once per
     * activity instance.
     */
    private var permissionShown = false
    /**
     * Holds the youtube-dl update subscription until onDestroy disposes it.
     */
    private val disposables = CompositeDisposable()
    private val BROWSER_STATE_KEY = "browser_state"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Clear stored logs at most once every 24 hours
        val lastCheck = authentication.lastCheck
        // -1 means no check has been stored yet: only the time is recorded and nothing is trimmed.
        if (lastCheck == -1L) {
            authentication.lastCheck = Calendar.getInstance().timeInMillis
        } else {
            val diff = Calendar.getInstance().timeInMillis - lastCheck
            // Integer division truncates, e.g. 90,000,000 ms / 3,600,000 = 25 hours, so logs are
            // trimmed, while 86,399,999 ms gives 23 and nothing happens; a negative diff from a
            // clock set back never trims.
            val hours_diff = diff / (60 * 60 * 1000)
            if (hours_diff >= 24) {
                authentication.lastCheck = Calendar.getInstance().timeInMillis
                logHelper.trimLogs()
            }
        }

        checkIntent(intent)

        navigation.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        openNewBrowserFragment(BrowserCurrentState.WEB)
        // The listener is attached only further down, so this selection opens nothing; the browser
        // fragment opened on the line above stays.
        navigation.selectedItemId = R.id.downloads
        // Badge sits on the menu_item_downloads item and stays hidden until showBadge.
        badge = navigation.getOrCreateBadge(R.id.menu_item_downloads)
        badge?.isVisible = false
        startYoutubeDl()

        // Returning true marks the tapped item as selected; returning false leaves the previous
        // item highlighted.
        navigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // menu_item_browser opens the browser in LINK state, while the R.id.downloads item
                // below opens it in WEB state.
                R.id.menu_item_browser -> {
                    analyticsHelper.sendEvent("main_screen", "tab_bottom",
                            "link", firebaseKey = "main_screen_browser")
                    openNewBrowserFragment(BrowserCurrentState.LINK)
                    true
                }
                R.id.menu_item_downloads -> {
                    analyticsHelper.sendEvent("main_screen", "tab_bottom",
                            "downloads", firebaseKey = "main_screen_browser")
                    changeFragment(DownloadsFragment())
                    hideBadge()
                    true
                }
                R.id.downloads -> {
                    analyticsHelper.sendEvent("main_screen", "tab_bottom",
                            "browser", firebaseKey = "main_screen_browser")
                    openNewBrowserFragment(BrowserCurrentState.WEB)
                    editMenu.visibility = View.GONE
                    true
                }
                R.id.files -> {
                    closeTooltip()
                    // Without permission the files tab is refused: a permission check starts and
                    // false keeps the current tab selected.
                    if (permissionGranted) {
                        analyticsHelper.sendEvent("main_screen", "tab_bottom",
                                "files", firebaseKey = "main_screen_storage")
                        changeFragment(FileManagerFragment())
                        true
                    } else {
                        checkPermission()
                        false
                    }
                }
                else -> false
            }
        }

        // The edit menu is always hidden, but the back action reaches only an ImagesFragment shown
        // inside the file manager.
        back.setOnClickListener {
            editMenu.visibility = View.GONE
            (currentFragment as? FileManagerFragment)?.getCurrentFragment()?.apply {
                if (this is ImagesFragment) {
                    backClicked()
                }
            }
        }

        delete.setOnClickListener {
            (currentFragment as? FileManagerFragment)?.getCurrentFragment()?.apply {
                if (this is ImagesFragment) {
                    removeClicked()
                }
            }
        }

        closeTooltip.setOnClickListener { closeTooltip() }

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        App.downloaded.observe(this, Observer { downloaded ->
            if (downloaded && currentFragment is BrowserFragment) {
            }
            // Resetting to false consumes each true signal once; the observer then runs again with
            // false and does nothing.
            if (downloaded) App.downloaded.postValue(false)
        })
    }

    override fun onResume() {
        super.onResume()
        checkNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the youtube-dl update if it is still running.
        disposables.dispose()
    }

    override fun showInterestial() {
        // Runs on the main looper 3 seconds later; the task is not removed when the activity goes
        // away.
        Handler().postDelayed({
            analyticsHelper.sendEvent("main_screen", "add_show")
        }, 3000)
    }

    private fun checkNotification() {
        // Reads the intent the activity was started with, since onNewIntent here does not replace
        // it; a missing extra gives 0, and only 1 switches to the files tab, once: the extra is
        // removed so later resumes keep the tab the user chose.
        val state = intent.getIntExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_STATE, 0)
        if (state == NotificationConstants.STATE_TO_OPEN) {
            intent.removeExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_STATE)
            navigation.selectedItemId = R.id.files
            analyticsHelper.sendEvent("action", "push", "launch")
        }
    }

    /**
     * Each call builds a new NewBrowserFragment in place of whatever is shown, with no back stack
     * entry, so onBackPressed decides the back behaviour itself.
     */
    private fun openNewBrowserFragment(browserState: Int) {
        try {
            currentFragment = NewBrowserFragment()
            // The state is passed under BROWSER_STATE_KEY as an Int.
            currentFragment.arguments = bundleOf(this.BROWSER_STATE_KEY to browserState)
            supportFragmentManager.beginTransaction()
                .replace(R.id.content, currentFragment)
                .commit()
        } catch (exception: IllegalStateException) {

        }
    }

    private fun changeFragment(fragment: Fragment) {
        currentFragment = fragment
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.content, currentFragment)
        fragmentTransaction.commit()
    }

    /**
     * Returns the x for the tooltip's left margin: the centre of the second menu item minus the
     * arrow margin, e.g. item at 270 px, width 180 px, margin 24 px gives 270 + 90 - 24 = 336.
     */
    private fun getTooltipPosition(): Int {
        val bottomNavigationMenuView =
                navigation.getChildAt(0) as BottomNavigationMenuView
        val filesItem = bottomNavigationMenuView.getChildAt(1)
        val location = IntArray(2)
        filesItem.getLocationOnScreen(location)
        val x = location[0]
        return x + filesItem.width / 2 -
                resources.getDimensionPixelOffset(R.dimen.navigation_tooltip_margin_arrow)
    }

    /**
     * Centres the circle on the second menu item, e.g. 270 + (180 - 48) / 2 = 336 for a 48 px
     * circle.
     */
    private fun getCirclePosition(): Int {
        val bottomNavigationMenuView =
                navigation.getChildAt(0) as BottomNavigationMenuView
        val filesItem = bottomNavigationMenuView.getChildAt(1)
        val location = IntArray(2)
        filesItem.getLocationOnScreen(location)
        val x = location[0]
        return x + (filesItem.width - resources.getDimensionPixelOffset(R.dimen.navigation_circle_width)) / 2
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Shared text that arrives while the activity is running goes through the same handling as
        // at launch.
        checkIntent(intent)
    }

    /**
     * When a fragment's canGoBack returns false, the press is dropped and nothing else happens.
     */
    override fun onBackPressed() {
        if (currentFragment is BrowserFragment) {
            if ((currentFragment as BrowserFragment).canGoBack()) {
                super.onBackPressed()
            }
        } else if (currentFragment is FileManagerFragment) {
            if ((currentFragment as FileManagerFragment).canGoBack()) {
                super.onBackPressed()
            }
        } else if (currentFragment is NewBrowserFragment) {
            if ((currentFragment as NewBrowserFragment).canGoBack()) {
                // On the WEB page, back replaces the fragment with a new one in LINK state instead
                // of leaving.
                if ((currentFragment as NewBrowserFragment).getCurrentPage() == BrowserCurrentState.WEB) {
                    openNewBrowserFragment(BrowserCurrentState.LINK)
                } else {
                    super.onBackPressed()
                }
            }
        } else if (currentFragment is DownloadsFragment) {
            // From downloads, back selects the R.id.downloads item, whose listener opens the
            // browser in WEB state.
            navigation.selectedItemId = R.id.downloads
        } else {
            super.onBackPressed()
        }
    }

    private fun checkIntent(intent: Intent?) {
        // Only ACTION_SEND intents that carry text are handled; all other intents are ignored.
        if (Intent.ACTION_SEND == intent?.action) {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.apply {
                if (currentFragment is NewBrowserFragment) {
                    analyticsHelper.sendEvent("browser", "link_shared",
                            this.getUrlKey(), firebaseKey = "link_shared")
                    (currentFragment as NewBrowserFragment).loadPage(this, true)
                } else {
                    analyticsHelper.sendEvent("next", "click",
                            "file_open", firebaseKey = "notific_click")
                    // Through the listener this opens a NewBrowserFragment. The delayed call below
                    // repeats every 200 ms for as long as `currentFragment` is not one.
                    navigation.selectedItemId = R.id.downloads
                    // Retry once the browser tab has been opened
                    Handler().postDelayed({
                        checkIntent(intent)
                    }, 200)
                }
            }
        }
    }

    override fun permissionDenied() {
        if (permissionShown) {
            return
        }
        permissionShown = true
        // The dialog reports back to this activity, e.g. through showPermissionRequest, which
        // starts the permission check again.
        PermissionDialogFragment.newInstance().apply {
            listener = this@MainActivity
            show(supportFragmentManager, PermissionDialogFragment::class.java.canonicalName)
        }
    }

    override fun showPermissionRequest() {
        checkPermission()
    }

    override fun permissionGranted() {
        // Only the browser fragments are told about the permission; other fragments get nothing.
        // A new browser fragment whose view is not created yet (e.g. a restored one asked first
        // after rotation) asks again from its own onViewCreated.
        if (currentFragment is BrowserFragment) {
            (currentFragment as BrowserFragment).bind()
            (currentFragment as BrowserFragment).permissionGranted = true
        } else if (currentFragment is NewBrowserFragment && currentFragment.view != null) {
            (currentFragment as NewBrowserFragment).bind()
            (currentFragment as NewBrowserFragment).permissionGranted = true
        }
    }

    override fun firstTabSelected() {
        navigation.selectedItemId = R.id.downloads
    }

    override fun secondTabSelected() {
        navigation.selectedItemId = R.id.files
    }

    override fun closeActivity() {
        finish()
    }

    override fun mustCheckPermission() {
        checkPermission()
    }

    /**
     * Goes through firstTabSelected, so the search page is the browser in WEB state.
     */
    override fun showSearchPage() {
        firstTabSelected()
    }

    override fun showEditMode(show: Boolean) {
        if (show) {
            editMenu.visibility = View.VISIBLE
        } else {
            editMenu.visibility = View.GONE
        }
    }

    override fun hideBadge() {
        badge?.isVisible = false
    }

    /**
     * Selecting the item also runs the listener, which replaces content with a DownloadsFragment
     * again and hides the badge.
     */
    override fun goToDownloads() {
        changeFragment(DownloadsFragment())
        navigation.selectedItemId = R.id.menu_item_downloads
    }

    /**
     * Reads on-screen positions of the navigation items, so it needs the bar to be laid out first.
     * The margins are changed in place and apply at the next layout.
     */
    override fun showFilesTooltip() {
        navigationCircle.apply {
            (layoutParams as FrameLayout.LayoutParams).leftMargin =
                    getCirclePosition()
        }
        filesTooltip.apply {
            // The floating animation stays attached until closeTooltip clears it.
            animation = AnimationUtils.loadAnimation(this@MainActivity,
                    R.anim.floating_animation_vertical)
        }
        filesTooltip.apply {
            (layoutParams as ConstraintLayout.LayoutParams).leftMargin = getTooltipPosition()
        }
        filesTooltip.visibility = View.VISIBLE
        navigationCircle.visibility = View.VISIBLE
    }

    private fun startYoutubeDl() {
        initYoutubeDl();
    }

    private fun initYoutubeDl() {
        try {
            // Update runs only after init succeeds; an init failure skips the update without any
            // report.
            YoutubeDL.getInstance().init(application)
            updateYoutubeDl()
        } catch (e: YoutubeDLException) {
        }
    }

    private fun updateYoutubeDl() {
      // The update runs on a new thread, and both its result and any error are ignored.
      val disposable =
                Observable.fromCallable { YoutubeDL.getInstance().updateYoutubeDL(application) }
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {}, {}
                )
        disposable.addTo(disposables)
    }

    /**
     * Stays visible until the downloads tab is opened or hideBadge is called.
     */
    override fun showBadge() {
        badge?.isVisible = true
    }

    /**
     * Called when the files tab is tapped and when the tooltip's close view is clicked.
     */
    private fun closeTooltip() {
        navigationCircle.visibility = View.GONE
        filesTooltip.animation = null
        filesTooltip.visibility = View.GONE
    }
}
