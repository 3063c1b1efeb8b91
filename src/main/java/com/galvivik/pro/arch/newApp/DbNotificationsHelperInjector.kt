/*
 * Each invocation fetches DbNotificationsHelper from the Koin root scope reached through the given
 * ComponentCallbacks, with the optional qualifier and parameters, and hands it back typed as Any.
 */
package com.galvivik.pro.arch.newApp

import android.content.ComponentCallbacks
import com.galvivik.pro.helper.DbNotificationsHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class DbNotificationsHelperInjector(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : Function0<Any> {
    override fun invoke(): Any = callbacks.getKoin().rootScope.get(DbNotificationsHelper::class, qualifier, parameters)
}
