/*
 * Handles declining in the copied-URL dialog: it marks the shared flag answered so the dismiss
 * listener logs no cancel, sends a disagree event and closes the dialog.
 */
package com.galvivik.pro.arch.newApp

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class ClipboardDisagreeListener(private val answered: Ref.BooleanRef, private val fragment: NewBrowserFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        answered.element = true
        fragment.analyticsHelper.sendEvent("copiedurl_window", "click", "disagree", firebaseKey = "copiedurl_window-disagree")
        di?.dismiss()
    }
}
