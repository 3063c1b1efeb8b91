/*
 * Koin definitions for the file browser: a files view model, plus adapter factories whose
 * parameters the caller passes at resolution time, so each request builds a fresh adapter.
 */
package com.galvivik.pro.di

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.galvivik.pro.arch.fileManager.adapter.ViewPagerAdapter
import com.galvivik.pro.arch.files.FilesFragment
import com.galvivik.pro.arch.files.FilesViewModel
import com.galvivik.pro.arch.files.adapter.DirectoryPathAdapter
import com.galvivik.pro.arch.files.adapter.FilesAdapter
import com.galvivik.pro.arch.main.MainActivity
import com.galvivik.pro.model.SortType
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val filesModule = module {

    viewModel { FilesViewModel(get()) }

    factory { (activity: MainActivity, data: MutableLiveData<SortType>) ->
        ViewPagerAdapter(
            activity, data
        )
    }

    // The Context comes from the caller, while the second constructor argument is resolved from
    // the Koin graph.
    factory { (context: Context) -> FilesAdapter(context, get()) }

    factory { (context: Context, fragment: FilesFragment) ->
        DirectoryPathAdapter(context).apply {
            // The requesting fragment becomes this adapter's path-click listener, so each fragment
            // gets an adapter wired back to itself.
            onDirectoryPathElementClickListener = fragment
        }
    }
}
