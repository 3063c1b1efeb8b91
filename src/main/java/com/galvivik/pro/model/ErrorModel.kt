package com.galvivik.pro.model

/**
 * Wraps a single error message, giving value equality through the data class.
 */
data class ErrorModel(val message: String)
