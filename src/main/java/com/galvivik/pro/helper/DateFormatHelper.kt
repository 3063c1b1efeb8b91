/*
 * Formats epoch milliseconds as day, abbreviated month and year in the device's default locale.
 */
package com.galvivik.pro.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatHelper {
    fun getDateFromLong(time: Long): String {
        val simpleDateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        return simpleDateFormat.format(Date(time))
    }
}
