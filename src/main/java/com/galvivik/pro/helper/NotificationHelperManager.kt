/*
 * Posts local notifications and schedules exact alarms whose broadcasts go to
 * LocalNotificationBroadcastReceiver. showNotification and showDownloadCompleteNotification post
 * at once on the "downloadsChannel" channel. setFileAlarm, removeAlarm and setOpenAppAlarm build
 * broadcast PendingIntents for the same receiver class and action, so the request code alone tells
 * one alarm from another. fileLocalNotification turns such an alarm intent into a notification and
 * tells the two alarm kinds apart by the "name" extra. Every notification here is posted with id
 * 1, so each replaces the one shown before it.
 */
package com.galvivik.pro.helper

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.NotificationConstants
import com.galvivik.pro.services.LocalNotificationBroadcastReceiver
import java.io.File
import java.util.Locale

class NotificationHelperManager(val context: Context) : NotificationHelper {
	/**
	 * Shared by setFileAlarm, removeAlarm and setAlarm, so all alarms go through one system
	 * service handle.
	 */
	private val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
	private val channelId = "downloadsChannel"
	private val channelName = "Downloads Channel"
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, an Int; even times 14 it is 1,209,600,000, still below
	 * Int.MAX_VALUE, before it is added to a Long.
	 */
	private val oneDayMilliseconds = 24 * 60 * 60 * 1000

