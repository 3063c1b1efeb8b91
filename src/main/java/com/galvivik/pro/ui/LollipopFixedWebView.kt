/*
 * A WebView whose constructors all pass their context through getFixedContext before reaching
 * WebView. On API 21 and 22 the view is built on a new context created from a default
 * Configuration, and on other versions it uses the caller's context unchanged.
 */
package com.galvivik.pro.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebView
import androidx.annotation.RequiresApi

/**
 * WebView that is created with a fresh configuration context on API 21-22.
 */
class LollipopFixedWebView : WebView {
    constructor(context: Context) : super(getFixedContext(context)) {}
    constructor(context: Context, attrs: AttributeSet) : super(getFixedContext(context), attrs) {}
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(getFixedContext(context), attrs, defStyleAttr) {
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(getFixedContext(context), attrs, defStyleAttr, defStyleRes) {
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    companion object {
        private fun getFixedContext(context: Context): Context {
            var context = context
            // The bounds include both LOLLIPOP and LOLLIPOP_MR1, so exactly API 21 and 22 take the
            // new context; all other versions fall through and return the caller's context.
            if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION_CODES.LOLLIPOP_MR1 >= Build.VERSION.SDK_INT) context =
                context.createConfigurationContext(Configuration())
            return context
        }
    }
}
