/*
 * Extension helpers on AppCompatActivity for launching activities, preparing a fragment
 * transaction that drops any fragment with a given tag, reading the display width in pixels, and
 * showing a Snackbar lifted off the bottom edge. Each function stands alone, except that
 * openActivity builds its Intent through intentOf.
 */
package com.galvivik.pro.extensions

import android.app.Activity
import android.content.Intent
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.snackbar.Snackbar

fun AppCompatActivity.intentOf(cls: Class<out Activity?>)
        = Intent(this, cls)

fun AppCompatActivity.openActivity(cls: Class<out Activity?>,
                                   clearHistory: Boolean = false) {
    startActivity(intentOf(cls))
    if (clearHistory) {
        // finish runs after startActivity, so the new activity is already requested before this
        // one closes.
        finish()
    }
}

fun AppCompatActivity.removeDialogIfExist(tag: String): FragmentTransaction {
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    val fragmentPrev = supportFragmentManager
            .findFragmentByTag(tag)
    if (fragmentPrev != null) {
        fragmentTransaction.remove(fragmentPrev)
    }
    // The transaction comes back uncommitted and on the back stack, so the caller adds the new
    // dialog and commits it.
    fragmentTransaction.addToBackStack(null)
    return fragmentTransaction
}

fun AppCompatActivity.getScreenWidth(): Int {
    val displayMetrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(displayMetrics)

    return displayMetrics.widthPixels
}

fun AppCompatActivity.displaySnackBarWithBottomMargin(snackbar: Snackbar, marginBottom: Int) {
    val view = snackbar.getView()
    // A negative translation moves the Snackbar view up by marginBottom pixels; for example, 120
    // gives a translationY of -120.
    view.translationY = - marginBottom.toFloat();
    snackbar.show()
}
