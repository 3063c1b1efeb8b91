/*
 * Shows a rename dialog for one FileManagerItem and reports the chosen name to a listener.
 * newInstance puts the item into the arguments Bundle, and onCreate reads it back and keeps its
 * name as oldName for comparison. onViewCreated fills the edit field and wires the buttons. Rename
 * passes the filtered text and the original item to the listener. If no listener is assigned,
 * pressing Rename with a valid name only closes the dialog.
 */
package com.galvivik.pro.arch.videos.rename

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galvivik.pro.R
import com.galvivik.pro.extensions.filterName
import com.galvivik.pro.model.FileManagerItem

class RenameDialogFragment : DialogFragment() {

    /**
     * Must be assigned by the host after creation because it is not stored in the arguments
     * Bundle.
     */
    var listener: RenameDialogFragmentListener? = null

    private lateinit var item: FileManagerItem
    private lateinit var oldName: String

    companion object {

        @JvmStatic
        fun newInstance(item: FileManagerItem): RenameDialogFragment {
            val fragment = RenameDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable(fragment.itemTag, item)
            fragment.arguments = bundle

            return fragment
        }
    }

    /**
     * An instance field, so newInstance reads it from the fragment it has just built; writing and
     * reading the argument therefore use the same key.
     */
    private val itemTag = "itemTag"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requires creation through newInstance: with no arguments the cast of null fails and
        // onCreate throws.
        item = arguments?.getParcelable<FileManagerItem>(itemTag) as FileManagerItem
        oldName = item.name
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_rename, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.let {
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Runs in onStart because the dialog window exists by then; the width comes from a
            // dimension resource and the height follows the content.
            it.window?.setLayout(resources.getDimensionPixelOffset(R.dimen.payment_dialog_width), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.name).setText(item.name)

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }

        view.findViewById<TextView>(R.id.rename).setOnClickListener {
            val newName = view.findViewById<EditText>(R.id.name).text.toString()
            // Only a non-blank name that differs from the current one triggers a rename
            if (newName.isNotBlank() && newName != oldName) {
                // The text is read again and passed through filterName, so the listener may
                // receive a name that differs from what was typed.
                listener?.rename(
                    view.findViewById<EditText>(R.id.name).text.toString().filterName(),
                    item
                )
                // Reached only after a valid name, so a blank or unchanged entry leaves the dialog
                // open.
                dismiss()
            }
        }
    }

    // ==================================== RenameDialogFragmentListener ====================================

    interface RenameDialogFragmentListener {
        /**
         * Called with the filtered new name and the same item instance that was passed to
         * newInstance.
         */
        fun rename(newName: String, item: FileManagerItem)
    }

    // ==================================== /RenameDialogFragmentListener ====================================
}
