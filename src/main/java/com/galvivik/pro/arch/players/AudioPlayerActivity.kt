/*
 * Plays audio either from a single URI shared or opened from outside, or from the in-app list
 * App.audios starting at the POSITION extra, using the mediaPlayer and viewModel inherited from
 * PlayerActivity. On a fresh start onCreate routes to init with or without a URI; after recreation
 * it only rebinds the PlayerView and re-observes the title LiveData. The titles LiveData is handed
 * to mediaPlayer, and whatever it posts is written into the title view. A
 * PlayerNotificationManager with DescriptionAdapter builds the media notification from the current
 * file list and MediaStore album art. App.mediaPlayerIsPlaying decides whether a new player is
 * created or the running one is reused.
 */
package com.galvivik.pro.arch.players

import android.app.PendingIntent
import android.content.ContentUris
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.model.FileManagerItem
import java.io.File
import java.io.FileNotFoundException

class AudioPlayerActivity : PlayerActivity() {

    private lateinit var titles: MutableLiveData<String>
    private var playerNotificationManager: PlayerNotificationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_player)
        // Assigned before the branch below because every path through it calls setLiveData, which
        // observes this field.
        titles = MutableLiveData()


        // ACTION_SEND carries the URI in EXTRA_STREAM and ACTION_VIEW carries it in data; both are
        // handled only on a fresh start.
        if (Intent.ACTION_SEND == intent.action && intent.type != null && savedInstanceState == null) {
            init(intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as Uri?)
        } else if (Intent.ACTION_VIEW == intent.action && intent.type != null && savedInstanceState == null) {
            init(intent.data)
        } else if (savedInstanceState == null) {
            init()
        } else {
            // On recreation nothing is played again: the view rebinds to the existing player, or
            // to a newly created one if there is none.
            setLiveData()
            findViewById<PlayerView>(R.id.videoView).player = mediaPlayer.player
                ?: mediaPlayer.createPlayer(this)
        }

        findViewById<ImageView>(R.id.close).setOnClickListener { onBackPressed() }

        addBanner()
    }

    /**
     * In landscape the container stays as laid out and no ad is requested.
     */
    private fun addBanner() {
        val orientation = this.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return
        }
        findViewById<FrameLayout>(R.id.bannerContainer)?.isVisible = true
        val bannerAd = AdView(this)
        bannerAd.adSize = AdSize.BANNER
        bannerAd.adUnitId = getString(R.string.admob_banner_player)
        val adRequest = AdRequest.Builder().build()
        bannerAd.loadAd(adRequest)
        findViewById<FrameLayout>(R.id.bannerContainer)?.addView(bannerAd)
    }

    /**
     * A null URI means an in-app launch, so control goes to initForInAppIntent. With a URI, the
     * title is the provider display name for content URIs or the file name otherwise. The URI is
     * played at once, and the early return skips the in-app list.
     */
    private fun init(uri: Uri? = null) {
        setLiveData()
        // A running session, flagged in App, keeps its player so playback is not restarted.
        if (!App.mediaPlayerIsPlaying) {
            findViewById<PlayerView>(R.id.videoView).player = mediaPlayer.createPlayer(this)
        } else {
            findViewById<PlayerView>(R.id.videoView).player = mediaPlayer.player
        }
        uri?.let {
            val cursor: Cursor?
            var title: String
            if (uri.scheme == "content") {
                cursor = contentResolver.query(uri, null, null, null, null)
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
            findViewById<TextView>(R.id.audioTitle).text = title
            // The notification adapter indexes its list by the player's window index, so a single
            // URI is wrapped as a one-item list at index 0.
            initPlayerView(arrayListOf<FileManagerItem>().apply { add(FileManagerItem(title)) }, 0)
            mediaPlayer.play(uri)
            return
        }
        initForInAppIntent()
    }

    /**
     * Finishes when App.audios is null or empty. Otherwise playback starts at POSITION, defaulting
     * to 0, only if nothing is playing, and then the flag is set; returning to a running session
     * just rebinds the list and notification.
     */
    private fun initForInAppIntent() {
        val audios = App.audios
        if (audios.isNullOrEmpty()) {
            finish()
            return
        }


        initPlayerView(
            audios,
            intent.getIntExtra(POSITION, 0)
        )
        if (!App.mediaPlayerIsPlaying) {
            mediaPlayer.play(
                audios,
                intent.getIntExtra(POSITION, 0)
            )
            App.mediaPlayerIsPlaying = true
        }
        println(audios[intent.getIntExtra(POSITION, 0)].name)
        println(intent.getIntExtra(POSITION, 0))
    }

    /**
     * Stores the list in viewModel, where getCurrentLargeIcon reads file paths, and builds the
     * notification for the same list.
     */
    private fun initPlayerView(audios: ArrayList<FileManagerItem>, position: Int) {
        viewModel.files = audios
        setNotificationChannel(audios)
    }

    /**
     * The observer is tied to this activity's lifecycle, which is why the recreation branch calls
     * this again.
     */
    private fun setLiveData() {
        titles.observe(this, Observer {
            findViewById<TextView>(R.id.audioTitle).text = it
        })
        mediaPlayer.setLiveData(titles)
    }

    private fun setNotificationChannel(audios: ArrayList<FileManagerItem>) {
        // Uses notification id 1, and the channel name string doubles as the channel id.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
            this,
            getString(R.string.channel_name),
            R.string.channel_name,
            R.string.channel_description,
            1,
            DescriptionAdapter(audios)
        )

        playerNotificationManager?.setSmallIcon(R.drawable.ic_audio_player)
        // Both callers in init set the PlayerView's player before reaching here, so the
        // notification follows that player.
        playerNotificationManager?.setPlayer(findViewById<PlayerView>(R.id.videoView).player)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag makes the next launch create a fresh player rather than reuse this
        // one. A configuration change keeps the player playing, so the flag stays.
        if (!isChangingConfigurations) App.mediaPlayerIsPlaying = false
    }

    override fun onBackPressed() {
        // When this activity is the task root, for example when opened from another app, it simply
        // finishes instead of the default back handling.
        if (isTaskRoot) finish()
        else super.onBackPressed()
    }

    /**
     * items must line up with the player's windows, because titles are read by currentWindowIndex.
     */
    inner class DescriptionAdapter(private val items: ArrayList<FileManagerItem>) :
        PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): CharSequence {
            return items[player.currentWindowIndex].name
        }

        override fun createCurrentContentIntent(player: Player): PendingIntent? {
            // Reuses this activity's intent, so tapping the notification reopens it with the same
            // action and extras; FLAG_UPDATE_CURRENT refreshes the extras of an existing
            // PendingIntent with request code 0.
            return PendingIntent.getActivity(
                this@AudioPlayerActivity,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        override fun getCurrentContentText(player: Player): CharSequence? {
            return null
        }

        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            if (player != null) {
                // Reads paths from viewModel.files; a null path becomes a null File, which yields
                // Uri.EMPTY below.
                val path = viewModel.files?.get(player.currentWindowIndex)?.path
                val art = getArtUriFromMusicFile(path?.let { File(it) })
                // Uri.EMPTY is the marker for no album art, so the default icon is used.
                if (art != Uri.EMPTY) {
                    try {
                        return MediaStore.Images.Media.getBitmap(
                            this@AudioPlayerActivity.contentResolver,
                            art
                        )
                    } catch (e: FileNotFoundException) {
                        // no album art file, use the default icon below
                    }
                }
            }
            val drawable = ContextCompat.getDrawable(
                this@AudioPlayerActivity,
                R.drawable.ic_audio_player
            )!!
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }
            // render the vector icon into a bitmap of at least 1x1
            val bitmap = Bitmap.createBitmap(
                if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1,
                if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }

        private fun getArtUriFromMusicFile(song: File?): Uri {
            if (song == null)
                return Uri.EMPTY
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Audio.Media.ALBUM_ID
            )
            val selection = MediaStore.Audio.Media.IS_MUSIC
            // The path is bound as a selection argument, so quotes in file names do not break the
            // query.
            val where = "$selection=1 AND ${MediaStore.Audio.Media.DATA} = ?"
            try {
                contentResolver.query(uri, projection, where, arrayOf(song.absolutePath), null)?.use { cursor ->
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        val albumId =
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                        val mediaStoreURI = Uri.parse("content://media/external/audio/albumart")
                        val albumArtUri =
                            ContentUris.withAppendedId(mediaStoreURI, albumId)

                        cursor.close()
                        return albumArtUri
                    }
                }
            } catch (e: SQLiteException) {
                // query failed, treat as no album art
            }
            // Reached for a null cursor, no matching row, or a failed query.
            return Uri.EMPTY
        }
    }
}
