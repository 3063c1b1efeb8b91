/*
 * Hosts a tabbed ViewPager2 of file categories, a sort menu and a downloads overlay. The sort
 * popup posts the chosen SortType into sortingLiveData, which is handed to the injected pager
 * adapter. A tab-selection listener logs analytics and leaves edit mode. A child fragment tagged
 * "downloads" is shown or hidden over the pager. canGoBack tells the host whether back was
 * consumed. tabTitles must be loaded before initView, because both the tab listener and the
 * mediator index into it.
 */
package com.galvivik.pro.arch.fileManager

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.galvivik.pro.R
import com.galvivik.pro.arch.downloadsFolder.DownloadsFolderFragment
import com.galvivik.pro.arch.fileManager.adapter.ViewPagerAdapter
import com.galvivik.pro.arch.files.FilesFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.SortPopupMenuHelper
import com.galvivik.pro.model.SortType
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

class FileManagerFragment : Fragment(), DownloadsFolderFragment.DownloadsFolderFragmentListener {

    /**
     * The adapter receives this LiveData at injection. postValue delivers each sort choice on the
     * main thread later, not synchronously.
     */
    internal val sortingLiveData = MutableLiveData<SortType>()
    /**
     * Resolved lazily on first access in initView. By then the fragment is attached, so activity
     * is non-null for the parameter.
     */
    private val adapter: ViewPagerAdapter by inject { parametersOf(activity, sortingLiveData) }
    internal val authentication: Authentication by inject()
    internal val analyticsHelper: AnalyticsHelper by inject()

    /**
     * Indexed by tab position in the mediator and by fixed indices 0 to 4 in the tab listener. The
     * resource array therefore needs at least as many entries as the adapter has pages.
     */
    private lateinit var tabTitles: Array<String>
    /**
     * Set only by onTabUnselected. A selection with no preceding unselect, such as the initial
     * tab, therefore sends no analytics event.
     */
    private var isChanged = false
    /**
     * Stays null unless the hosting context implements the interface. In that case the
     * showEditMode calls are skipped.
     */
    private var listener: FileManagerFragmentListener? = null
    /**
     * Consulted by canGoBack, so back first closes the downloads overlay before any tab-level
     * handling.
     */
    private var downloadsShown = false

    companion object {

        @JvmStatic
        fun newInstance(): FileManagerFragment {
            return FileManagerFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_file_manager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initView, since the mediator and tab listener read this array.
        tabTitles = resources.getStringArray(R.array.tab_titles)
        initView()

        requireView().findViewById<ImageView>(R.id.menu).setOnClickListener { menuView ->
            context?.let {
                val sortListener = object : SortPopupMenuHelper.SortListener {
                    override fun sort(sortType: SortType) {
                        sortingLiveData.postValue(sortType)
                        // The when is exhaustive over SortType, so adding an enum value requires a
                        // new label here.
                        val eventLabel = when (sortType) {
                            SortType.DATE -> "date"
                            SortType.SIZE -> "size"
                            SortType.NAME -> "name"
                        }
                        analyticsHelper.sendEvent("files", "file_menu", eventLabel)
                    }
                }
                val sortPopupMenuHelper = SortPopupMenuHelper(it, authentication, sortListener)
                sortPopupMenuHelper
                    .createPopupMenu(menuView)
                    .showPopupMenu()
            }
        }
        with(requireView().findViewById<ImageView>(R.id.downloads)) {
            visibility = View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FileManagerFragmentListener) {
            this.listener = context
        }
    }

    private fun initView() {
        val pager: ViewPager2 = requireView().findViewById(R.id.pager)
        pager.adapter = adapter

        val tabLayout: TabLayout = requireView().findViewById(R.id.tabs)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Every selection leaves edit mode, even when no analytics event is sent.
                listener?.showEditMode(false)
                // Example: on tab 0 the user taps tab 1. onTabUnselected sets the flag, then this
                // branch clears it and logs "audios".
                if (isChanged) {
                    isChanged = false
                    // Matches on the tab's text, not its position. Text that matches no title
                    // sends nothing.
                    when (tab?.text.toString()) {
                        tabTitles[0] -> analyticsHelper.sendEvent(
                            "files",
                            "click",
                            "videos",
                            firebaseKey = "files_tap_video"
                        )
                        tabTitles[1] -> analyticsHelper.sendEvent(
                            "files",
                            "click",
                            "audios",
                            firebaseKey = "files_tap_audio"
                        )
                        tabTitles[2] -> analyticsHelper.sendEvent(
                            "files",
                            "click",
                            "images",
                            firebaseKey = "files_tap_images"
                        )
                        tabTitles[3] -> analyticsHelper.sendEvent(
                            "files",
                            "click",
                            "downloads",
                            firebaseKey = "files_tap_downloads"
                        )
                        tabTitles[4] -> analyticsHelper.sendEvent(
                            "files",
                            "click",
                            "files",
                            firebaseKey = "files_tap_files"
                        )
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                isChanged = true
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // Attached after the adapter is set. Each page's tab gets tabTitles at its position.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabs),
            requireView().findViewById(R.id.pager)
        ) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
    }

    /**
     * Reuses the existing child by tag, so repeated calls do not stack duplicate overlays.
     */
    internal fun showDownloads() {
        downloadsShown = true
        val fragment = childFragmentManager.findFragmentByTag("downloads")
        if (fragment != null) {
            childFragmentManager.beginTransaction().show(fragment).commit()
        } else {
            val transaction = childFragmentManager.beginTransaction()
            val downloadsFragment = DownloadsFolderFragment()
            // Lets the new child call back into hideFragment.
            downloadsFragment.listener = this
            transaction.add(R.id.downloadsContainer, downloadsFragment, "downloads")
            transaction.commit()
        }
    }

    /**
     * Hides rather than removes the child, so showDownloads can show the same instance again.
     */
    override fun hideFragment() {
        downloadsShown = false
        val fragment = childFragmentManager.findFragmentByTag("downloads")
        if (fragment != null) {
            childFragmentManager.beginTransaction().hide(fragment).commit()
        }
    }

    /**
     * Returns true when the host may do its default back action, false when back was consumed
     * here. With the overlay shown, it hides it and returns false. On tab 4 it defers to a
     * FilesFragment.
     */
    fun canGoBack(): Boolean {
        return if (downloadsShown) {
            hideFragment()
            false
        } else {
            val position = requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition
            if (position == 4) {
                val filesCurrentFragment = adapter.filesCurrentFragment
                when {
                    filesCurrentFragment == null -> true
                    filesCurrentFragment is FilesFragment -> filesCurrentFragment.canGoBack()
                    else -> true
                }
            } else {
                true
            }
        }
    }

    fun getCurrentFragment(): Fragment? {
        val position = requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition
        // Only tab position 2 exposes the adapter's current fragment; every other tab yields null.
        return if (position == 2) {
            adapter.currentFragment
        } else {
            null
        }
    }

}
