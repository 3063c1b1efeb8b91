/*
 * Collects compile-time constants for analytics: mostly lowercase string values naming screens,
 * taps, onboarding and tutorial steps, file and storage actions, downloads, link handling and
 * permission answers, plus a handful of Int values. Nothing here holds state or runs logic.
 * Because const val values are inlined into each caller at compile time, changing a value reaches
 * only code that is recompiled against it.
 */
package com.galvivik.pro.model

/**
 * Declared as an object, so members are read as AnalyticsConstants.NAME without creating an
 * instance.
 */
object AnalyticsConstants {
    /**
     * Screen-level names share the main_screen prefix, and each value is the lowercase form of its
     * constant name; for example, MAIN_SCREEN_STORAGE holds main_screen_storage.
     */
    const val MAIN_SCREEN = "main_screen"
    const val MAIN_SCREEN_BROWSER = "main_screen_browser"
    const val MAIN_SCREEN_ICONS_IG = "main_screen_icons_ig"
    const val MAIN_SCREEN_ICONS_FB = "main_screen_icons_fb"
    const val MAIN_SCREEN_ICONS_VIMEO = "main_screen_icons_vimeo"
    const val MAIN_SCREEN_ICONS_VK = "main_screen_icons_vk"
    const val MAIN_SCREEN_ICONS_YT = "main_screen_icons_yt"
    const val MAIN_SCREEN_STORAGE = "main_screen_storage"
    const val MAIN_SCREEN_RESOLUTION = "main_screen_resolution"

    /**
     * From here on, some constant names are lowercase and match their values exactly, so a value
     * such as onboarding can be found by searching for the same identifier.
     */
    const val onboarding = "onboarding"
    const val notification = "notification"
    const val close = "close"
    const val next = "next"
    /**
     * Kotlin identifiers cannot start with a digit, so these names carry a leading underscore that
     * the value lacks: _3_o_screen holds 3_o_screen. The o and t series each run from 1 to 5.
     */
    const val _1_o_screen = "1_o_screen"
    const val _2_o_screen = "2_o_screen"
    const val _3_o_screen = "3_o_screen"
    const val _4_o_screen = "4_o_screen"
    const val _5_o_screen = "5_o_screen"
    const val _1_t_screen = "1_t_screen"
    const val _2_t_screen = "2_t_screen"
    const val _3_t_screen = "3_t_screen"
    const val _4_t_screen = "4_t_screen"
    const val _5_t_screen = "5_t_screen"
    /**
     * Each step has one next value and one close value, built as
     * onboarding_<step>_screen_<button>; step 4 close, for instance, is onboarding_4_screen_close.
     * A sixth step would follow the same pattern with two new constants.
     */
    const val onboarding_1_screen_next = "onboarding_1_screen_next"
    const val onboarding_1_screen_close = "onboarding_1_screen_close"
    const val onboarding_2_screen_next = "onboarding_2_screen_next"
    const val onboarding_2_screen_close = "onboarding_2_screen_close"
    const val onboarding_3_screen_next = "onboarding_3_screen_next"
    const val onboarding_3_screen_close = "onboarding_3_screen_close"
    const val onboarding_4_screen_next = "onboarding_4_screen_next"
    const val onboarding_4_screen_close = "onboarding_4_screen_close"
    const val onboarding_5_screen_next = "onboarding_5_screen_next"
    const val onboarding_5_screen_close = "onboarding_5_screen_close"
    /**
     * These follow the same pattern as the onboarding set, with the tutorial prefix, for five
     * steps.
     */
    const val tutorial_1_screen_next = "tutorial_1_screen_next"
    const val tutorial_1_screen_close = "tutorial_1_screen_close"
    const val tutorial_2_screen_next = "tutorial_2_screen_next"
    const val tutorial_2_screen_close = "tutorial_2_screen_close"
    const val tutorial_3_screen_next = "tutorial_3_screen_next"
    const val tutorial_3_screen_close = "tutorial_3_screen_close"
    const val tutorial_4_screen_next = "tutorial_4_screen_next"
    const val tutorial_4_screen_close = "tutorial_4_screen_close"
    const val tutorial_5_screen_next = "tutorial_5_screen_next"
    const val tutorial_5_screen_close = "tutorial_5_screen_close"
    const val
            STORAGE_FILE_MENU = "storage_file_menu"
    const val
            FILES_FILE_MENU = "files_file_menu"
    const val PUSH = "push"

    const val FILE_MENU = "file_menu"
    const val FILES_TAP_VIDEO = "files_tap_video"
    const val FILES_TAP_AUDIO = "files_tap_audio"
    const val FILES_TAP_IMAGES = "files_tap_images"
    const val FILES_TAP_DOWNLOADS = "files_tap_downloads"
    const val FILES_TAP_FILES = "files_tap_files"

    const val STORAGE_TAP_VIDEO = "storage_tap_video"
    const val STORAGE_TAP_AUDIO = "storage_tap_audio"
    const val STORAGE_TAP_IMAGES = "storage_tap_images"
    const val STORAGE_TAP_DOWNLOADS = "storage_tap_downloads"
    const val STORAGE_TAP_FILES = "storage_tap_files"
    const val STORAGE_SORT_METHOD = "storage_sort_method"
    /**
     * The value drops the underscore between copied and url and uses hyphens before agree and
     * disagree, so it does not match the constant name letter for letter.
     */
    const val COPIED_URL_WINDOW = "copiedurl_window"
    const val COPIED_URL_WINDOW_AGREE = "copiedurl_window-agree"
    const val COPIED_URL_WINDOW_DISAGREE = "copiedurl_window-disagree"


