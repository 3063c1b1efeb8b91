package com.galvivik.pro.auth

import com.galvivik.pro.model.SortType

/**
 * In AuthManager several queries also write: isFirstRun clears its flag, and the interstitial,
 * queue, files, open-video and alarm queries set theirs. Calling them only to look at a flag
 * changes the answer next time.
 */
interface Authentication {
    fun isPayedVersion(): Boolean
    fun setEmail(email: String)
    /**
     * Never null; empty when no email was saved.
     */
    fun getEmail(): String
    fun isOnboardingShown(): Boolean
    fun onboardingShown()
    fun isShareTooltipShown(): Boolean
    fun shareTooltipShown()
    fun isShareTooltipFragmentShown(): Boolean
    fun shareTooltipFragmentShown()
    fun setSort(type: SortType)
    fun getSort(): SortType
    fun isFirstRun(): Boolean
    fun getLastCheck(): Long
    fun setLastCheck(time: Long)
    fun isInterestialShown(): Boolean
    fun showHowTo(): Boolean
    fun changeShowHowTo(show: Boolean)
    fun isQueueTooltipShown(): Boolean
    fun isFilesTooltipShown(): Boolean
    fun isOpenVideoTooltipShown(): Boolean
    fun setUrl(url: String)
    fun getUrl(): String?
    fun setUrlCount(count: Int)
    fun getUrlCount(): Int
    fun setId(id: String)
    fun getId(): String?
    fun isAlarmSet(): Boolean
}
