/*
 * Compound button that inflates its own layout of an icon, a progress spinner and a label, and
 * switches among three looks through setEnabled(Status). Each status sets the view's enabled flag,
 * which child is visible and the label text. Callers therefore pass one state instead of touching
 * the children.
 */
package com.galvivik.pro.arch.newApp

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.google.android.material.textview.MaterialTextView
import com.galvivik.pro.R

class ProgressButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // Attaching with true adds the inflated children to this layout, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.progress_button, this, true)
    }

    enum class Status {
        LINK_FOUND,
        LINK_NOT_FOUND,
        IN_PROGRESS
    }

    /**
     * Overloads View.setEnabled with a Status. Only LINK_FOUND leaves the button enabled, and only
     * IN_PROGRESS shows the spinner. Every branch sets all three children, so no earlier state
     * carries over.
     */
    fun setEnabled(status: Status) {
        when (status) {
            Status.LINK_FOUND -> {
                this.isEnabled = true
                findViewById<AppCompatImageView>(R.id.button_download).isVisible = true
                findViewById<ProgressBar>(R.id.button_progress).isVisible = false
                findViewById<MaterialTextView>(R.id.button_text).text =
                    resources.getString(R.string.download_video)
            }
            Status.LINK_NOT_FOUND -> {
                this.isEnabled = false
                findViewById<AppCompatImageView>(R.id.button_download).isVisible = false
                findViewById<ProgressBar>(R.id.button_progress).isVisible = false
                findViewById<MaterialTextView>(R.id.button_text).text =
                    resources.getString(R.string.no_video_found)
            }
            Status.IN_PROGRESS -> {
                this.isEnabled = false
                findViewById<AppCompatImageView>(R.id.button_download).isVisible = false
                findViewById<ProgressBar>(R.id.button_progress).isVisible = true
                findViewById<MaterialTextView>(R.id.button_text).text =
                    resources.getString(R.string.parse_video)
            }
        }
    }
}
