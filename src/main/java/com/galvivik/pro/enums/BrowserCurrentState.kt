/*
 * Holds two distinct integer codes for browser states, usable as compile-time constants.
 */
package com.galvivik.pro.enums

object BrowserCurrentState {
    const val LINK = 1
    const val WEB = 2
}
