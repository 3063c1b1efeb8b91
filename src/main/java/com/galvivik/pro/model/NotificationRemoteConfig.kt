/*
 * Groups a fileDidNotOpen number, per-language push text and an on/off flag.
 */
package com.galvivik.pro.model

data class NotificationRemoteConfig(val fileDidNotOpen: Long, val pushLanguage: PushLanguage, val enabled: Boolean)
