/*
 * Two callbacks that DownloadStartDialogFragment invokes, one from each of its two buttons.
 */
package com.galvivik.pro.arch.newApp

interface DownloadStartDialogClickListener {
    fun stayOnPage()
    fun goToDownloadsClick()
}