    const val RES_SHOW = "res_show"
    const val RES_CHOOSE = "res_choose"
    const val LINK_PROCESSED = "link_processed"
    const val LINK_NA = "link_na"
    const val QUERY_INSERT = "query_insert"
    const val QUERY_PROCESSED = "query_processed"
    const val QUERY_NA = "query_na"
    const val file_downloaded = "file_downloaded"
    const val link_shared = "link_shared"
    const val ACCESS_TO_MEDIA_ALLOW = "access_to_media_allow"
    const val ACCESS_TO_MEDIA_DENY = "access_to_media_deny"
    const val file_open = "file_open"
    const val SHARE = "share"
    const val notific_show = "notific_show"
    const val notific_click = "notific_click"
    const val VIDACHA_LINK = "vidacha_link"
    const val VIDACHA_QUERY = "vidacha_query"
    /**
     * These values use hyphens, unlike most of the snake_case values around them, so a lookup by
     * string must use first-run and session-start exactly.
     */
    const val FIRST_RUN = "first-run"
    const val SESSION_START = "session-start"
    const val VIDEOS = "videos"
    const val AUDIOS = "audios"
    const val IMAGES = "images"
    const val YOUTUBE = "youtube"
    const val INSTAGRAM = "instagram"
    const val FACEBOOK = "facebook"
    const val VKONTAKTE = "vkontakte"
    const val VIMEO = "vimeo"
    const val UPDATE = "update"
    const val OUTDATED = "outdated"
    const val SIZE = "size"
    const val MOVE_TO = "move_to"
    const val COPY_TO = "copy_to"
    const val RENAME = "rename"
    const val AFTER = "after"
    const val CANCEL = "cancel"
    const val STAY_IN_FB = "stay_in_fb"
    const val GO_TO_DOWNLOADS = "go_to_downloads"
    /**
     * The value link-not-processed does not follow the name NOT_CORRECT_LINK, and code that
     * compares strings sees only the value.
     */
    const val NOT_CORRECT_LINK = "link-not-processed"
    const val SEARCH = "search"
    const val PLAY = "play"
    const val OPEN_WITH = "open_with"
    const val OPEN = "open"
    const val OPEN_FILE = "open_file"
    const val REMOVE = "remove"
    const val CHANGE_TAB = "change_tab"
    const val
            FILES = "files"
    const val
            STORAGE = "storage"
    const val
            APP_OUTDATED_SHOW = "app_outdated_show"
    const val
            APP_OUTDATED_UPDATE = "app_outdated_update"
    const val DOWNLOAD_VIDEO = "download_video"
    const val DOWNLOADER = "downloader"
    const val DATE = "date"
    const val NAME = "name"
    const val DOWNLOAD_START = "download_start"
    const val DOWNLOAD_FINISH = "download_finish"
    const val DOWNLOAD_DELETE = "download_delete"
    const val DOWNLOADS = "downloads"
    /**
     * Holds the same string as DOWNLOAD_QUALITY_SHOW, so the two constants are equal by value and
     * cannot be told apart once they are used as strings.
     */
    const val DOWNLOAD_QUALITY_CHOIC = "download_quality_show"
    const val SHOW = "show"
    const val CLICK = "click"
    const val FINISHED = "finished"
    const val DOWNLOAD_CLICK = "download_click"
    const val DELETE = "delete"
    const val DOWNLOADED_VIDEO = "downloaded_video"
    const val DOWNLOAD_QUALITY_SHOW = "download_quality_show"
    const val QUALITY_TAG = "quality"
    const val LINK_INSERT = "link_insert"
    const val LINK = "link"
    const val ADD_SHOW = "add_show"
    const val ADD_CLICK = "add_click"
    const val RESUME = "resume"
    const val STOP = "stop"
    const val STARTED = "started"
    const val DOWNLOADS_IN_PROCESS = "downloads_in_process"
    const val SORT = "sort"
    const val ACTION = "action"
    const val APP = "app"
    const val TAB_BOTTOM = "tab_bottom"
    const val LINK_ERROR = "link_error"
    const val DOWNLOAD_CONTINUE = "download_continue"

    const val VIDACHA = "vidacha"
    /**
     * FILE_SIZE through TIME, together with STORAGE_PLACE, ERROR_TYPE and COPY_URL_COUNT below,
     * are the only Int constants, and their values from 3 to 9 are all distinct.
     */
    const val FILE_SIZE = 6
    const val FILE_FORMAT = 7
    const val QUALITY = 8
    const val TIME = 9
    /**
     * These values are camelCase, unlike the snake_case event names, and EVENT_CATEGORY further
     * down belongs with these two.
     */
    const val EVENT_ACTION = "eventAction"
    const val EVENT_LABEL = "eventLabel"
    const val LAUNCH = "launch"
    const val EXTENSION = "extension"
    const val TUTORIAL = "tutorial"
    const val STORAGE_PLACE = 5
    const val BROWSER: String = "browser"
    const val AGREE = "agree"
    const val DISAGREE = "disagree"
    const val EVENT_CATEGORY: String = "eventCategory"
    const val ERROR_TYPE = 4
    const val COPY_URL_COUNT = 3
    const val ERROR = "error"
    const val TO_MAIN_SCREEN = "to_main_screen"
    const val DOWNLOAD = "download"
    const val CLICK_ICONS: String = "click_icons"
    const val TO_PROCESSED_LINK = "to_processed_link"
    const val ALLOW = "allow"
    const val DENY = "deny"
    const val NEW = "new"
    const val ACCESS = "access"
    /**
     * These are Strings, not Booleans; they equal what Boolean.toString() returns for true and
     * false, so either result can be compared against them.
     */
    const val TRUE = "true"
    const val FALSE = "false"
}
