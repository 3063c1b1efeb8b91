/*
 * Declares the analytics reporting contract: one event call with an optional Firebase key and up
 * to three custom dimension pairs, plus a URL error report that does nothing by default.
 */
package com.galvivik.pro.helper

interface AnalyticsHelper {

    fun sendEvent(category: String, action: String, label: String = "", labelName: String? = null, firebaseKey: String? = null, onlyGoogle: Boolean = false,
                  customParam: String? = null, customKey: Int? = null,
                  customParam2: String? = null, customKey2: Int? = null,
                  customParam3: String? = null, customKey3: Int? = null,
                  nonInteraction: Boolean = false)

    fun sendErrorEventUrl(url: String) {}
}
