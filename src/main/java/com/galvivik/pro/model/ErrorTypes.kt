package com.galvivik.pro.model

/**
 * Four error categories, with no message or code attached to each.
 */
enum class ErrorTypes { NO_URL, NOT_SUPPERTED_URL, VIDEO_NOT_FOUND, ACCESS_DENIED }
