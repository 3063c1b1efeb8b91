/*
 * Koin definitions for the downloads screens: adapters built anew on each request from a
 * caller-supplied Context, and view models with one dependency resolved by Koin.
 */
package com.galvivik.pro.di

import android.content.Context
import com.galvivik.pro.arch.downloads.adapter.DownloadsAdapter
import com.galvivik.pro.arch.downloadsFiles.DownloadsFilesViewModel
import com.galvivik.pro.arch.downloadsFolder.DownloadsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val downloadsModule = module {

    factory { (context: Context) -> DownloadsAdapter(context) }

    // Fully qualified because the simple name DownloadsAdapter already refers to the imported
    // class.
    factory { (context: Context) -> com.galvivik.pro.arch.downloadsFolder.adapter.DownloadsAdapter(context) }

    viewModel { DownloadsViewModel(get()) }
    viewModel { DownloadsFilesViewModel(get()) }

}
