/*
 * Shows the splash screen, waits for a network connection, then fetches Firebase Remote Config and
 * routes to onboarding or the main screen. onCreate styles the logo and background, schedules the
 * open-app alarm if it is not set, and registers a Merlin connect callback that starts the fetch.
 * The fetch stores the how-to flag, the notification config and the tooltip and resolution flags,
 * then opens the next activity. If no connection is reported before a delay, a no-internet notice
 * appears. Merlin binding follows onResume and onPause, and onPause also cancels the pending
 * notice.
 */
package com.galvivik.pro.arch.splash

import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.novoda.merlin.Connectable
import com.novoda.merlin.Merlin
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.forceUpdate.ForceUpdateActivity
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.arch.onboarding.OnboardingActivity
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.intentOf
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.NotificationRemoteConfig
import kotlinx.android.synthetic.main.activity_splash_screen.*
import org.koin.android.ext.android.inject

class SplashScreenActivity : AppCompatActivity() {

    private val authentication: Authentication by inject()

    private val remoteConfig: FirebaseRemoteConfig by inject()

    private val notificationsHelper: NotificationHelper by inject()

    private val notificationsDbHelper: DbNotificationsHelper by inject()

    private val gson: Gson by inject()

    /**
     * Handler and runnable are set on both branches of onCreate, so the lateinit runnable is ready
     * before onPause reads it.
     */
    private var handler: Handler? = null

    private var merlin: Merlin? = null

    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)
        logo.setImageDrawable(
            ResourcesCompat.getDrawable(resources, R.drawable.ic_splash_launcher, null)
        )
        app_name.visibility = View.VISIBLE
        main.setBackgroundColor(ContextCompat.getColor(this@SplashScreenActivity, R.color.main_background))

        // Center the logo vertically
        val constraintLayout = findViewById<View>(com.galvivik.pro.vd4fb.R.id.main) as ConstraintLayout
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.setVerticalBias(com.galvivik.pro.vd4fb.R.id.logo, 0.5f)
        constraintSet.applyTo(constraintLayout)

        // The alarm is scheduled only when Authentication reports none, so later launches do not
        // schedule it again.
        if (!authentication.isAlarmSet) {
            notificationsHelper.setOpenAppAlarm()
        }

        merlin = Merlin.Builder().withConnectableCallbacks()
            .build(this@SplashScreenActivity)
        // The fetch runs only after Merlin reports a connection, and Merlin delivers callbacks
        // only while bound between onResume and onPause.
        merlin?.registerConnectable(object : Connectable {
            override fun onConnect() {
                getRemoteConfigData()
            }
        })

        // Show the no-internet notice after a delay; longer on the first splash of the session
        if (!App.splashIsShown) {
            // The flag is set before posting, so the first splash in a process waits 5000 ms and
            // every later one waits 500 ms.
            App.splashIsShown = true
            runnable = Runnable {
                noInternet.visibility = View.VISIBLE
            }
            handler = Handler()

            handler?.postDelayed(runnable, 5000)
        } else {
            runnable = Runnable {
                noInternet.visibility = View.VISIBLE
            }
            handler = Handler()

            handler?.postDelayed(runnable, 500)
        }
    }

    private fun getRemoteConfigData() {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->

                if (task.isSuccessful) {
                    // The stored how-to flag is written only when it differs from the remote
                    // value.
                    if (authentication.showHowTo() != remoteConfig.getBoolean("howToMainShow")) {
                        authentication.changeShowHowTo(remoteConfig.getBoolean("howToMainShow"))
                    }
                    App.notificationRemoteConfig = gson.fromJson(
                        remoteConfig.getString("pushAbandonedFile"),
                        NotificationRemoteConfig::class.java
                    )
                    App.showTooltips = remoteConfig.getBoolean("tutorialPlayVideo")
                    App.showResolution = remoteConfig.getBoolean("VidachaSelectQualityButton")
                    // Only an explicit false disables notifications, and a null config skips this.
                    // The alarm is removed by the first stored notification's id, and the
                    // notification table is cleared, but only when that list is not empty.
                    if (App.notificationRemoteConfig?.enabled == false) {
                        if (!App.notifications.isNullOrEmpty()) {
                            notificationsHelper.removeAlarm(App.notifications!![0].id)
                            notificationsDbHelper.deleteAll()
                        }
                    }
                }
                // Onboarding needs both the remote flag and the local not-yet-shown state. Any
                // other combination goes to MainActivity. A failed fetch goes on as well, with the
                // flag's last fetched or default value.
                if (remoteConfig.getBoolean("OnboardingShowOnStart") && !authentication.isOnboardingShown) {
                    openActivity(OnboardingActivity::class.java, true)

                } else {
                    openActivity(MainActivity::class.java, true)
                }
            }
    }

    /**
     * Opens ForceUpdateActivity with the APK download address passed as the "url" extra.
     */
    private fun openUpdateScreen() {

            val url = "https://files.example/download/apk/release-2.0.9-288.apk"
        startActivity(
            intentOf(ForceUpdateActivity::class.java)
                .putExtra(
                    "url",
                    url
                )
        )
    }

    override fun onResume() {
        super.onResume()
        merlin?.bind()
    }

    override fun onPause() {
        super.onPause()
        merlin?.unbind()
        // Cancelling here keeps the no-internet notice from appearing after the screen is left.
        // Unbinding Merlin stops connect callbacks from starting a fetch while paused.
        handler?.removeCallbacks(runnable)
    }
}
