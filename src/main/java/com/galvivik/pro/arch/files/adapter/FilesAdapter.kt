/*
 * Shows file-manager entries (folders and files) as list rows with an icon, name and modified
 * date, and turns user actions on a row into calls on an outside listener. A tap on a row picks
 * one listener callback from the item's extension and format. The row's menu area opens a popup
 * whose choices each send an analytics event and then call the listener or share the file. Every
 * handler reads `items`, `isCopyMode` and `isDownloadsMode` when the action happens, so flag
 * changes apply at once without a rebind. Without a listener, taps and menu actions other than
 * sharing do nothing.
 */
package com.galvivik.pro.arch.files.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvivik.pro.R
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DateFormatHelper
import com.galvivik.pro.helper.FOLDER
import com.galvivik.pro.helper.FileFormatHelper
import com.galvivik.pro.model.AnalyticsConstants
import com.galvivik.pro.model.FileManagerItem
import java.io.File

class FilesAdapter(
    private val context: Context,
    private val analyticsHelper: AnalyticsHelper
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks for every row action. The adapter does no file work itself except sharing;
     * opening, copying, moving, renaming and deleting are left to the implementer.
     */
    interface FilesAdapterListener {
        fun delete(item: FileManagerItem)
        fun copy(item: FileManagerItem)
        fun move(item: FileManagerItem)
        fun rename(item: FileManagerItem)
        fun openFolder(path: String)
        fun openVideo(item: FileManagerItem)
        fun openImage(item: FileManagerItem)
        fun openPdf(item: FileManagerItem)
        fun openAudio(item: FileManagerItem)
        fun openUnsupportedFile(item: FileManagerItem)
    }

    var listener: FilesAdapterListener? = null
    /**
     * While true, taps on non-folder rows are ignored and the row menu never opens, so only
     * navigation into folders is possible.
     */
    var isCopyMode = false
    /**
     * While true, the menu hides "move to" and "copy to", and analytics events are tagged
     * "downloads" instead of "files".
     */
    var isDownloadsMode = false
    /**
     * Only assigning a new list refreshes the view; changing the current list in place sends no
     * notification.
     */
    var items = ArrayList<FileManagerItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.recycler_item_file_new, parent, false)
        )
    }

    override fun getItemCount(): Int = items.size

    /**
     * The cast holds because `onCreateViewHolder` only ever creates this adapter's `ViewHolder`.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bind(items[position])
    }

    inner class ViewHolder(val view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * Listeners are attached once per holder and look up `items[adapterPosition]` when fired
         * instead of capturing an item, so a recycled holder always acts on the row it currently
         * shows.
         */
        init {
            view.setOnClickListener {
                // A row being removed or rebound has no position, so the tap is dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                if (isCopyMode && items[adapterPosition].extension != FOLDER) {
                    return@setOnClickListener
                }
                val item = items[adapterPosition]
                // The first matching branch wins, so order matters: folder, then video and image
                // by their icon, then audio, then PDF. For example, an extension whose icon is
                // VIDEO goes to `openVideo` even if `isAudio` would also match.
                when {
                    item.extension == FOLDER -> listener?.openFolder(item.path)
                    FileFormatHelper.getIcon(item.extension) == FileFormatHelper.VIDEO -> listener?.openVideo(
                        item
                    )
                    FileFormatHelper.getIcon(item.extension) == FileFormatHelper.IMAGE -> listener?.openImage(
                        item
                    )
                    FileFormatHelper.isAudio(item) -> listener?.openAudio(item)
                    FileFormatHelper.isPdf(item) -> listener?.openPdf(item)
                    else -> listener?.openUnsupportedFile(item)
                }
            }
            view.findViewById<View>(R.id.viewClickAreaMenu).setOnClickListener {
                createMenu(it)
            }
        }

        /**
         * Folders get a fixed icon, video and image files load a preview from their path through
         * Glide, and all other files get the icon resource that `getIcon` returns for the
         * extension.
         */
        fun bind(item: FileManagerItem) {
            if (item.extension == FOLDER) {
                view.findViewById<ImageView>(R.id.imageViewIcon)
                    .setImageResource(R.drawable.ic_folder)
            } else if (FileFormatHelper.getIcon(item.extension) == FileFormatHelper.VIDEO || FileFormatHelper.getIcon(
                    item.extension
                ) == FileFormatHelper.IMAGE
            ) {
                Glide.with(context).load(item.path).centerInside()
                    .into(view.findViewById(R.id.imageViewIcon))
            } else {
                view.findViewById<ImageView>(R.id.imageViewIcon)
                    .setImageResource(FileFormatHelper.getIcon(item.extension))
            }
            view.findViewById<TextView>(R.id.textViewName).text = item.name
            view.findViewById<TextView>(R.id.textViewModifiedDate).text =
                DateFormatHelper.getDateFromLong(item.modifiedDate)
        }

        private fun createMenu(view: View) {
            if (isCopyMode) return
            val menu = PopupMenu(context, view)
            // Returning true from the handler marks the menu click as handled, even when the row
            // has lost its position.
            menu.setOnMenuItemClickListener {
                // The row may have been removed or rebound while the menu was open.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnMenuItemClickListener true
                when (it.itemId) {
                    R.id.openWith -> {
                        sendEvent("open_with")
                        // Reuses the row's click handler, so "open with" follows the same
                        // extension-based routing as a tap.
                        this@ViewHolder.view.performClick()
                    }
                    R.id.share -> {
                        sendEvent("share")
                        shareFile(items[adapterPosition])
                    }
                    R.id.copyTo -> {
                        sendEvent("copy_to")
                        listener?.copy(items[adapterPosition])
                    }
                    R.id.moveTo -> {
                        sendEvent("move_to")
                        listener?.move(items[adapterPosition])
                    }
                    com.galvivik.pro.vd4fb.R.id.rename -> {
                        sendEvent("rename")
                        listener?.rename(items[adapterPosition])
                    }
                    com.galvivik.pro.vd4fb.R.id.delete -> {
                        sendEvent("delete")
                        listener?.delete(items[adapterPosition])
                    }
                }
                true
            }
            // Entries are hidden after inflation and before `show`, so the popup only ever lists
            // the allowed actions.
            menu.menuInflater.inflate(R.menu.file_manager_directory_kebab_menu, menu.menu)
            // Folders cannot be opened with another app or shared, so those entries are removed
            // for them.
            if (items[adapterPosition].extension == FOLDER) {
                menu.menu.findItem(R.id.openWith).isVisible = false
                menu.menu.findItem(R.id.share).isVisible = false
            }
            if (isDownloadsMode) {
                menu.menu.findItem(R.id.moveTo).isVisible = false
                menu.menu.findItem(R.id.copyTo).isVisible = false
            }
            // Force the popup to show item icons through its hidden helper
            try {
                // Looks for the popup's `mPopup` field by reflection and calls
                // `setForceShowIcon(true)` on it. Any failure is swallowed, and the menu then
                // shows without icons.
                val fields = menu.javaClass.declaredFields
                for (field in fields) {
                    if ("mPopup" == field.name) {
                        field.isAccessible = true
                        val menuPopupHelper = field.get(menu)
                        val classPopupHelper = Class.forName(menuPopupHelper.javaClass.name)
                        val setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon",
                            Boolean::class.javaPrimitiveType
                        )
                        setForceIcons.invoke(menuPopupHelper, true)
                        break
                    }
                }
            } catch (e: Exception) {
            }
            menu.show()
        }

        /**
         * Logs category "storage" and action "file_menu", labelled with the menu key, plus the
         * item's extension as file format and the storage place. It is skipped if the row has no
         * position.
         */
        internal fun sendEvent(key: String) {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            analyticsHelper.sendEvent(
                "storage", "file_menu", key,
                customParam = items[adapterPosition].extension,
                customKey = AnalyticsConstants.FILE_FORMAT,
                customParam2 = if (isDownloadsMode) "downloads" else "files",
                customKey2 = AnalyticsConstants.STORAGE_PLACE
            )
        }

        internal fun shareFile(item: FileManagerItem) {
            // `FileProvider` throws if the path lies outside the roots configured for this
            // authority, and that exception is not caught here.
            val uri =
                FileProvider.getUriForFile(context, "com.galvivik.pro.vd4fb.provider", File(item.path))
            val intent = Intent(Intent.ACTION_SEND, uri)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, uri)
            // Lets the receiving app read the content URI without needing storage permission of
            // its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The MIME type comes from `FileFormatHelper`, so the chooser only offers apps that
            // accept this kind of file.
            intent.type = FileFormatHelper.getType(item)
            context.startActivity(
                Intent.createChooser(
                    intent,
                    context.resources.getString(R.string.share)
                )
            )
        }
    }
}
