/*
 * Handles the decline button of the copied-URL dialog. It marks the shared ref answered so
 * dismissing does not also log a cancel, then logs disagree and closes.
 */
package com.galvivik.pro.arch.browser

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

internal class BrowserFragmentClipboardDisagreeListener (
    private val answered: Ref.BooleanRef,
    private val fragment: BrowserFragment
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        answered.element = true
        fragment.analyticsHelper.sendEvent("copiedurl_window", "click", "disagree", firebaseKey = "copiedurl_window-disagree")
        di?.dismiss()
    }

}
