/*
 * Holds resolution heights as strings, plus the value "none" for NO_CODAC.
 */
package com.galvivik.pro.model

object Formats {
    var HD: String = "720"
    var FULL_HD: String = "1080"
    var TWO_K: String = "1440"
    var FOUR_K: String = "2160"
    var NO_CODAC: String = "none"
}
