package com.galvivik.pro.auth;

import com.galvivik.pro.model.SortType;

/**
 * In AuthManager several queries also write: isFirstRun clears its flag, and the interstitial,
 * queue, files, open-video and alarm queries set theirs. Calling them only to look at a flag
 * changes the answer next time.
 * <p>
 * Declared in Java so that Kotlin callers may use both the getter/setter calls and the property form.
 */
public interface Authentication {
    boolean isPayedVersion();
    void setEmail(String email);
    /**
     * Never null; empty when no email was saved.
     */
    String getEmail();
    boolean isOnboardingShown();
    void onboardingShown();
    boolean isShareTooltipShown();
    void shareTooltipShown();
    boolean isShareTooltipFragmentShown();
    void shareTooltipFragmentShown();
    void setSort(SortType type);
    SortType getSort();
    boolean isFirstRun();
    long getLastCheck();
    void setLastCheck(long time);
    boolean isInterestialShown();
    boolean showHowTo();
    void changeShowHowTo(boolean show);
    boolean isQueueTooltipShown();
    boolean isFilesTooltipShown();
    boolean isOpenVideoTooltipShown();
    void setUrl(String url);
    String getUrl();
    void setUrlCount(int count);
    int getUrlCount();
    void setId(String id);
    String getId();
    boolean isAlarmSet();
}
