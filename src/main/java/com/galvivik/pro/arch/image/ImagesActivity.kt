/*
 * Pages through App.images full screen in a ViewPager2, with one FullScreenImageFragment per item,
 * starting at the position passed in the intent. Deleting asks for confirmation, removes the file
 * through FileManagerHelper and rescans media. It then drops the item from the list and sets the
 * adapter again so the pages are rebuilt, and it closes the activity once no images remain. It
 * also shows the download-completed snackbar when the app-wide flag turns true, and then resets
 * the flag.
 */
package com.galvivik.pro.arch.image

import android.content.DialogInterface
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.galvivik.pro.App
import com.galvivik.pro.R
import com.galvivik.pro.helper.FileManagerHelper
import com.galvivik.pro.model.FileManagerItem
import org.koin.android.ext.android.getKoin

class ImagesActivity : AppCompatActivity() {

    /**
     * Fetched from the Koin root scope on first use, which is the first delete, with no qualifier
     * and no parameters.
     */
    private val fileManagerHelper: FileManagerHelper by lazy {
        getKoin().rootScope.get<FileManagerHelper>(
            FileManagerHelper::class, null,
            null
        )
    }
    private val adapter = ImagesViewPagerAdapter()
    private var images = arrayListOf<FileManagerItem>()
    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_images)
        images = App.images
        // Defaults to the first page when the extra is missing.
        position = intent.getIntExtra("position", 0)

        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.remove).setOnClickListener { removeClicked() }

        init()

        App.downloaded.observe(this, Observer {
            if (it)
                Snackbar.make(findViewById<ViewPager2>(R.id.pager), R.string.download_completed, Snackbar.LENGTH_SHORT).show()
            if (it) App.downloaded.value = false
        })
    }

    /**
     * A page of -1 means use the starting position from the intent, and any other value is the
     * page to show, which is set without animation.
     */
    private fun init(page: Int = -1) {
        findViewById<ViewPager2>(R.id.pager).adapter = adapter
        findViewById<ViewPager2>(R.id.pager).setCurrentItem(if (page != -1) page else position, false)
    }

    private fun removeClicked() {
        val alertDialog = MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
            .setTitle(R.string.delete_photo)
            .setMessage(R.string.delete_photo_confirmation)
            .setPositiveButton(R.string.delete) { dialog, _ ->
                run {
                    // remove image and reinit layout
                    remove(images[findViewById<ViewPager2>(R.id.pager).currentItem])
                    dialog.dismiss()
                    // Removes the entry at the pager's current index, the same index used just
                    // above to pick the item whose file was deleted.
                    images.removeAt(findViewById<ViewPager2>(R.id.pager).currentItem)
                    // Setting the adapter again makes the pager rebuild its fragments from the
                    // shortened list, and when the list is empty the activity is left instead.
                    if (images.isEmpty()) onBackPressed() else init(findViewById<ViewPager2>(R.id.pager).currentItem)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.red))
        }
        alertDialog.show()
    }

    private fun remove(item: FileManagerItem) {
        fileManagerHelper.remove(item.path)
        fileManagerHelper.scanMedia(item.path)
    }

    inner class ImagesViewPagerAdapter : FragmentStateAdapter(this@ImagesActivity) {

        override fun createFragment(position: Int): Fragment =
            FullScreenImageFragment.newInstance(images[position])

        override fun getItemCount(): Int = images.size
    }
}
