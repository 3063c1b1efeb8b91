/*
 * Whenever the copied-URL dialog is dismissed, a cancel event is logged only if neither button
 * handler has set the shared answered flag first.
 */
package com.galvivik.pro.arch.newApp

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class ClipboardDismissListener(private val answered: Ref.BooleanRef, private val fragment: NewBrowserFragment) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        if (!answered.element)
            fragment.analyticsHelper.sendEvent("copiedurl_window", "cancel", "true")
    }
}
