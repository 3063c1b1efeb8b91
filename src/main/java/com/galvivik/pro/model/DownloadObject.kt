/*
 * Represents one downloadable format and its download progress, both as a Room table row and as a
 * Serializable object. Room builds rows through the primary constructor because both secondary
 * constructors are marked @Ignore. Each secondary constructor sets startTime to 0. The web-service
 * constructor generates a random UUID for id and stores host in parentUrl and quality in name. The
 * youtube-dl constructor takes the id from its caller and stores extractedUrl in parentUrl and ext
 * in name.
 */
package com.galvivik.pro.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.io.Serializable
import java.util.UUID

/**
 * The id is the Room primary key; every field after duration except startTime has a default, so a
 * new format starts not in progress and not completed, with no progress and no second file, while
 * startTime must always be supplied.
 */
@Entity
data class DownloadObject(
    @PrimaryKey var id: String,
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

    /** A format found by the web service (JsonParseHelper). */
    @Ignore
    constructor(host: String?, title: String?, duration: String?, linkToThumbImage: String?, subName: String?,
                fileSize: Long?, noAudio: Boolean?, linkToDownload: String?, quality: String?, audio: Boolean? = null) :
            this(UUID.randomUUID().toString(), linkToDownload, host, quality, subName, null, noAudio, title,
                linkToThumbImage, fileSize, duration, startTime = 0, onlyAudio = audio)

    /** A format found by youtube-dl (BrowserViewModel). */
    @Ignore
    constructor(uid: String, url: String?, mainUrl: String?, ext: String?, subName: String?, fps: String?,
                isNoAudio: Boolean?, fileName: String?, imageUrl: String?, fileSize: Long?, duration: String?,
                isStereoscopic3D: Boolean?, is360Star: Boolean?, isAudio140: Boolean?, onlyAudio: Boolean? = null,
                extractedUrl: String?) :
            this(uid, url, extractedUrl, ext, subName, fps, isNoAudio, fileName, imageUrl, fileSize, duration,
                mainUrl = mainUrl, startTime = 0, onlyAudio = onlyAudio)

    /**
     * Builds a display label from subName; when no case matches, P is appended, so a subName of
     * "480" gives "480P", and a null subName gives "nullP".
     */
    val subNameFormatted: String
        get() = when {
            // HD and full HD keep the number and add a "P HD" suffix, whereas 2K and 4K below
            // replace it with a fixed label.
            subName == Formats.HD || subName == Formats.FULL_HD -> "${subName}P HD"
            subName == Formats.TWO_K -> "2K HD"
            subName == Formats.FOUR_K -> "4K HD"
            else -> "${subName}P"
        }
}
