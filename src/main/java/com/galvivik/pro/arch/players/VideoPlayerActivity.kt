/*
 * Plays video either from a URI handed in by another app through ACTION_SEND or ACTION_VIEW, or
 * from the in-app list App.videos starting at the POSITION extra. Each path wires up the title
 * LiveData and attaches a player to videoView before playback starts. App.mediaPlayerIsPlaying
 * decides whether the existing player is reused or a new one is created and started. A banner ad
 * appears only in portrait.
 */
package com.galvivik.pro.arch.players

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.FrameLayout
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.helper.OrientationManager
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.NotificationConstants
import kotlinx.android.synthetic.main.activity_video_player.*
import org.koin.android.ext.android.inject

class VideoPlayerActivity : PlayerActivity(), OrientationManager.OrientationChangeListener {

    private val notificationsDbHelper by inject<DbNotificationsHelper>()
    private val notificationHelper by inject<NotificationHelper>()
    private lateinit var titles: MutableLiveData<String>
    private var isVertical = true
    private lateinit var orientationManager: OrientationManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        orientationManager = OrientationManager.getInstance(this)
        orientationManager.setOrientationChangedListener(this)
        orientationManager.enable()

        // This must be created before any init path, because setLiveData observes it and hands it
        // to mediaPlayer.
        titles = MutableLiveData()

        close.setOnClickListener {
            onBackPressed()
        }

        // The intent paths run only on a fresh start. When savedInstanceState is set, the else
        // branch just rewires the LiveData and attaches the existing player, creating one only if
        // none exists.
        if (Intent.ACTION_SEND == intent.action && intent.type != null
                && savedInstanceState == null) {

            init(intent.getParcelableExtra(Intent.EXTRA_STREAM))

        } else if (Intent.ACTION_VIEW == intent.action && intent.type != null && savedInstanceState == null) {

            init(intent.data)

        } else if (savedInstanceState == null) {
            init()
        } else {

            setLiveData()

            videoView.player = mediaPlayer.getPlayer()
                    ?: mediaPlayer.createPlayer(this)
        }

        if (savedInstanceState == null && !isVertical) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        addBanner()
    }

    private fun addBanner() {
        // In landscape no ad is built, and this check runs again every time onCreate does.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }

        val bannerContainer = findViewById<FrameLayout?>(R.id.bannerContainer)
        bannerContainer?.isVisible = true
        val adView = AdView(this)
        adView.adSize = AdSize.BANNER
        adView.adUnitId = getString(R.string.admob_banner_player)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        bannerContainer?.addView(adView)
    }

    override fun onOrientationChanged(newOrientation: Int) {

        // A landscape reading locks the screen to sensor landscape and hides the banner. Any other
        // value locks it to portrait and shows the banner.
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

            bannerContainer.visibility = View.GONE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            bannerContainer.visibility = View.VISIBLE
        }
    }

    private fun init(uri: Uri? = null) {
        setLiveData()

        // When playback is already marked as running, the existing player is attached so it
        // carries on instead of a new one being created.
        if (!App.mediaPlayerIsPlaying) {
            videoView.player = mediaPlayer.createPlayer(this)
        } else {
            videoView.player = mediaPlayer.getPlayer()
        }

        // A URI from another app plays as a one-item list titled from the URI, and the return
        // skips the in-app list path.
        uri?.let {

            val title: String
            // Content URIs take their title from DISPLAY_NAME, and a null cursor, no row or no such
            // column gives an empty title. Other schemes go through toFile, which accepts only file URIs.
            if ("content" == it.scheme) {
                val cursor = contentResolver.query(uri, null, null, null, null)
                val column = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME) ?: -1
                title = if (cursor != null && cursor.moveToFirst() && column != -1) {
                    cursor.getString(column) ?: ""
                } else {
                    ""
                }
                cursor?.close()
            } else {
                title = uri.toFile().name
            }

            videoTitle.text = title

            val files = ArrayList<FileManagerItem>()
            files.add(FileManagerItem(title))

            initPlayerView(files, 0)
            mediaPlayer.play(uri)

            return
        }

        initForInAppIntent()
    }

    private fun initForInAppIntent() {
        val files = App.videos

        // A null or empty list leaves nothing to play, so the screen closes at once.
        if (files.isNullOrEmpty()) {
            finish()
            return
        }

        val startPosition = intent.getIntExtra(POSITION, 0)
        val notificationId = intent.getIntExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_ID, 0)

        if (notificationId != -1) {
            notificationHelper.removeAlarm(notificationId)
        }

        // A missing state extra reads as -1, so stored notifications are cleared only when the
        // state is STATE_TO_OPEN.
        if (intent.getIntExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_STATE, -1) == NotificationConstants.STATE_TO_OPEN) {
            notificationsDbHelper.deleteAll()
        }

        initPlayerView(files, startPosition)

        // Playback starts only if nothing is marked as playing. Setting the flag makes a later
        // init reuse this player through the branch in init.
        if (!App.mediaPlayerIsPlaying) {
            mediaPlayer.play(files, startPosition)
            App.mediaPlayerIsPlaying = true
        }
    }

    private fun initPlayerView(files: ArrayList<FileManagerItem>, startPosition: Int) {
        videoTopBar.visibility = View.VISIBLE

        viewModel.files = files
    }

    private fun setLiveData() {

        // The top bar hides and shows together with the player controls.
        videoView.setControllerVisibilityListener { visibility ->
            videoTopBar.visibility = visibility
        }

        // The observer is bound to this activity's lifecycle, so title updates reach videoTitle
        // only while it is started. The same LiveData is passed to mediaPlayer next.
        titles.observe(this, Observer {
            videoTitle.text = it
        })
        mediaPlayer.setLiveData(titles)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is cleared on every destroy, rotation included. The recreated activity does not
        // read it, since its restore branch attaches mediaPlayer.getPlayer() directly.
        App.mediaPlayerIsPlaying = false
    }

    override fun onPause() {
        super.onPause()
        mediaPlayer.pausePlayer()
    }

    override fun onBackPressed() {
        if (isTaskRoot) {
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
