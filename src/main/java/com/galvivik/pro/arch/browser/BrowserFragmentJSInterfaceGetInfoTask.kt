/*
 * Processes the string that the page script returned through JSInterface. It first tells the
 * server that a mobile script result arrived. Then it either reports the first error marker found
 * in the text, or logs a processed event and publishes the raw data on viewModel.jsonData.
 */
package com.galvivik.pro.arch.browser

import com.galvivik.pro.R
import com.galvivik.pro.extensions.getUrlKey

internal class BrowserFragmentJSInterfaceGetInfoTask(
    private val jsi: BrowserFragment.JSInterface,
    private val data: String
) : Runnable {
    override fun run() {
        jsi.fragment.server?.setMobileScriptResult(true)
        // Known error markers in the script result are reported instead of being processed
        when {
            data.contains("\"blacklist\":true") -> jsi.fragment.sendErrorEvent("blacklisted")
            data.contains("offline live stream") -> jsi.fragment.sendErrorEvent("offline stream")
            data.contains("login required") -> jsi.fragment.sendErrorEvent("login required")
            data.contains("video unplayable") -> jsi.fragment.sendErrorEvent("video unplayable")
            data.contains("country restriction") -> jsi.fragment.sendErrorEvent("country restriction")
            data.contains("country binding") -> jsi.fragment.sendErrorEvent("country binding")
            data.contains("The download link not found") -> jsi.fragment.sendErrorEvent(jsi.fragment.getString(R.string.download_link_not_found))
            else -> {
                // The action is "query_processed" when the input was a search query and
                // "link_processed" otherwise, labelled with the key of the current URL.
                jsi.fragment.analyticsHelper.sendEvent("main_screen", if (jsi.fragment.isQuery) "query_processed" else "link_processed", jsi.fragment.viewModel.url.getUrlKey())
                jsi.fragment.viewModel.jsonData.onNext(data)
            }
        }
    }
}
