/*
 * A process-wide singleton holding the current format collection and the completed downloads.
 */
package com.galvivik.pro.model

object DownloadObjectContainer {
    var list: VideoAndAudioCollection? = null
    var completed: MutableList<DownloadObject> = ArrayList()
}
