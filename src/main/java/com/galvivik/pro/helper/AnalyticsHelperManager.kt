/*
 * Sends analytics events to Firebase and to a Google Analytics tracker, and records each one
 * through DbLogHelper. sendEvent reads and updates lastEventMilliseconds, which persists across
 * calls, so only the first event in any two-second window goes out. Firebase receives underscored
 * names, while the tracker hit gets hyphenated category and action plus custom dimensions. URL
 * errors go to a second tracker with no throttling.
 */
package com.galvivik.pro.helper

import android.content.Context
import android.os.Bundle
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.analytics.FirebaseAnalytics
import com.galvivik.pro.App
import com.galvivik.pro.auth.Authentication
import java.util.Calendar

class AnalyticsHelperManager(private val context: Context,
                             private val authentication: Authentication,
                             private val logHelper: DbLogHelper) : AnalyticsHelper {

    /**
     * The Firebase instance, both trackers and the user property are fixed at construction, so the
     * passed Context must belong to App or the cast below throws.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
    private val application = context.applicationContext as App
    private val tracker: Tracker? = application.getDefaultTracker()
    private val secondTracker: Tracker? = application.getSecondTracker()
    /**
     * Zero means no event has been sent yet, which lets the very first event through regardless of
     * the clock.
     */
    private var lastEventMilliseconds: Long = 0L

    init {
        firebaseAnalytics.setUserProperty("install_source", "savefrom.net")
    }

    override fun sendEvent(category: String, action: String, label: String, labelName: String?, firebaseKey: String?, onlyGoogle: Boolean,
                           customParam: String?, customKey: Int?,
                           customParam2: String?, customKey2: Int?,
                           customParam3: String?, customKey3: Int?,
                           nonInteraction: Boolean) {

        val currentTime = Calendar.getInstance()

        val currentMilliseconds = currentTime.timeInMillis

        // Events closer than two seconds to the previous one are dropped
        if (lastEventMilliseconds == 0L || (currentMilliseconds - lastEventMilliseconds >= 2000)) {
            // The timestamp moves only for events that pass the check, so a steady stream every
            // 1.5 s sends at 0, 3, 6 s and so on.
            lastEventMilliseconds = currentMilliseconds
            if (!onlyGoogle) {
                val bundle = Bundle()
                bundle.putString("eventCategory", category)
                bundle.putString("eventAction", action)
                bundle.putString("eventLabel", label)
                // When the label is "TRUE", no extra entry is added; otherwise the label is stored
                // a second time under labelName.
                if (label != "TRUE") bundle.putString(labelName, label)
                // Without a firebaseKey, category "video" and action "play" give the event name
                // "video_play"; the same name is logged with isFirebase true.
                firebaseAnalytics.logEvent(firebaseKey ?: "${category}_$action", bundle)
                logHelper.addLog(firebaseKey ?: "${category}_$action", true)
            }

            // Hyphens replace underscores only for the tracker hit and its log line, so
            // "video_play" becomes "video-play" there.
            val newAction = action.replace("_", "-")

            val event = HitBuilders.EventBuilder()
                    .setCategory(category.replace("_", "-"))
                    .setAction(newAction)
                    .setLabel(label)
                    .setNonInteraction(nonInteraction)

            // Dimension 1 always carries the user id and dimension 2 the send time in whole
            // seconds, e.g. 1700000000123 ms gives "1700000000".
            event.setCustomDimension(1, authentication.id)
            event.setCustomDimension(2, (currentMilliseconds / 1000).toString())
            customParam?.let {
                // A customParam needs its matching customKey; a null key throws
                // NullPointerException here, after the Firebase event was already sent.
                event.setCustomDimension(customKey!!, it)
            }
            customParam2?.let {
                event.setCustomDimension(customKey2!!, it)
            }
            customParam3?.let { event.setCustomDimension(customKey3!!, it) }

            // With no tracker the hit is skipped, yet the log line below is still written.
            tracker?.send(event.build())
            logHelper.addLog("${category.replace("_", "-")} - $newAction - $label", false)
        }
    }

    /**
     * Not throttled and does not touch lastEventMilliseconds, so error reports never suppress
     * regular events.
     */
    override fun sendErrorEventUrl(url: String) {
        val event = HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction("link-not-processed")
                .setLabel(url)

        secondTracker?.send(event.build())
        logHelper.addLog("error - link-not-processed - $url", false)
    }


}
