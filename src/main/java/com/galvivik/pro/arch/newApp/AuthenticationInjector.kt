/*
 * Each invocation looks up Authentication in the Koin root scope reached through the given
 * ComponentCallbacks, applying the optional qualifier and parameters, and returns the instance
 * typed only as Any.
 */
package com.galvivik.pro.arch.newApp

import android.content.ComponentCallbacks
import com.galvivik.pro.auth.Authentication
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AuthenticationInjector(private val callbacks: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) : Function0<Any> {
    override fun invoke(): Any = callbacks.getKoin().rootScope.get(Authentication::class, qualifier, parameters)
}
