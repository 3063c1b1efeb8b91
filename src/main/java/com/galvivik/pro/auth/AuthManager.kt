/*
 * Persists the purchase state, onboarding and tooltip flags, sort choice, a timestamp, a URL with
 * a counter, and an id in one private SharedPreferences file named by DATA_KEY. Each setter opens
 * an editor and calls apply, so later reads in the process see the new value at once while the
 * disk write happens in the background. Several getters are one-shot: they return the stored flag
 * and set it to true if it was false, so consecutive calls return false, then true.
 */
package com.galvivik.pro.auth

import android.content.Context
import com.galvivik.pro.model.SortType

class AuthManager(val context: Context): Authentication {

    private val prefs = context.getSharedPreferences(
        AuthKeys.DATA_KEY.key,
        Context.MODE_PRIVATE
    )

    override fun isPayedVersion(): Boolean {
        return prefs.getBoolean(AuthKeys.IS_PAYED.key, false)
    }

    /**
     * Saving an email also sets the paid flag; nothing here writes false to it, so isPayedVersion
     * stays true from then on.
     */
    override fun setEmail(email: String) {
        val editor = prefs.edit()
        editor.putString(AuthKeys.EMAIL.key, email)
        editor.putBoolean(AuthKeys.IS_PAYED.key, true)
        editor.apply()
    }

    override fun getEmail(): String {
        // The empty-string default covers a missing key, so the non-null assertion holds.
        return prefs.getString(AuthKeys.EMAIL.key, "")!!
    }

    override fun isOnboardingShown(): Boolean {
        return prefs.getBoolean(AuthKeys.ONBOARDING_SHOWN.key, false)
    }

    override fun onboardingShown() {
        val editor = prefs.edit()
        editor.putBoolean(AuthKeys.ONBOARDING_SHOWN.key, true)
        editor.apply()
    }

    override fun isShareTooltipShown(): Boolean {
        return prefs.getBoolean(AuthKeys.SHARE_TOOLTIP_SHOWN.key, false)
    }

    override fun shareTooltipShown() {
        val editor = prefs.edit()
        editor.putBoolean(AuthKeys.SHARE_TOOLTIP_SHOWN.key, true)
        editor.apply()
    }

    override fun isShareTooltipFragmentShown(): Boolean {
        return prefs.getBoolean(AuthKeys.SHARE_TOOLTIP_FRAGMENT_SHOWN.key, false)
    }

    override fun shareTooltipFragmentShown() {
        val editor = prefs.edit()
        editor.putBoolean(AuthKeys.SHARE_TOOLTIP_FRAGMENT_SHOWN.key, true)
        editor.apply()
    }

    override fun setSort(type: SortType) {
        val editor = prefs.edit()
        editor.putString(AuthKeys.SORTING.key, type.name)
        editor.apply()
    }

    /**
     * setSort stores the constant's name, which round-trips through valueOf; a stored string that
     * matches no SortType constant makes valueOf throw, and a missing key falls back to DATE.
     */
    override fun getSort(): SortType {
        val sortString = prefs.getString(AuthKeys.SORTING.key, SortType.DATE.name)
        return SortType.valueOf(sortString!!)
    }

    // Reading the flag also clears it, so only the first call returns true
    override fun isFirstRun(): Boolean {
        // The default of true covers a missing key, so a fresh preferences file reports a first
        // run.
        val isFirst = prefs.getBoolean(AuthKeys.FIRST_RUN.key, true)
        if (isFirst) {
            val editor = prefs.edit()
            editor.putBoolean(AuthKeys.FIRST_RUN.key, false)
            editor.apply()
        }
        return isFirst
    }

    override fun getLastCheck(): Long {
        // -1 stands for never set, because setLastCheck is the only writer.
        return prefs.getLong(AuthKeys.LAST_CHECK.key, -1)
    }

