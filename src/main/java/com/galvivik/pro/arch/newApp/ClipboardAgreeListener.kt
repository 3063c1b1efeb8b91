/*
 * Handles agreeing in the copied-URL dialog: it logs the choice, opens the clipboard text as a URL
 * in the fragment and shows it in the search field.
 */
package com.galvivik.pro.arch.newApp

import android.content.DialogInterface
import com.galvivik.pro.R
import com.galvivik.pro.ui.MonitoringEditText
import kotlin.jvm.internal.Ref

internal class ClipboardAgreeListener(private val answered: Ref.BooleanRef, private val text: CharSequence, private val fragment: NewBrowserFragment) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        // Set first so the dismiss listener that shares this flag skips its cancel event.
        answered.element = true
        fragment.analyticsHelper.sendEvent("copiedurl_window", "click", "agree", firebaseKey = "copiedurl_window-agree")
        fragment.urlClicked(text.toString())
        fragment.view!!.findViewById<MonitoringEditText>(R.id.urlSearch)?.setText(text.toString())
        di?.dismiss()
    }
}
