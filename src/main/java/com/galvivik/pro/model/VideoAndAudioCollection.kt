/*
 * Groups video and audio download objects; only the video list can be reassigned.
 */
package com.galvivik.pro.model

data class VideoAndAudioCollection(var videos : List<DownloadObject>, val audios : List<DownloadObject>)
