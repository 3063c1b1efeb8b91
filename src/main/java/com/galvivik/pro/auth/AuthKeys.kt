/*
 * Names the preferences file (DATA_KEY) and the keys that AuthManager uses for each flag, counter
 * and string. The key property, not the constant name, is what storage sees.
 */
package com.galvivik.pro.auth

enum class AuthKeys(val key: String) {
    DATA_KEY ("SF_PRO_KEY"),
    IS_PAYED("is_payed"),
    EMAIL("email"),
    ONBOARDING_SHOWN("is_onboarding_shown"),
    SHARE_TOOLTIP_SHOWN("share_tooltip_shown"),
    SHARE_TOOLTIP_FRAGMENT_SHOWN("share_tooltip_fragment_shown"),
    SORTING("sorting"),
    FIRST_RUN("first_run"),
    LAST_CHECK("last_check"),
    INTERESTIAL_SHOWN("interestial_shown"),
    SHOW_HOW_TO("show_how_to"),
    QUEUE_TOOLTIP_SHOWN("queue_tooltip_shown"),
    FILES_TOOLTIP_SHOWN("files_tooltip_shown"),
    OPEN_VIDEO_TOOLTIP_SHOWN("open_video_tooltip_shown"),
    URL("url"),
    URL_COUNT("url_count"),
    ID("id"),
    ALARM("alarm")
}
