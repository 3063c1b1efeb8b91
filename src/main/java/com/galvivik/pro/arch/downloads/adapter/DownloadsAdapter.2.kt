package com.galvivik.pro.arch.downloads.adapter

/**
 * View type ids for the adapter's row states; each value must stay distinct.
 */
private const val DOWNLOADING_TYPE = 0
private const val PAUSED_TYPE = 1
private const val DOWNLOADED_TYPE = 2
