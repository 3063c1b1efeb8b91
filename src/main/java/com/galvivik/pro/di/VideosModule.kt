/*
 * Wires the videos screen: a per-request adapter built from a passed Context, and a view model fed
 * by FileManagerHelper.
 */
package com.galvivik.pro.di

import android.content.Context
import com.galvivik.pro.arch.videos.VideosViewModel
import com.galvivik.pro.arch.videos.adapter.VideosAdapter
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.FileManagerHelper
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val videoModule = module {
    // The caller must pass the Context as a parameter; AnalyticsHelper is resolved from the graph.
    factory { (context: Context) ->
        val analyticsHelper = get<AnalyticsHelper>()
        VideosAdapter(context, analyticsHelper)
    }

    viewModel { VideosViewModel(get<FileManagerHelper>()) }
}