    override fun setLastCheck(time: Long) {
        val editor = prefs.edit()
        editor.putLong(AuthKeys.LAST_CHECK.key, time)
        editor.apply()
    }

    // Marks the flag as set on the first query; returns the previous value
    override fun isInterestialShown(): Boolean {
        val isShown = prefs.getBoolean(AuthKeys.INTERESTIAL_SHOWN.key, false)
        if (!isShown) {
            val editor = prefs.edit()
            editor.putBoolean(AuthKeys.INTERESTIAL_SHOWN.key, true)
            editor.apply()
        }
        return isShown
    }

    /**
     * Unlike the one-shot getters, this only reads the flag; it stays false until
     * changeShowHowTo(true).
     */
    override fun showHowTo(): Boolean {
        return prefs.getBoolean(AuthKeys.SHOW_HOW_TO.key, false)
    }

    override fun changeShowHowTo(show: Boolean) {
        val editor = prefs.edit()
        editor.putBoolean(AuthKeys.SHOW_HOW_TO.key, show)
        editor.apply()
    }

    /**
     * This is one-shot, like the interstitial flag: the first call returns false and stores true,
     * and the second returns true.
     */
    override fun isQueueTooltipShown(): Boolean {
        val isShown = prefs.getBoolean(AuthKeys.QUEUE_TOOLTIP_SHOWN.key, false)
        if (!isShown) {
            val editor = prefs.edit()
            editor.putBoolean(AuthKeys.QUEUE_TOOLTIP_SHOWN.key, true)
            editor.apply()
        }
        return isShown
    }

    /**
     * This follows the same one-shot pattern for the files tooltip, so it returns false only once
     * per preferences file.
     */
    override fun isFilesTooltipShown(): Boolean {
        val isShown = prefs.getBoolean(AuthKeys.FILES_TOOLTIP_SHOWN.key, false)
        if (!isShown) {
            val editor = prefs.edit()
            editor.putBoolean(AuthKeys.FILES_TOOLTIP_SHOWN.key, true)
            editor.apply()
        }
        return isShown
    }

    /**
     * This follows the same one-shot pattern for the open-video tooltip.
     */
    override fun isOpenVideoTooltipShown(): Boolean {
        val isShown = prefs.getBoolean(AuthKeys.OPEN_VIDEO_TOOLTIP_SHOWN.key, false)
        if (!isShown) {
            val editor = prefs.edit()
            editor.putBoolean(AuthKeys.OPEN_VIDEO_TOOLTIP_SHOWN.key, true)
            editor.apply()
        }
        return isShown
    }

    override fun setUrl(url: String) {
        val editor = prefs.edit()
        editor.putString(AuthKeys.URL.key, url)
        editor.apply()
    }

    override fun getUrl(): String? {
        // Returns null when unset, unlike getEmail, which substitutes an empty string.
        return prefs.getString(AuthKeys.URL.key, null)
    }

    override fun setUrlCount(count: Int) {
        val editor = prefs.edit()
        editor.putInt(AuthKeys.URL_COUNT.key, count)
        editor.apply()
    }

    override fun getUrlCount(): Int {
        // Returns 0 until setUrlCount has stored a value.
        return prefs.getInt(AuthKeys.URL_COUNT.key, 0)
    }

    override fun setId(id: String) {
        val editor = prefs.edit()
        editor.putString(AuthKeys.ID.key, id)
        editor.apply()
    }

    override fun getId(): String? {
        // Returns null until setId has stored a value.
        return prefs.getString(AuthKeys.ID.key, null)
    }

    /**
     * This is one-shot: only the first caller sees false, and the flag is recorded as true in the
     * same call.
     */
    override fun isAlarmSet(): Boolean {
        val isSet = prefs.getBoolean(AuthKeys.ALARM.key, false)
        if (!isSet) {
            val editor = prefs.edit()
            editor.putBoolean(AuthKeys.ALARM.key, true)
            editor.apply()
        }
        return isSet
    }
}
