package com.galvivik.pro.arch.browser

import android.content.ComponentCallbacks

import com.galvivik.pro.helper.NotificationHelper

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves NotificationHelper from Koin's root scope on each call, passing the given qualifier and
 * parameters through unchanged.
 */
internal class BrowserFragmentNotificationInjector (
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : Function0<NotificationHelper> {
    override fun invoke(): NotificationHelper {
        val scope = callbacks.getKoin().rootScope
        return (scope.get(NotificationHelper::class, qualifier, function))
    }

}
