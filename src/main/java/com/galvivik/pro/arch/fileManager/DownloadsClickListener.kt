/*
 * Forwards any click on the attached view to the fragment's showDownloads.
 */
package com.galvivik.pro.arch.fileManager

import android.view.View

internal class DownloadsClickListener(private val fragment: FileManagerFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.showDownloads()
    }
}
