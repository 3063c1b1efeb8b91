/*
 * Four distinct integer codes, one per app name, usable as compile-time constants.
 */
package com.galvivik.pro.enums

object CurrentAppName {
    const val FB = 1
    const val INST = 2
    const val Y = 3
    const val VIMEO = 4
}
