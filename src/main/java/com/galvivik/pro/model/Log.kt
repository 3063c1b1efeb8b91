package com.galvivik.pro.model

/**
 * Equality compares all four fields, since this is a data class.
 */
data class Log(val uuid: String, val isFirebase: Boolean, val date: String, val event: String)
