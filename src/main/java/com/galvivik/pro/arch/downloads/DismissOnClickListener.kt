/*
 * Click handler that asks the fragment's listener to dismiss the downloads screen, and does
 * nothing when no listener is set.
 */
package com.galvivik.pro.arch.downloads

import android.view.View

internal class DismissOnClickListener(private val fragment: DownloadsFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.listener?.dismissDownloadsFragment()
    }
}
