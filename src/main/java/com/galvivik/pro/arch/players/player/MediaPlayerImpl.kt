/*
 * Wraps one SimpleExoPlayer. createPlayer builds it and attaches playerListener, the play
 * overloads load a playlist and start it, and resumePlayer, pausePlayer and releasePlayer let the
 * host drive it. Display names sit in a list parallel to the media items, indexed by the current
 * window, and the current one is posted to the titles LiveData on every item change. The
 * changingPlayWhenReady flag separates this class's own playWhenReady writes from user requests,
 * and pausedByUser stops resumePlayer from restarting something the user paused.
 */
package com.galvivik.pro.arch.players.player

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.galvivik.pro.model.FileManagerItem
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import java.io.File

class MediaPlayerImpl : MediaPlayer {

    private var exoPlayer: SimpleExoPlayer? = null
    private var listener: MediaPlayerListener? = null
    private var titles: MutableLiveData<String>? = null
    /**
     * This list has the same order as the media items given to the player. It is empty for a
     * single Uri, so getOrNull finds nothing and no title is posted.
     */
    private var names: List<String> = emptyList()
    private var pausedByUser = false
    private var changingPlayWhenReady = false

    private val playerListener = object : Player.Listener {

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            postTitle()
            // Every transition updates the title, but only an automatic advance at the end of an
            // item reaches autoplayNext.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                listener?.autoplayNext()
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // Both this class's own writes (flag set) and non-user reasons are ignored. Only real
            // user taps on the player's controls update pausedByUser and reach the listener.
            if (changingPlayWhenReady || reason != Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                return
            }
            pausedByUser = !playWhenReady
            if (playWhenReady) {
                listener?.resumeClicked()
            } else {
                listener?.pauseClicked()
            }
        }
    }

    override fun createPlayer(context: Context): Player {
        // Any earlier player is released first, so calling createPlayer again, for example from a
        // recreated screen, leaves just the new instance held.
        exoPlayer?.release()
        val player = SimpleExoPlayer.Builder(context.applicationContext).build()
        player.addListener(playerListener)
        exoPlayer = player
        return player
    }

    override fun getPlayer(): Player? = exoPlayer

    override fun play(files: ArrayList<FileManagerItem>, startPosition: Int) {
        names = files.map { it.name }
        start(files.map { MediaItem.fromUri(Uri.fromFile(File(it.path))) }, startPosition)
    }

    override fun play(uri: Uri) {
        names = emptyList()
        start(listOf(MediaItem.fromUri(uri)), 0)
    }

    private fun start(items: List<MediaItem>, startPosition: Int) {
        // Without createPlayer first, play is silently dropped.
        val player = exoPlayer ?: return
        // A new playlist clears an earlier user pause, so it starts playing even if the previous
        // item had been paused.
        pausedByUser = false
        player.setMediaItems(items, startPosition, C.TIME_UNSET)
        player.prepare()
        setPlayWhenReady(true)
        postTitle()
    }

    override fun setLiveData(titles: MutableLiveData<String>) {
        this.titles = titles
        postTitle()
    }

    override fun setListener(listener: MediaPlayerListener) {
        this.listener = listener
    }

    override fun resumePlayer() {
        // The host's resume call restarts playback only if the user did not pause. For example,
        // the user pauses, pausedByUser becomes true, and leaving and returning to the screen
        // keeps the player paused.
        if (!pausedByUser) {
            setPlayWhenReady(true)
        }
    }

    override fun pausePlayer() {
        setPlayWhenReady(false)
    }

    override fun releasePlayer() {
        exoPlayer?.release()
        exoPlayer = null
    }

    private fun setPlayWhenReady(playWhenReady: Boolean) {
        // Because the flag is set around the write, the synchronous onPlayWhenReadyChanged
        // callback sees it as true and ignores the change.
        changingPlayWhenReady = true
        exoPlayer?.playWhenReady = playWhenReady
        changingPlayWhenReady = false
    }

    private fun postTitle() {
        val player = exoPlayer ?: return
        names.getOrNull(player.currentWindowIndex)?.let { titles?.postValue(it) }
    }

    interface MediaPlayerListener {
        fun autoplayNext()
        fun pauseClicked()
        fun resumeClicked()
    }
}
