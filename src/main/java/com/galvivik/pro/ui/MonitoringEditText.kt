/*
 * An AppCompatEditText that calls its listener's pastClicked after a paste from the text context
 * menu and after the IME Done action. In both cases it calls the listener only after the
 * superclass has handled the event, and it does nothing while listener is null.
 */
package com.galvivik.pro.ui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText

class MonitoringEditText : AppCompatEditText {
    var listener: MonitoringEditTextListener? = null

    interface MonitoringEditTextListener {
        fun pastClicked()
    }

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Super runs first, so pasted text is already in the field when pastClicked fires, and the
        // menu's consumed result is returned unchanged.
        val consumed = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.paste -> onTextPaste()
        }
        return consumed
    }

    override fun onEditorAction(actionCode: Int) {
        // The default action handling, including any OnEditorActionListener, runs before
        // pastClicked.
        super.onEditorAction(actionCode)
        when (actionCode) {
            EditorInfo.IME_ACTION_DONE -> {
                if (listener != null) listener!!.pastClicked()
            }
        }
    }

    private fun onTextPaste() {
        if (listener != null) {
            listener!!.pastClicked()
        }
    }
}
