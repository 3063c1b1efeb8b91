/*
 * Declares two Koin modules, each providing one view model whose dependencies come from the graph.
 */
package com.galvivik.pro.di

import com.galvivik.pro.arch.browser.BrowserViewModel
import com.galvivik.pro.arch.newApp.NewDownloadsViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val browserModule = module {
    // Each get() is resolved by type, so every argument needs its own binding.
    viewModel { BrowserViewModel(get(), get(), get(), get()) }
}

val newDownloadsModule = module {
    viewModel { NewDownloadsViewModel(get()) }
}
