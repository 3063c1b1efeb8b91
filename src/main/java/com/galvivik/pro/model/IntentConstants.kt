/*
 * String keys shared by the senders and receivers of intents and broadcasts; url2 and extension2
 * pair with url and extension for a second entry.
 */
package com.galvivik.pro.model

object IntentConstants {
    const val DOWNLOAD_BROADCAST_TAG: String = "downloadBroadcast"
    const val DOWNLOAD_BROADCAST_MESSAGE_TAG = "downloadBroadcastMessage"
    const val FILE_URL_TAG: String = "url"
    const val FILE_URL_2_TAG: String = "url2"
    const val NAME_TAG = "name"
    const val EXTENSION_TAG = "extension"
    const val EXTENSION_2_TAG = "extension2"
    const val DOWNLOAD_OBJECT = "downloadObject"
}
