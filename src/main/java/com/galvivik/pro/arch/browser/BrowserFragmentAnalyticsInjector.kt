/*
 * Resolves an AnalyticsHelper from Koin each time it is invoked, which lets it serve as a
 * Function0 initializer such as the argument to a lazy delegate.
 */
package com.galvivik.pro.arch.browser

import android.content.ComponentCallbacks

import com.galvivik.pro.helper.AnalyticsHelper

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class BrowserFragmentAnalyticsInjector (
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : Function0<AnalyticsHelper> {
    override fun invoke(): AnalyticsHelper {
        // The lookup uses the root scope of the Koin instance reached through the callbacks
        // object; a null qualifier or parameter definition means none is applied.
        val scope = callbacks.getKoin().rootScope
        return (scope.get(AnalyticsHelper::class, qualifier, function))
    }

}
