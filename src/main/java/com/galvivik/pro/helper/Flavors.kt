/*
 * Reports whether the app was built with the vd4facebook product flavor.
 */
package com.galvivik.pro.helper

import com.galvivik.pro.BuildConfig

object Flavors {

    fun isFb(): Boolean {
        return BuildConfig.FLAVOR == "vd4facebook"
    }

}
