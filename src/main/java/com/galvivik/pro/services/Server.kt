/*
 * Runs a NanoHTTPD server on localhost port 8080 that serves three kinds of page: the playlists
 * script at mobile_script.html, the stored response text at savefrom_response.html, and the blank
 * favicon page for any other path. Store the response with setSfResponse before the iframe
 * requests it.
 */
package com.galvivik.pro.services

import fi.iki.elonen.NanoHTTPD

import java.io.IOException

class Server : NanoHTTPD("localhost", 8080) {

    private var mSfResponse: String? = null
    private var mobileScriptResultListener: MobileScriptResultListener? = null
    private var mMobileScriptResult: Boolean = false

    override fun serve(session: IHTTPSession): Response {
        when (session.uri) {
            "/android_asset/mobile_script.html" ->
                return newFixedLengthResponse(MobileScript.playlistsMobileScript)
            "/android_asset/savefrom_response.html" ->
                return newFixedLengthResponse(mSfResponse)
        }
        // A request for any other path tells the listener, but only while no result has been
        // flagged through setMobileScriptResult.
        if (!mMobileScriptResult) mobileScriptResultListener?.onNoMobileScriptResult()
        return newFixedLengthResponse(MobileScript.favicon)
    }

    fun setSfResponse(mSfResponse: String?) {
        this.mSfResponse = mSfResponse
    }

    fun setMobileScriptResultListener(mobileScriptResultListener: MobileScriptResultListener?) {
        this.mobileScriptResultListener = mobileScriptResultListener
    }

    fun setMobileScriptResult(result: Boolean) {
        mMobileScriptResult = result
    }

    companion object {
        private var server: Server? = null

        /**
         * Creates the shared instance on the first call and returns that same one afterwards;
         * NanoHTTPD only listens once start is called.
         */
        @Throws(IOException::class)
        fun getServer(): Server {
            if (server == null) server = Server()
            return server as Server
        }

        private fun setServer(server: Server) {
            Companion.server = server
        }
    }

    interface MobileScriptResultListener {
        fun onNoMobileScriptResult()
    }

}
