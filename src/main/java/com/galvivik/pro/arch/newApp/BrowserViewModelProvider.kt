/*
 * Resolves the BrowserViewModel for the given LifecycleOwner through Koin's getViewModel with the
 * optional qualifier and parameters; unlike the root-scope injectors, the result keeps its
 * BrowserViewModel type.
 */
package com.galvivik.pro.arch.newApp

import androidx.lifecycle.LifecycleOwner
import com.galvivik.pro.arch.browser.BrowserViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class BrowserViewModelProvider(private val owner: LifecycleOwner, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : Function0<BrowserViewModel> {
    override fun invoke() = owner.getViewModel(BrowserViewModel::class, qualifier, parameters)
}
