/*
 * Nine callbacks that take no arguments and return nothing; no implementation or caller is shown
 * alongside them.
 */
package com.galvivik.pro.arch.newApp

interface BrowserFragmentListener {
    fun hideBadge()

    fun showBadge()

    fun firstTabSelected()

    fun secondTabSelected()

    fun mustCheckPermission()

    fun closeActivity()

    fun goToDownloads()

    fun showInterestial()

    fun showFilesTooltip()
}
