/*
 * Fragment counterparts of the activity helpers. They launch activities using the host activity as
 * context, prepare a child-fragment transaction that drops a tagged fragment, and read the screen
 * width through the host activity.
 */
package com.galvivik.pro.extensions

import android.app.Activity
import android.content.Intent
import android.util.DisplayMetrics
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

fun Fragment.intentOf(cls: Class<out Activity?>) = Intent(activity, cls)

fun Fragment.openActivity(cls: Class<out Activity?>,
                          clearHistory: Boolean = false) {
    startActivity(intentOf(cls))
    if (clearHistory) {
        // This finishes the host activity, not the fragment, and is skipped when no activity is
        // attached.
        activity?.finish()
    }
}

fun Fragment.removeDialogIfExist(tag: String): FragmentTransaction {
    val fragmentTransaction = childFragmentManager.beginTransaction()
    val fragmentPrev = childFragmentManager.findFragmentByTag(tag)
    if (fragmentPrev != null) {
        fragmentTransaction.remove(fragmentPrev)
    }
    fragmentTransaction.addToBackStack(null)
    return fragmentTransaction
}

fun Fragment.getScreenWidth(): Int {

    // The width stays 0 when the fragment has no attached activity.
    var width = 0
    activity?.let {
        val displayMetrics = DisplayMetrics()
        it.windowManager.defaultDisplay.getMetrics(displayMetrics)

        width = displayMetrics.widthPixels
    }

    return width
}
