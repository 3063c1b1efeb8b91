package com.galvivik.pro.model

/**
 * Groups fixed error message fragments as compile-time string constants.
 */
object ErrorConstans {
    const val NOT_SUPORTED = "does not support downloading from this website"
    const val LINK_NOT_FOUND = "The download link not found"
    const val RESTRICT_ACCESS = "restricted access"
}
