/*
 * Declares Koin factories that need the caller to pass a Context, so each request builds a new
 * adapter or spacing decoration.
 */
package com.galvivik.pro.di

import android.content.Context
import com.galvivik.pro.R
import com.galvivik.pro.arch.selectResolution.adapter.ResolutionAdapter
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.ui.GridSpacingItemDecoration
import org.koin.dsl.module

val selectResolutionModule = module {

    // Only the Context comes from the caller; Authentication is taken from the Koin graph.
    factory { (context: Context) ->
        val authentication = get<Authentication>()
        ResolutionAdapter(context, authentication)
    }

    // Sets up a three-column grid spacing, with margins read in pixels from dimension resources.
    factory { (context: Context) ->
        GridSpacingItemDecoration(3,
                context.resources.getDimensionPixelSize(R.dimen.image_horizontal_margin),
                context.resources.getDimensionPixelSize(R.dimen.image_vertical_margin)
        )
    }
}
