/*
 * The single callback through which LinkResolutionAdapter reports the item whose icon was tapped.
 */
package com.galvivik.pro.arch.newApp

import com.galvivik.pro.model.DownloadObject

interface LinkResolutionClickListener {
    fun onLinkItemCLick(item: DownloadObject)
}
