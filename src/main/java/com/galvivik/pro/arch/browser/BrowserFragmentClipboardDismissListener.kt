/*
 * Fires on every dismissal of the copied-URL dialog, but logs a cancel event only when neither
 * button listener has set the shared answered flag first.
 */
package com.galvivik.pro.arch.browser

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

internal class BrowserFragmentClipboardDismissListener(
    private val answered: Ref.BooleanRef,
    private val fragment: BrowserFragment
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        if (!answered.element)
            fragment.analyticsHelper.sendEvent("copiedurl_window", "cancel", "true")
    }

}
