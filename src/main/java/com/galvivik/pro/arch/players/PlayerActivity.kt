/*
 * Base for the player screens. It registers the activity as the listener of the injected
 * MediaPlayer, resumes playback on each resume and, 150 ms later, applies sticky immersive
 * fullscreen. Pause and resume clicks are mirrored into the shared App.mainIsPaused flag. On
 * destroy the player is released unless the activity is only being recreated for a configuration
 * change.
 */
package com.galvivik.pro.arch.players

import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galvivik.pro.App
import com.galvivik.pro.arch.players.player.MediaPlayer
import com.galvivik.pro.arch.players.player.MediaPlayerImpl
import org.koin.android.ext.android.inject

const val VIDEOS = "files"
const val POSITION = "videoPosition"

abstract class PlayerActivity : AppCompatActivity(), MediaPlayerImpl.MediaPlayerListener {

    protected val mediaPlayer by inject<MediaPlayer>()
    protected val viewModel by inject<PlayerViewModel>()

    override fun onResume() {
        super.onResume()
        mediaPlayer.setListener(this)
        mediaPlayer.resumePlayer()
        setFullScreenDelayed()
    }

    override fun onDestroy() {
        super.onDestroy()

        // During a configuration change such as rotation the player is kept, so the recreated
        // activity can attach the same instance instead of building a new one.
        if (!isChangingConfigurations) {
            mediaPlayer.releasePlayer()
        }
    }

    private fun setFullScreenDelayed() {
        Handler().postDelayed({
            runOnUiThread {
                setFullScreen()
            }
        }, 150)
    }

    private fun setFullScreen() {

        val flags: Int = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        window.decorView.systemUiVisibility = flags
    }

    override fun autoplayNext() {

    }

    override fun pauseClicked() {
        App.mainIsPaused = true
    }

    override fun resumeClicked() {
        App.mainIsPaused = false
    }

}
