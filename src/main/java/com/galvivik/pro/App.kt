/*
 * Prepares shared process state when the app starts: a default bitmap, the analytics instance,
 * mobile ads and the Koin dependency graph, in that order. Koin must start before any injected
 * property is read, because each one is resolved lazily on first access. onCreate then assigns an
 * install id if none exists, sends start-up analytics events and loads stored notifications into
 * the companion. The companion object holds mutable flags, lists and live data that the rest of
 * the app reads and writes.
 */
package com.galvivik.pro

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.di.appModule
import com.galvivik.pro.di.audiosModule
import com.galvivik.pro.di.browserModule
import com.galvivik.pro.di.downloadsModule
import com.galvivik.pro.di.filesModule
import com.galvivik.pro.di.imagesModule
import com.galvivik.pro.di.networkModule
import com.galvivik.pro.di.newDownloadsModule
import com.galvivik.pro.di.playerModule
import com.galvivik.pro.di.remoteConfigModule
import com.galvivik.pro.di.selectResolutionModule
import com.galvivik.pro.di.videoModule
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.DbNotificationsHelperImpl
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.NotificationModel
import com.galvivik.pro.model.NotificationRemoteConfig
import java.util.UUID
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class App : Application() {

    /**
     * Resolved lazily from Koin on first use, so it can only be read after startKoin in onCreate
     * has run.
     */
    private val authentication: Authentication by inject()

    private val analyticsHelper: AnalyticsHelper by inject()
    private val notificationsDbHelper: DbNotificationsHelper by inject()

    /**
     * Set in onCreate; while it is null, both tracker getters return null and cache nothing.
     */
    private var analytics: GoogleAnalytics? = null
    private var tracker: Tracker? = null
    private var secondTracker: Tracker? = null

    companion object {

        var serviceStarted: Boolean = false
        var splashIsShown: Boolean = false
        var mainIsPaused: Boolean = false
        var mustPause: Boolean = false

        var updateUrl: String = ""

        var mediaPlayerIsPlaying: Boolean = false

        var showResolution: Boolean = false
        var showTooltips: Boolean = false

        var lastUrl: String? = null
        /**
         * Assigned in onCreate from a drawable resource; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var bitmap: Bitmap
        var notificationRemoteConfig: NotificationRemoteConfig? = null
        /**
         * Stays null until the notifications helper delivers its list through onItemsDetected.
         */
        var notifications: List<NotificationModel>? = null
        var images: ArrayList<FileManagerItem> = ArrayList()
        var audios: ArrayList<FileManagerItem> = ArrayList()
        var videos: ArrayList<FileManagerItem> = ArrayList()

        var downloaded: MutableLiveData<Boolean> = MutableLiveData()
    }

    override fun onCreate() {
        super.onCreate()

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.video_default)
        analytics = GoogleAnalytics.getInstance(this)
        MobileAds.initialize(this, OnInitializationCompleteListener { })
        // Must run before authentication, analyticsHelper or notificationsDbHelper are touched,
        // because their inject delegates look them up in this graph.
        startKoin {
            androidLogger(Level.DEBUG)
            androidContext(this@App)
            modules(
                listOf(
                    appModule,
                    playerModule,
                    networkModule,
                    remoteConfigModule,
                    selectResolutionModule,
                    downloadsModule,
                    filesModule,
                    videoModule,
                    audiosModule,
                    imagesModule,
                    browserModule,
                    newDownloadsModule,
                )
            )
        }

        // A random UUID is generated only when no id is set, so an existing id is never replaced
        // here.
        if (authentication.id == null) {
            authentication.id = UUID.randomUUID().toString()
        }
        startEvents()
        getNotifications()
    }

    private fun getNotifications() {
        notificationsDbHelper.getNotifications(object :
            DbNotificationsHelperImpl.NotificationsHelperListener {

            // Single-item results are ignored; only the full list is stored.
            override fun onItemDetected(item: NotificationModel?) {
            }

            override fun onItemsDetected(items: List<NotificationModel>) {
                notifications = items
            }
        })
    }

    /**
     * Synchronized so that concurrent first calls create a single tracker; later calls return the
     * cached one.
     */
    @Synchronized
    fun getDefaultTracker(): Tracker? {
        if (tracker == null) {
            tracker = analytics?.newTracker(R.xml.global_tracker_fb)
        }
        return tracker
    }

    @Synchronized
    fun getSecondTracker(): Tracker? {
        if (secondTracker == null) {
            secondTracker = analytics?.newTracker(R.xml.second_tracker)
        }
        return secondTracker
    }

    private fun startEvents() {
        // The first-run event is sent only when isFirstRun is true, while the session-start event
        // below is sent on every launch.
        if (authentication.isFirstRun) {
            analyticsHelper.sendEvent("app", "first-run", "new", nonInteraction = true)
        }
        analyticsHelper.sendEvent("app", "session-start", "true", nonInteraction = true)
    }
}

val DOWNLOAD_DIRECTORY = "/Facebook Downloader"
