/*
 * Handles a result string passed back through the fragment's JavaScript interface: it marks the
 * mobile script result on the server, then maps known error markers in the text to error events,
 * or else logs the link or query as processed and pushes the text into the view model's jsonData
 * stream. Markers are plain substring checks and the first match wins, so text containing both
 * "login required" and "country restriction" reports only the login error.
 */
package com.galvivik.pro.arch.newApp

import com.galvivik.pro.R
import com.galvivik.pro.extensions.getUrlKey

internal class GetInfoRunnable(private val jsi: NewBrowserFragment.JSInterface, private val data: String) : Runnable {
    override fun run() {
        // Skips all work once the fragment is detached, because getString and the view model need
        // an attached fragment.
        if (!this.jsi.fragment.isAdded) {
            return
        }
        try {
            if (this.jsi.fragment.server != null) {
                this.jsi.fragment.server!!.setMobileScriptResult(true)
            }

            if (this.data.contains("\"blacklist\":true")) {
                this.jsi.fragment.sendErrorEvent("blacklisted")
            } else if (this.data.contains("offline live stream")) {
                this.jsi.fragment.sendErrorEvent("offline stream")
            } else if (this.data.contains("login required")) {
                this.jsi.fragment.sendErrorEvent("login required")
            } else if (this.data.contains("video unplayable")) {
                this.jsi.fragment.sendErrorEvent("video unplayable")
            } else if (this.data.contains("country restriction")) {
                this.jsi.fragment.sendErrorEvent("country restriction")
            } else if (this.data.contains("country binding")) {
                this.jsi.fragment.sendErrorEvent("country binding")
            } else if (this.data.contains("The download link not found")) {
                this.jsi.fragment.sendErrorEvent(this.jsi.fragment.getString(R.string.download_link_not_found))
            } else {
                // Reached only when no error marker matched; the action label depends on whether
                // the input was a search query or a link.
                this.jsi.fragment.analyticsHelper.sendEvent("main_screen", if (this.jsi.fragment.isQuery) "query_processed" else "link_processed", this.jsi.fragment.viewModel.url.getUrlKey())
                this.jsi.fragment.viewModel.jsonData.onNext(this.data)
            }
        } catch (e: IllegalStateException) {
        }
    }
}
