package com.galvivik.pro.arch.browser

import android.content.ComponentCallbacks

import com.galvivik.pro.helper.DbNotificationsHelper

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves DbNotificationsHelper from Koin's root scope on each call, passing the given qualifier
 * and parameters through unchanged.
 */
internal class BrowserFragmentDbNotificationsInjector (
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : Function0<DbNotificationsHelper> {
    override fun invoke(): DbNotificationsHelper {
        val scope = callbacks.getKoin().rootScope
        return (scope.get(DbNotificationsHelper::class, qualifier, function))
    }

}
