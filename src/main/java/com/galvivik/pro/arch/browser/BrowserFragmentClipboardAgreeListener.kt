/*
 * Handles the confirm button of the copied-URL dialog. It marks the dialog answered, logs an agree
 * event, opens the copied text through urlClicked and dismisses the dialog.
 */
package com.galvivik.pro.arch.browser

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

internal class BrowserFragmentClipboardAgreeListener(
    private val answered: Ref.BooleanRef,
    private val text: CharSequence,
    private val fragment: BrowserFragment
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // Set before dismiss so the dismiss listener, which shares this ref, skips its cancel
        // event.
        answered.element = true
        fragment.analyticsHelper.sendEvent("copiedurl_window", "click", "agree", firebaseKey = "copiedurl_window-agree")
        fragment.urlClicked(text.toString())
        di?.dismiss()
    }

}
