/*
 * Lists, deletes, renames and copies files on shared external storage, and collects video, audio
 * and image entries from the Android media store. Each listing puts FileManagerItem objects into a
 * HashSet, and the private sort extension then orders them by the sort type held in Authentication
 * and drops flac entries before returning an ArrayList. After changes on disk, scanMedia
 * broadcasts ask the media scanner to reread the affected paths, so later media-store queries from
 * getVideos, getAudios and getImages see new, renamed or removed files. The only shared state is
 * the context and the sort setting, which is read on every call.
 */
package com.galvivik.pro.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.galvivik.pro.DOWNLOAD_DIRECTORY
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.RenameFile
import com.galvivik.pro.model.SortType
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.channels.FileChannel

/**
 * Marker that getFiles stores as the extension of directory items, so folders can be told apart
 * from files.
 */
const val FOLDER = "folder"

class FileManagerHelper(
    private val context: Context,
    private val authentication: Authentication
) {

    /**
     * Lists only the plain files directly under the storage root plus DOWNLOAD_DIRECTORY and does
     * not enter subfolders. If the directory is missing or can't be read, listFiles returns null
     * and the result is an empty list.
     */
    fun getDownloads(): ArrayList<FileManagerItem> {
        val path = Environment.getExternalStorageDirectory().toString() + DOWNLOAD_DIRECTORY
        val directory = File(path)

        val list = HashSet<FileManagerItem>()
        directory.listFiles()?.forEach {
            if (!it.isDirectory) {
                // File.extension is the text after the last dot, so 'clip.tar.gz' gives 'gz' and a
                // name without a dot gives an empty string.
                list.add(
                    FileManagerItem(
                        name = it.name,
                        modifiedDate = it.lastModified(),
                        path = it.path,
                        extension = it.extension,
                        size = it.length(),
                        duration = 0
                    )
                )
            }
        }

        return list.sort()
    }

    /**
     * Works like getDownloads, but the folder is fixed to Download under the storage root.
     */
    fun getDownloadFolder(): ArrayList<FileManagerItem> {
        val path = Environment.getExternalStorageDirectory().toString() + "/Download"
        val directory = File(path)

        val list = HashSet<FileManagerItem>()
        directory.listFiles()?.forEach {
            if (!it.isDirectory) {
                list.add(
                    FileManagerItem(
                        name = it.name,
                        modifiedDate = it.lastModified(),
                        path = it.path,
                        extension = it.extension,
                        size = it.length(),
                        duration = 0
                    )
                )
            }
        }

        return list.sort()
    }

    fun getFiles(path: String): ArrayList<FileManagerItem> {
        var complete = path
        // An empty path means the storage root. Folders and files at that one level are both
        // listed.
        if (complete.isEmpty()) {
            complete = Environment.getExternalStorageDirectory().toString()
        }

        val directory = File(complete)
        val list = ArrayList<FileManagerItem>()

        directory.listFiles()?.forEach {
            if (it.isDirectory) {
                // Folders carry the FOLDER marker and size 0, so sorting by size puts them first,
                // among the smallest entries.
                list.add(
                    FileManagerItem(
                        name = it.name,
                        modifiedDate = it.lastModified(),
                        path = it.path,
                        extension = FOLDER,
                        size = 0,
                        duration = 0
                    )
                )
            } else {
                // Here the extension comes from the file URI through MimeTypeMap rather than from
                // File.extension.
                val fileUrl = Uri.fromFile(File(it.path)).toString()
                list.add(
                    FileManagerItem(
                        name = it.name,
                        modifiedDate = it.lastModified(),
                        path = it.path,
                        extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl),
                        size = it.length(),
                        duration = 0
                    )
                )
            }
        }

        // The copy into a HashSet lets this list share the sort extension. The set's own order is
        // discarded there.
        return list.toHashSet().sort()
    }

    /**
     * Reads every video row on external storage from the media store with no selection and no sort
     * order, so only sort decides the order.
     */
    fun getVideos(): ArrayList<FileManagerItem> {
        val videoList: HashSet<FileManagerItem> = HashSet()
        val projection =
            arrayOf(
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DISPLAY_NAME
            )

        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        try {
            // On an empty cursor moveToFirst returns false and the first read throws. The catch
            // below absorbs that, so the result is empty.
            cursor?.moveToFirst()

            while (true) {
                // A null cursor returns an empty list at once. The finally still runs, and the
                // safe call skips the close.
                if (cursor == null) return ArrayList()
                // The subtype after '/' becomes the extension, so 'video/mp4' gives 'mp4' and
                // 'video/x-matroska' is relabelled 'webm'. A MIME value without '/' throws here,
                // which ends the loop and keeps the rows read so far.
                var type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)).split("/")[1]
                if (type == "x-matroska") {
                    type = "webm"
                }

                // DATE_MODIFIED is in seconds. Multiplying by 1000 gives milliseconds to match
                // File.lastModified, so 1700000000 becomes 1700000000000.
                videoList.add(
                    FileManagerItem(
                        name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)),
                        modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000L,
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)),
                        extension = type,
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)),
                        duration = 0
                    )
                )

                // moveToNext returns false after the last row, and that is the loop's normal exit.
                if (!cursor.moveToNext()) {
                    break
                }
            }
        } catch (e: Exception) {
            // On any failure the items already added are kept and still go through sorting.
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        return videoList.sort()
    }

    /**
     * Orders by the sort type read from authentication at call time: DATE puts the newest first,
     * SIZE the smallest first, and any other value sorts by name ascending. Items whose extension
     * is 'flac' in any letter case, 'FLAC' included, are then removed.
     */
    private fun HashSet<FileManagerItem>.sort() : ArrayList<FileManagerItem> {
        val data = this.toList()
        return ArrayList(when(authentication.sort) {
            SortType.DATE -> data.sortedByDescending { item -> item.modifiedDate }
            SortType.SIZE -> data.sortedBy { item -> item.size }
            else -> data.sortedBy { item -> item.name }
        }.filter {
            // TODO: Filter formats
            it.extension.lowercase() != "flac"
        })
    }

    /**
     * Walks the cursor the same way as getVideos, but over audio rows, and also stores ARTIST as
     * singer.
     */
    fun getAudios(): ArrayList<FileManagerItem> {
        val audios: HashSet<FileManagerItem> = HashSet()
        val cursor = context.contentResolver
            .query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.DISPLAY_NAME
                ),
                null,
                null,
                null
            )

        try {
            cursor?.moveToFirst()
            while (true) {
                if (cursor == null) return ArrayList()
                // Audio MIME values such as 'audio/mpeg' yield 'mpeg' here, not the file's suffix.
                var type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)).split("/")[1]
                if (type == "x-matroska") {
                    type = "webm"
                }

                audios.add(
                    FileManagerItem(
                        name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)),
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)),
                        modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L,
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)),
                        extension = type,
                        duration = 0,
                        singer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                    )
                )

                if (!cursor.moveToNext()) {
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        return audios.sort()
    }

    /**
     * The image counterpart of getVideos. For example, 'image/jpeg' yields the extension 'jpeg'.
     */
    fun getImages(): ArrayList<FileManagerItem> {
        val imagesList: HashSet<FileManagerItem> = HashSet()
        val projection =
            arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DISPLAY_NAME
            )

        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            null
        )

        try {
            cursor?.moveToFirst()

            while (true) {
                if (cursor == null) return ArrayList()
                var type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)).split("/")[1]
                if (type == "x-matroska") {
                    type = "webm"
                }

                imagesList.add(
                    FileManagerItem(
                        name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)),
                        modifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)) * 1000L,
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),
                        extension = type,
                        size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)),
                        duration = 0
                    )
                )

                if (!cursor.moveToNext()) {
                    break
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor?.close()
        }

        return imagesList.sort()
    }

    /**
     * Splits a path into breadcrumb parts whose first element is the full storage root. For
     * example, root '/storage/emulated/0' and path '/storage/emulated/0/Download/a' give
     * ['/storage/emulated/0', 'Download', 'a'].
     */
    fun getPathItems(path: String): ArrayList<String> {
        val pathList = ArrayList<String>()
        // The root itself comes back as a single element and is not split.
        if (path == Environment.getExternalStorageDirectory().toString()) {
            pathList.add(path)
            return pathList
        }

        pathList.add(Environment.getExternalStorageDirectory().toString())

        // A path outside the root is left unchanged by replace, so '/x/y' splits into an empty
        // first part followed by 'x' and 'y'.
        path.replace(pathList[0] + "/", "").split("/").forEach {
            pathList.add(it)
        }

        return pathList
    }

    /**
     * Broadcasts a media-scanner request for this path so the media store rereads that entry.
     * Deletes, renames and copies call it so that later media queries reflect the change.
     */
    fun scanMedia(path: String) {
        val file = "file://$path"
        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).also {
            it.data = Uri.parse(file)
            context.sendBroadcast(it)
        }
    }

    /**
     * Tries three ways in turn, each only while the file still exists: delete by the given path,
     * then by the canonical path, then Context.deleteFile with just the name, which works on the
     * app's private files directory.
     */
    fun remove(path: String) {
        val file = File(path)

        file.delete()
        if (file.exists()) {
            file.canonicalFile.delete()
            if (file.exists()) {
                context.applicationContext.deleteFile(file.name)
            }
        }
    }

    /**
     * Empties a directory one level here and hands deeper folders to deleteDirectory. Each file is
     * announced to the media scanner before it is deleted.
     */
    fun deleteFile(path: String) {
        val file = File(path)
        if (file.isDirectory) {
            file.listFiles().forEach {
                if (it.isDirectory) {
                    deleteDirectory(it)
                } else {
                    scanMedia(it.path)
                    it.delete()
                }
            }
            // The folder is deleted last because File.delete removes only empty directories.
            file.delete()
            return
        }

        // A single file gets the same fallback chain as remove, and an IOException from
        // canonicalFile is caught.
        scanMedia(path)
        file.delete()
        if (file.exists()) {
            try {
                file.canonicalFile.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (file.exists()) {
                context.applicationContext.deleteFile(file.name)
            }
        }
    }

    /**
     * Recursive helper for deleteFile. A path that doesn't exist is ignored.
     */
    private fun deleteDirectory(file: File) {
        if (file.exists()) {
            if (file.isDirectory) {
                file.listFiles().forEach {
                    if (it.isDirectory) {
                        deleteDirectory(it)
                        // Skips the scan and delete for subfolders, because the recursive call has
                        // already removed them.
                        return@forEach
                    }

                    scanMedia(it.path)
                    it.delete()
                }
            }

            file.delete()
        }
    }

    /**
     * For a folder, the file paths inside are collected before the rename, so each old path can be
     * rescanned afterwards and the media store can drop entries that no longer exist.
     */
    fun rename(item: RenameFile) {
        val file = File(item.item.path)
        if (file.isDirectory) {
            val files = getFilesFromFolder(item.item.path, ArrayList())
            renameFile(item)
            files?.forEach {
                scanMedia(it)
            }
            return
        }

        renameFile(item)
    }

    private fun renameFile(item: RenameFile) {
        val from = File(item.item.path)

        val oldPath = item.item.path
        // The new name stays in the same parent folder. A refused rename leaves the item as it
        // is; otherwise its path and name are updated and both paths are rescanned.
        val to = File(from.parentFile, item.name)
        if (!from.renameTo(to)) return
        item.item.path = to.path
        item.item.name = item.name

        scanMedia(item.item.path)
        scanMedia(oldPath)
    }

    /**
     * Adds every file path below path to the shared list, depth first. It returns null only when
     * the top folder can't be listed; subfolders that can't be listed are skipped.
     */
    private fun getFilesFromFolder(path : String, list : ArrayList<String>) : ArrayList<String>? {
        val files = File(path).listFiles() ?: return null
        files.forEach {
            if (!it.isDirectory) list.add(it.path) else getFilesFromFolder("$path/${it.name}", list)
        }
        return list
    }

    /**
     * Copies a file, or a whole tree recursively, and creates destination folders as needed. Any
     * exception stops the copy and is caught here without being rethrown.
     */
    fun copyFileOrDirectory(srcDir: String, dstDir: String) {
        try {
            val src = File(srcDir)
            val dst = File(dstDir)

            if (src.isDirectory) {
                val files = src.list()
                val filesLength = files?.size ?: 0

                if (!dst.exists()) {
                    dst.mkdirs()
                }

                var i = 0
                while (i < filesLength) {
                    val srcChild = File(src, files?.get(i) ?: continue).path
                    // Child names are reused unchanged, so copying /a to /b places /a/x at /b/x.
                    val dstChild = dst.path + "/" + files[i]
                    copyFileOrDirectory(srcChild, dstChild)
                    i++
                }
            } else {
                copyFile(src, dst)
            }
        } catch (e: Exception) {
            val errors = StringWriter()
            e.printStackTrace(PrintWriter(errors))
        }
    }

    /**
     * Creates the parent folders and an empty target first. It then copies all bytes from position
     * 0 by channel transfer, replacing any existing content, and asks the media scanner to index
     * the copy.
     */
    private fun copyFile(sourceFile: File, destFile: File) {
        if (!destFile.parentFile.exists()) destFile.parentFile.mkdirs()
        if (!destFile.exists()) destFile.createNewFile()
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(sourceFile).channel
            destination = FileOutputStream(destFile).channel
            destination.transferFrom(source, 0, source.size())
            // The channels are closed before scanning so the scanner reads the finished file. On
            // the error path the finally closes them, and closing an already-closed channel does
            // nothing.
            source.close()
            destination.close()
            scanMedia(destFile.path)
        } finally {
            destination?.close()
            source?.close()
        }
    }

}
