package com.galvivik.pro.model

import java.io.Serializable

/**
 * Being a data class, equals and hashCode cover every constructor property, including the mutable
 * progress and state flags, so changing any of them changes equality and the hash.
 */
data class DownloadObject(
    var id: String,
    val url: String?,
    val parentUrl: String?,
    val name: String?,
    var subName: String?,
    var fps: String?,
    val isNoAudio: Boolean?,
    val title: String?,
    val image: String?,
    var fileSize: Long?,
    val duration: String?,

    var secondFileUrl: String? = null,
    var secondFileExtension: String? = null,
    var secondFileSize: Long? = null,
    var isCanceled: Boolean = false,
    var inProgress: Boolean = false,
    var isDeleted: Boolean = false,
    var downloadId: Int = -1,
    var firstUUID: String? = null,
    var secondUUID: String? = null,
    var outputUUID: String? = null,
    var firstProgress: Int? = null,
    var secondProgress: Int? = null,
    var completed: Boolean = false,
    var fileName: String? = null,
    var mainUrl: String? = null,
    var startTime: Long,
    var onlyAudio: Boolean? = null
) : Serializable {
    /**
     * A null subName gives "nullP" from the string template.
     */
    fun getSubNameFormatted(): String {
        return when {
            subName == Formats.HD || subName == Formats.FULL_HD -> "${subName}P HD"
            // 2K and 4K get fixed labels instead of the raw subName.
            subName == Formats.TWO_K -> "2K HD"
            subName == Formats.FOUR_K -> "4K HD"
            else -> "${subName}P"
        }
    }
}
