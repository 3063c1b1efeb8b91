/*
 * Koin definitions supplying an ImagesAdapter and an ImagesViewModel.
 */
package com.galvivik.pro.di

import android.content.Context
import com.galvivik.pro.arch.images.ImagesViewModel
import com.galvivik.pro.arch.images.adapter.ImagesAdapter
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val imagesModule = module {

    // A factory builds a new adapter on every lookup, so callers must pass the Context as a
    // parameter.
    factory { (context: Context) ->
        ImagesAdapter(context)
    }

    viewModel {
        // get() resolves the argument from Koin's definitions and fails at runtime if none
        // matches.
        ImagesViewModel(get())
    }

}