	override fun showNotification(title: String, body: String) {
		val notificationManager= context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Creating a channel whose id already exists does not add a second one, so calling this on
		// every notification is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val mChannel = NotificationChannel(
					channelId,
					channelName,
					NotificationManager.IMPORTANCE_HIGH
				)
				notificationManager.createNotificationChannel(mChannel)
			}
		}

		// When the main screen is paused, a tap launches the app through the package's launch
		// intent; otherwise the content intent wraps an empty Intent.
		val notificationIntent = if (App.mainIsPaused) {
			context.packageManager.getLaunchIntentForPackage("com.galvivik.pro.vd4fb")
		} else {
			Intent()
		}

		// The stack builder object will contain an artificial back stack for the
		// started Activity. This ensures that navigating backward from the Activity
		// leads out of your app to the Home screen.
		val stackBuilder = TaskStackBuilder.create(context)

		stackBuilder.addNextIntentWithParentStack(notificationIntent)

		// Request code 0 is also used by showDownloadCompleteNotification, so with
		// FLAG_UPDATE_CURRENT the later call updates the same pending intent.
		val pendingIntent = stackBuilder.getPendingIntent(
			0,
			PendingIntent.FLAG_UPDATE_CURRENT
		)


		val notification: Notification = NotificationCompat.Builder(context, channelId)
			.setSmallIcon(R.drawable.ic_notification)
			.setContentIntent(pendingIntent)
			.setContentTitle(title)
			.setContentText(body)
			.setAutoCancel(true)
			.build()
		// Id 1 is shared with the other notify calls in this class, so this replaces any of them
		// still showing.
		notificationManager.notify(1, notification)
	}

	override fun showDownloadCompleteNotification(title: String, body: String, downloadObject: DownloadObject?) {
		val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val mChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
				notificationManager.createNotificationChannel(mChannel)
			}
		}

		val notificationIntent = if (App.mainIsPaused) {
			context.packageManager.getLaunchIntentForPackage("com.galvivik.pro.vd4fb")
		} else {
			Intent()
		}

		// The stack builder object will contain an artificial back stack for the
		// started Activity. This ensures that navigating backward from the Activity
		// leads out of your app to the Home screen.
		val stackBuilder = TaskStackBuilder.create(context)

		stackBuilder.addNextIntentWithParentStack(notificationIntent)

		val pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT)

		// Custom layout; its title view gets the body text, and its imageButton opens a player
		// only when a downloadObject is given.
		val remoteViews = RemoteViews(context.packageName, R.layout.notification_layout)
		if (downloadObject != null) {
			// fileName is treated as a full path: File.name gives the display name and File.path
			// gives the location for the FileManagerItem.
			val file = File(downloadObject.fileName)
			val fileManagerItem = FileManagerItem(
				file.name,
				0,
				file.path,
				"",
				0,
				0
			)
			// The global audio or video list is replaced by this single file, so it is the only
			// entry a player started from here can find.
			val arrayList = arrayListOf(fileManagerItem)
			// The MIME type comes from the extension, for example "song.mp3" gives "audio/mpeg",
			// so isAudio is true. An unknown or missing extension gives null, so the file counts
			// as video.
			val isAudio = getMimeType(Uri.fromFile(file))?.contains("audio") ?: false
			if (isAudio) {
				App.audios = arrayList
			} else {
				App.videos = arrayList
			}
			val intent = Intent(
				context,
				if (getMimeType(Uri.fromFile(file))?.contains("audio") ?: false) {
					AudioPlayerActivity::class.java
				} else {
					VideoPlayerActivity::class.java
				}
			)
			// Request code 1 keeps this activity PendingIntent apart from the content intent, so
			// tapping the button opens the player while tapping elsewhere uses pendingIntent.
			remoteViews.setOnClickPendingIntent(
				R.id.imageButton,
				PendingIntent.getActivity(
					context,
					1,
					intent,
					0
				)
			)
		}
		remoteViews.setTextViewText(R.id.title, body)

		val notification: Notification = NotificationCompat.Builder(context, channelId)
			.setSmallIcon(R.drawable.ic_notification)
			.setContent(remoteViews)
			.setContentIntent(pendingIntent)
			.setContentTitle(title)
			.setContentText(body)
			.setAutoCancel(true)
			.build()
		notificationManager.notify(1, notification)
	}

	private fun getMimeType(uri: Uri): String? {
		return if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
			context.applicationContext.contentResolver.getType(uri)
		} else {
			// Yields "" when the name has no extension, and the lookup then returns null.
			val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
			// Lower-casing lets "CLIP.MP4" match the same way as "clip.mp4".
			MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase(Locale.ROOT))
		}
	}

	/**
	 * Does nothing while App.notificationRemoteConfig is null. Otherwise it fires once,
	 * remoteConfig.fileDidNotOpen ms from now.
	 */
	override fun setFileAlarm(fileName: String, filePath: String, pendingIntentId: Int, state: Int) {
		App.notificationRemoteConfig?.let { remoteConfig ->
			val notificationIntent = Intent(context, LocalNotificationBroadcastReceiver::class.java)
			val locale: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				context.resources.configuration.locales[0].language
			} else {
				context.resources.configuration.locale.language
			}
			// Any device language containing "ru" selects the Russian text, and every other
			// language selects English. "%filename" is replaced, so with fileName "a.mp4" the
			// message names a.mp4.
			notificationIntent.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_MESSAGE, if (locale.toLowerCase(Locale.getDefault()).contains("ru")) remoteConfig.pushLanguage?.ru!!.replace("%filename", fileName) else remoteConfig.pushLanguage?.en!!.replace("%filename", fileName))
			notificationIntent.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_FILE_NAME, fileName)
			notificationIntent.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_FILE_PATH, filePath)
			notificationIntent.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_STATE, NotificationConstants.STATE_TO_OPEN)
			notificationIntent.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_ID, pendingIntentId)
			// removeAlarm sets the same class and action. PendingIntent matching ignores extras,
			// so that is enough for it to find this alarm by request code.
			notificationIntent.action = "com.galvivik.pro.ALARM"
			// Request codes 3, 7 and 14 are also used by setOpenAppAlarm; an equal pendingIntentId
			// resolves to the same PendingIntent, and FLAG_UPDATE_CURRENT then replaces its extras
			// and alarm.
			val pendingIntent = PendingIntent.getBroadcast(context, pendingIntentId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
			// From Android M on, this variant still fires while the device is in Doze.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + remoteConfig.fileDidNotOpen, pendingIntent)
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + remoteConfig.fileDidNotOpen, pendingIntent)
			}
		}
	}

	override fun removeAlarm(pendingIntentId: Int) {
		val notificationIntent = Intent(context, LocalNotificationBroadcastReceiver::class.java)
		notificationIntent.action = "com.galvivik.pro.ALARM"
		// Rebuilds an intent equal to the one from setFileAlarm, so cancel removes the alarm with
		// this request code.
		val pendingIntent = PendingIntent.getBroadcast(context, pendingIntentId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
		alarmManager.cancel(pendingIntent)
	}

	/**
	 * Schedules three reminders, 3, 7 and 14 days from now, with request codes matching the day
	 * counts. Calling it again replaces them rather than adding more.
	 */
	override fun setOpenAppAlarm() {
		val intent = Intent(context, LocalNotificationBroadcastReceiver::class.java)
		intent.action = "com.galvivik.pro.ALARM"
		// This marker extra sends these alarms to the reminder branch of fileLocalNotification.
		intent.putExtra("name", "name")
		val pendingIntentThreeDays = PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT)
		val pendingIntentWeek = PendingIntent.getBroadcast(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT)
		val pendingIntentTwoWeek = PendingIntent.getBroadcast(context, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT)

		// For example, 86,400,000 * 3 = 259,200,000 ms, about three days after now.
		val timeThreeDays = System.currentTimeMillis() + (oneDayMilliseconds * 3)
		setAlarm(timeThreeDays, pendingIntentThreeDays)

		val timeWeek = System.currentTimeMillis() + (oneDayMilliseconds * 7)
		setAlarm(timeWeek, pendingIntentWeek)

		val timeTwoWeek = System.currentTimeMillis() + (oneDayMilliseconds * 14)
		setAlarm(timeTwoWeek, pendingIntentTwoWeek)
	}

	/**
	 * Creates the low-importance "SF_CHANNEL" channel on O and later, then returns the compat
	 * manager that fileLocalNotification posts through.
	 */
	fun createNotificationChannel(mContext:Context): NotificationManagerCompat {
		val notificationManager = NotificationManagerCompat.from(mContext)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val notificationChannel = NotificationChannel("SF_CHANNEL",
					"savefrom channel",
					NotificationManager.IMPORTANCE_LOW)

			val manager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
			manager.createNotificationChannel(notificationChannel)
		}

		return notificationManager
	}

	fun fileLocalNotification(context: Context?, notificationManagerCompat: NotificationManagerCompat, intent: Intent) {

		// Fails at once if context is null.
		val builder = NotificationCompat.Builder(context!!, "SF_CHANNEL")
		val mainIntent = Intent(context, MainActivity::class.java)

		if (intent.getStringExtra("name") != "name") {
			// Using the message text as the action makes intents with different messages unequal,
			// so each gets its own PendingIntent even though all use request code 0.
			mainIntent.action = intent.getStringExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_MESSAGE)
			mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
			mainIntent.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_STATE, NotificationConstants.STATE_TO_OPEN)
				.putExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_ID, intent.getIntExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_ID, -1))
			val pending = PendingIntent.getActivity(context,
				0,
				mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT)

			builder.setContentText(intent.getStringExtra(NotificationConstants.ARGS_KEY_LOCAL_NOTIF_MESSAGE))
				.setStyle(
					NotificationCompat.BigTextStyle().bigText(
						intent.getStringExtra(
							NotificationConstants.ARGS_KEY_LOCAL_NOTIF_MESSAGE
						))).setContentIntent(pending)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)

			notificationManagerCompat.notify(1, builder.build())
		} else {
			// Reminder branch: title and text come from fixed string resources, and a tap opens
			// MainActivity with no extras.
			val pending = PendingIntent.getActivity(context,
				0,
				mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT)
			builder.setContentText(context.getString(R.string.dont_forget))
				.setContentTitle(context.getString(R.string.download_video))
				.setStyle(
					NotificationCompat.BigTextStyle().bigText(
						intent.getStringExtra(
							NotificationConstants.ARGS_KEY_LOCAL_NOTIF_MESSAGE
						)))
				.setContentIntent(pending)
				.setSmallIcon(R.drawable.ic_notification)
				.setAutoCancel(true)


			notificationManagerCompat.notify(1, builder.build())
		}
	}
	/**
	 * Shared by setOpenAppAlarm; same API-level split as setFileAlarm, so reminders also fire in
	 * Doze on M and later.
	 */
	private fun setAlarm(time: Long, pendingIntent: PendingIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent)
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent)
		}
	}
}
