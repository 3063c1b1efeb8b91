package com.galvivik.pro.arch.browser

import android.content.ComponentCallbacks

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves FirebaseRemoteConfig from Koin's root scope on each call, passing the given qualifier
 * and parameters through unchanged.
 */
internal class BrowserFragmentRemoteConfigInjector (
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : Function0<FirebaseRemoteConfig> {
    override fun invoke(): FirebaseRemoteConfig {
        val scope = callbacks.getKoin().rootScope
        return (scope.get(FirebaseRemoteConfig::class, qualifier, function))
    }

}
