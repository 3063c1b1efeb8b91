/*
 * Turns raw rotation degrees from the orientation sensor into portrait or landscape, and calls the
 * listener only when that coarse value changes. The single instance is built lazily on the
 * application context. Readings arrive only after the inherited enable() is called. Angles in the
 * gaps between the bands are ignored, so a device held near a diagonal keeps its last orientation
 * instead of flickering.
 */
package com.galvivik.pro.helper

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.hardware.SensorManager
import android.view.OrientationEventListener

class OrientationManager private constructor(context: Context) :
    OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

    private var listener: OrientationChangeListener? = null
    /**
     * The initial value is undefined, so the first reading inside any band always notifies the
     * listener.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED

    fun setOrientationChangedListener(listener: OrientationChangeListener) {
        this.listener = listener
    }

    override fun onOrientationChanged(degrees: Int) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return
        }
        // For example, 90 gives landscape, 20 or 350 gives portrait, and 45 or 130 returns early
        // with nothing stored or reported.
        val newOrientation = when (degrees) {
            in 60..120, in 240..300 -> Configuration.ORIENTATION_LANDSCAPE
            in 0..30, in 150..210, in 330..359 -> Configuration.ORIENTATION_PORTRAIT
            else -> return
        }
        if (newOrientation != orientation) {
            orientation = newOrientation
            listener?.onOrientationChanged(newOrientation)
        }
    }

    interface OrientationChangeListener {
        fun onOrientationChanged(newOrientation: Int)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: OrientationManager? = null

        fun getInstance(context: Context): OrientationManager {
            // The application context is used so the static instance does not hold an activity.
            // Later calls ignore their context and return the same object.
            return instance ?: OrientationManager(context.applicationContext).also { instance = it }
        }
    }
}
