/*
 * Orders DownloadObject values by subName with every "p" removed, so "720p" sorts after "480p". A
 * missing or non-numeric name becomes null, and compareValues puts null first.
 */
package com.galvivik.pro.arch.browser

import com.galvivik.pro.model.DownloadObject
import kotlin.comparisons.compareValues

class ResolutionComparator<T> : Comparator<T> {
    override fun compare(left: T?, right: T?): Int {
        val firstValue = (left as DownloadObject).subName?.replace("p", "")?.toIntOrNull()
        val secondValue = (right as DownloadObject).subName?.replace("p", "")?.toIntOrNull()
        return compareValues(firstValue, secondValue)
    }
}
