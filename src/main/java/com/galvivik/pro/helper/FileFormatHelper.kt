/*
 * Maps file extensions to display icons, MIME types and audio or PDF checks, and strips an
 * extension from a file name. getIcon returns either a drawable resource or one of two marker
 * codes, while getType feeds intent-style MIME strings. Every lookup lowercases the extension
 * first, so "MP4" and "mp4" match alike.
 */
package com.galvivik.pro.helper

import com.galvivik.pro.R
import com.galvivik.pro.model.FileManagerItem
import java.util.Locale

object FileFormatHelper {

    /**
     * VIDEO and IMAGE are marker codes returned by getIcon in place of a drawable, telling callers
     * to show a preview instead.
     */
    const val VIDEO = 22
    const val IMAGE = 11

    fun getIcon(fileFormat: String): Int {
        // Locale.ROOT keeps lowercasing locale-independent, whereas the other lookups use the
        // default locale.
        return when (fileFormat.toLowerCase(Locale.ROOT)) {
            "png", "jpg", "jpeg" -> IMAGE

            "3gp", "3gpp", "mp4", "webm" -> VIDEO

            "doc", "docx" -> R.drawable.ic_word

            "mp3", "m4a", "midi", "mid", "mpeg", "ogg" -> R.drawable.ic_audio_downloads

            "pdf" -> R.drawable.ic_pdf

            "xls", "xlsx" -> R.drawable.ic_excel

            else -> R.drawable.ic_undefined_file
        }
    }

    /**
     * Covers more extensions than getIcon; for example "pptx" gets its own MIME type here, while
     * getIcon shows it with the undefined-file icon.
     */
    fun getType(item: FileManagerItem): String {
        return when (item.extension.toLowerCase(Locale.getDefault())) {

            "png", "jpg", "jpeg" -> "image/*"

            "3gp", "3gpp", "mp4", "webm" -> "video/*"

            "doc" -> "application/msword"

            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"

            "mp3", "m4a", "midi", "mid", "mpeg", "ogg" -> "audio/*"

            "pdf" -> "application/pdf"

            "pot", "pps", "ppt", "ppa" -> "application/vnd.ms-powerpoint"

            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

            "xls" -> "application/vnd.ms-excel"

            "txt" -> "text/plain"

            "zip" -> "application/zip"

            "rar" -> "application/x-rar-compressed"

            else -> "application/*"
        }
    }

    /**
     * The audio list matches the audio group in getIcon and getType.
     */
    fun isAudio(item: FileManagerItem): Boolean {
        return when (item.extension.toLowerCase(Locale.getDefault())) {
            "mp3", "mid", "midi", "mpeg", "m4a", "ogg" -> true
            else -> false
        }
    }

    fun isPdf(item: FileManagerItem): Boolean {
        return when (item.extension.toLowerCase(Locale.getDefault())) {
            "pdf" -> true
            else -> false
        }
    }

    fun getFileNameWithoutExtension(name: String, fileExtension: String): String {
        // The suffix is cut by length alone, without checking that name ends with it. "a.mp4"
        // gives "a", while ".mp4" (4 chars, not over 3 + 1) is returned unchanged.
        return if (name.length > fileExtension.length + 1) {
            // For "song.mp3" with extension "mp3", 3 + 1 = 4 characters are dropped, leaving
            // "song".
            name.substring(0, name.length - ((fileExtension.length) + 1))
        } else {
            name
        }
    }
}
