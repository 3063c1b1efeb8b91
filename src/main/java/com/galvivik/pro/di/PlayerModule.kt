/*
 * Registers a Koin module that builds a PlayerViewModel with no dependencies.
 */
package com.galvivik.pro.di

import com.galvivik.pro.arch.players.PlayerViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val playerModule = module {
    viewModel { PlayerViewModel() }
}
