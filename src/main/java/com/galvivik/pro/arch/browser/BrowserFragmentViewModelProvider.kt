/*
 * Returns the BrowserViewModel through Koin's getViewModel for the given owner, so the instance is
 * kept in that owner's ViewModel store rather than created fresh on each call.
 */
package com.galvivik.pro.arch.browser

import androidx.lifecycle.LifecycleOwner

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class BrowserFragmentViewModelProvider (
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : Function0<BrowserViewModel> {
    override fun invoke(): BrowserViewModel {
        return (owner.getViewModel(BrowserViewModel::class, qualifier, function))
    }

}
