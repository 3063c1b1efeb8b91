/*
 * Onboarding screen that asks for media access. The description text is rendered from an HTML
 * string resource. The cancel button goes straight to MainActivity, and the access button calls
 * checkPermission. The outcome comes back through one of two methods. permissionGranted logs an
 * allow event and opens MainActivity. permissionDenied logs a deny event and, only the first time,
 * shows PermissionDialogFragment with this activity as its listener. That dialog's allow button
 * calls showPermissionRequest, which runs checkPermission again.
 */
package com.galvivik.pro.arch.onboarding

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.TextView

import com.google.android.material.button.MaterialButton
import com.galvivik.pro.R
import com.galvivik.pro.arch.base.BaseActivity
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.AnalyticsHelper

import org.koin.android.ext.android.inject

class OnboardingPermissionActivity : BaseActivity(), PermissionDialogFragment.PermissionDialogFragmentListener {

    private var permissionShown = false
    private val analyticsHelper: AnalyticsHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding_permission)

        with(findViewById<TextView>(R.id.description)) {
            // The two-argument Html.fromHtml with a mode flag needs API 24 (N), so older devices
            // use the one-argument form.
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                Html.fromHtml(getString(R.string.permission_activity_desc), Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                Html.fromHtml(getString(R.string.permission_activity_desc))
            }
        }

        findViewById<MaterialButton>(R.id.cancel).setOnClickListener {
            openActivity(MainActivity::class.java, true)
        }

        findViewById<MaterialButton>(R.id.access_permission).setOnClickListener {
            checkPermission()
        }
    }

    override fun showPermissionRequest() {
        checkPermission()
    }

    override fun permissionDenied() {
        analyticsHelper.sendEvent("access", "click", "deny", null, "access_to_media_deny")

        // The deny event is sent on every denial, but the dialog opens only once per activity
        // instance. A later denial just leaves the user on this screen.
        if (permissionShown) {
            return
        }

        permissionShown = true
        val dialogFragment: PermissionDialogFragment = PermissionDialogFragment.newInstance()
        dialogFragment.listener = this
        dialogFragment.show(supportFragmentManager, PermissionDialogFragment::class.java.canonicalName)
    }

    override fun permissionGranted() {
        analyticsHelper.sendEvent("access", "click", "allow", null, "access_to_media_allow")
        openActivity(MainActivity::class.java, true)
    }
}
