/*
 * Builds the five tabbed pages of a ViewPager2 from a page index, giving each new fragment the
 * hosting MainActivity as its listener and the same MutableLiveData of SortType. Because all pages
 * share that one LiveData instance, a sort value set on it reaches every page.
 */
package com.galvivik.pro.arch.fileManager.adapter

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.galvivik.pro.arch.audios.AudiosFragment
import com.galvivik.pro.arch.downloadsFiles.DownloadsFilesFragment
import com.galvivik.pro.arch.files.FilesFragment
import com.galvivik.pro.arch.images.ImagesFragment
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.arch.videos.VideosFragment
import com.galvivik.pro.model.SortType

class ViewPagerAdapter(
    private val activity: MainActivity,
    private val liveData: MutableLiveData<SortType>
) : FragmentStateAdapter(activity) {

    var currentFragment: Fragment? = null
    var filesCurrentFragment: Fragment? = null

    /**
     * Positions map 0 to videos, 1 to audios, 2 to images and 3 to downloads, and every other
     * position falls through to the files page.
     */
    override fun createFragment(position: Int): Fragment {
        if (position == 0) {
            return VideosFragment.newInstance().apply {
                // The label qualifier is needed because inside apply a bare activity would resolve
                // to the fragment's own Fragment.activity property.
                listener = this@ViewPagerAdapter.activity
                sortingLiveData = liveData
            }
        } else if (position == 1) {
            return AudiosFragment.newInstance().apply {
                listener = this@ViewPagerAdapter.activity
                sortingLiveData = liveData
            }
        } else if (position == 2) {
            return ImagesFragment.newInstance().apply {
                listener = this@ViewPagerAdapter.activity
                sortingLiveData = liveData
                currentFragment = this
            }
        } else if (position == 3) {
            return DownloadsFilesFragment.newInstance().apply {
                listener = this@ViewPagerAdapter.activity
                sortingLiveData = liveData
            }
        }
        return FilesFragment.newInstance().apply {
            listener = this@ViewPagerAdapter.activity
            sortingLiveData = liveData
            filesCurrentFragment = this
        }
    }

    /**
     * This count must match the pages createFragment tells apart, so positions run 0 to 4 and
     * position 4 reaches the files page.
     */
    override fun getItemCount(): Int {
        return 5
    }
}
