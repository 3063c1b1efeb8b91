/*
 * Holds one file entry (name, path, extension, timestamps, size, duration, singer) and makes it
 * Parcelable so it can be passed between Android components. Three secondary constructors fill it
 * from a Parcel, from a bare file name, or from explicit values. writeToParcel and the Parcel
 * constructor must keep the same field order, because Parcel reads are positional. The date
 * property builds a display string from modifiedDate each time it is read.
 */
package com.galvivik.pro.model

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FileManagerItem() : Parcelable {
    lateinit var name: String
    var modifiedDate: Long = 0L
    lateinit var path: String
    lateinit var extension: String
    var type: String? = null
    var size: Long = 0L
    var dateModified:String=""
    var duration: Long = 0L
    var singer: String? = null
    lateinit var pathForHelper: String

    /**
     * Reads fields in exactly the order writeToParcel writes them; name, path and extension use
     * !!, so a null string in any of those slots throws.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()!!
        modifiedDate = parcel.readLong()
        path = parcel.readString()!!
        extension = parcel.readString()!!
        type = parcel.readString()
        size = parcel.readLong()
        duration = parcel.readLong()
        singer = parcel.readString()
    }

    constructor(name: String) : this() {
        // The extension is the text after the last dot: "clip.final.mp4" splits into three parts
        // and gives "mp4", while a name with no dot gives the whole name.
        val parts = name.split(".")
        this.name = name
        this.modifiedDate = 0
        this.path = ""
        this.pathForHelper = ""
        this.extension = parts[parts.size - 1]
        this.size = 0
        this.duration = 0
    }

    constructor(
        name: String,
        modifiedDate: Long,
        path: String,
        extension: String,
        size: Long,
        duration: Long,
        singer: String? = null
    ) : this() {
        this.name = name
        this.modifiedDate = modifiedDate
        this.path = path
        this.extension = extension
        this.size = size
        this.duration = duration
        this.singer = singer
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeLong(modifiedDate)
        parcel.writeString(path)
        parcel.writeString(extension)
        parcel.writeString(type)
        parcel.writeLong(size)
        parcel.writeLong(duration)
        parcel.writeString(singer)
    }

    val date: String get() {
        val dateFormat = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault())
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = modifiedDate
        return dateFormat.format(calendar.time);
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FileManagerItem> {
        override fun createFromParcel(parcel: Parcel): FileManagerItem {
            return FileManagerItem(parcel)
        }

        override fun newArray(size: Int): Array<FileManagerItem?> {
            return arrayOfNulls(size)
        }
    }
}
