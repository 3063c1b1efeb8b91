/*
 * Registers Koin bindings for the audio screen's adapter and view model.
 */
package com.galvivik.pro.di

import android.content.Context
import com.galvivik.pro.arch.audios.AudiosViewModel
import com.galvivik.pro.arch.audios.adapter.AudiosAdapter
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val audiosModule = module {
    // Callers must pass a Context via parametersOf, and each lookup builds a new adapter.
    factory { (context: Context) -> AudiosAdapter(context, get()) }
    viewModel { AudiosViewModel(get()) }
}
