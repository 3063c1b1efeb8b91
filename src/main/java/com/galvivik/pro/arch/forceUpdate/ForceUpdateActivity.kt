/*
 * Blocking screen that logs an outdated-app event, runs the permission check on open and turns the
 * update button into the start of the download. PermissionDialogFragment reports back through the
 * three listener callbacks: a request repeats the check and a denial shows the dialog again. Once
 * permission is granted, the button passes the URL from this activity's intent to UpdateActivity
 * through App.updateUrl.
 */
package com.galvivik.pro.arch.forceUpdate

import android.os.Bundle
import android.widget.Button
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.base.BaseActivity
import com.galvivik.pro.arch.onboarding.PermissionDialogFragment
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.AnalyticsHelper
import org.koin.android.ext.android.inject

class ForceUpdateActivity : BaseActivity(), PermissionDialogFragment.PermissionDialogFragmentListener {

    private val analyticsHelper by inject<AnalyticsHelper>()

    override fun permissionGranted() {
    }

    override fun showPermissionRequest() {
        checkPermission()
    }

    /**
     * Reopens the dialog with this activity as its listener so the user's next answer returns
     * here; the canonical class name serves as the fragment tag.
     */
    override fun permissionDenied() {
        val fragment = PermissionDialogFragment.newInstance()
        fragment.listener = this
        fragment.show(
            this@ForceUpdateActivity.supportFragmentManager,
            PermissionDialogFragment::class.java.canonicalName
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_update)
        analyticsHelper.sendEvent(
            "app",
            "outdated",
            firebaseKey = "app_outdated_show"
        )
        checkPermission()
        findViewById<Button>(R.id.update).setOnClickListener {
            // Until the permission flag is set, a tap only repeats the check, so this button does
            // not open UpdateActivity without the permission.
            if (permissionGranted) {
                analyticsHelper.sendEvent(
                    "app",
                    "click",
                    "update",
                    firebaseKey = "app_outdated_update"
                )
                // UpdateActivity reads App.updateUrl rather than an intent extra, so it must be
                // set before the activity opens; finishing afterwards takes this screen off the
                // back stack.
                App.updateUrl = intent.getStringExtra("url")
                updateApp()
                finish()
            } else {
                checkPermission()
            }
        }
    }

    private fun updateApp() {
        openActivity(UpdateActivity::class.java)
    }
}
