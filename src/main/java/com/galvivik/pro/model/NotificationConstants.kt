/*
 * Fixed values for the notification channel, a state code, a message template, and the argument
 * keys for local notifications.
 */
package com.galvivik.pro.model

object NotificationConstants {
    const val CHANNEL_NAME = "savefrom channel"
    const val CHANNEL = "SF_CHANNEL"
    const val STATE_TO_OPEN = 1
    /**
     * The template contains the token %filename as a placeholder for the file name.
     */
    const val MESSAGE = "Вы скачали %filename но так и не запустили его. Не забудьте посмотреть!"

    const val ARGS_KEY_LOCAL_NOTIF_STATE = "local_notif_state"
    const val ARGS_KEY_LOCAL_NOTIF_ID = "local_notif_id"
    const val ARGS_KEY_LOCAL_NOTIF_TIME_STAMP = "local_notif_time_stamp"
    const val ARGS_KEY_LOCAL_NOTIF_FILE_NAME = "local_notif_file_name"
    const val ARGS_KEY_LOCAL_NOTIF_FILE_PATH = "local_notif_file_path"
    const val ARGS_KEY_LOCAL_NOTIF_MESSAGE = "local_notif_message"
}
