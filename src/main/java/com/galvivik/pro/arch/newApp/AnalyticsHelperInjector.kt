/*
 * Each invocation resolves the AnalyticsHelper from the Koin root scope reached through the given
 * ComponentCallbacks, passing the optional qualifier and parameters, and returns it untyped as
 * Any.
 */
package com.galvivik.pro.arch.newApp

import android.content.ComponentCallbacks
import com.galvivik.pro.helper.AnalyticsHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AnalyticsHelperInjector(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : Function0<Any> {
    override fun invoke(): Any = callbacks.getKoin().rootScope.get(AnalyticsHelper::class, qualifier, parameters)
}
