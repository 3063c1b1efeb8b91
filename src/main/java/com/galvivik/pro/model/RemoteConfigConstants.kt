/*
 * Names the remote config keys the app reads, so callers can refer to each by constant instead of
 * repeating its raw string.
 */
package com.galvivik.pro.model

object RemoteConfigConstants {
    const val VERSION = "sf_pro_version_code"
    const val VERSION_FORCE = "sf_pro_version_code_force"
    const val WHATS_NEW = "whats_new"
    const val SHOW_HOW_TO = "howToMainShow"
    const val SHOW_TOOLTIPS = "tutorialPlayVideo"
    const val SHOW_ONBOARDING = "OnboardingShowOnStart"
    const val SHOW_RESOLUTION = "VidachaSelectQualityButton"
    const val UPDATE_URL = "update_url"
    const val PUSH_MODEL = "pushAbandonedFile"
}
