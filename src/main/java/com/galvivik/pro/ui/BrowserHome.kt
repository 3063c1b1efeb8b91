/*
 * A home-page panel that inflates its layout into itself and turns user actions into URL requests
 * for an outside BrowserHomeListener. Those actions are bookmark taps, the clipboard link icon,
 * the Enter or Done key in the URL field, and edits that change the field's length by anything
 * other than one character. The owner must set listener; while it is null, each of these actions
 * is dropped silently. A hidden six-tap gesture on the logs label asks the listener to show logs.
 */
package com.galvivik.pro.ui

import android.animation.LayoutTransition
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivik.pro.R
import com.galvivik.pro.model.BookmarkUrls

class BrowserHome constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Inflating with attachToRoot true returns the root, so view is this panel itself and
     * view.findViewById and findViewById reach the same children.
     */
    private val view = LayoutInflater.from(context).inflate(R.layout.browser_home_page, this, true)
    var listener: BrowserHomeListener? = null
    /**
     * Holds the URL field's length before the latest edit; beforeTextChanged writes it so
     * onTextChanged can tell single-character typing from bulk changes.
     */
    var currentUrlLength: Int = 0

    interface BrowserHomeListener {
        /**
         * key names the bookmark site when the URL came from bookmarkClick; the other callers
         * leave it null.
         */
        fun urlClicked(url: String, key: String? = null)
        fun showLogs()
    }

    init {
        clicks()
        //logs for tester
        findViewById<TextView>(R.id.forLogs).setOnTouchListener(object :
            OnTouchListener {
            // These counters live in the anonymous listener, so they persist across touch events
            // on the logs label.
            var lastTapTimeMs: Long = 0
            var touchDownMs: Long = 0
            var numberOfTaps: Int = 0

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownMs = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_UP -> {
                        // A press held longer than the tap timeout is not a tap, so the chain
                        // restarts and this release counts as tap one.
                        if (System.currentTimeMillis() - touchDownMs > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap

                            numberOfTaps = 0
                            lastTapTimeMs = 0
                        }
                        // A tap extends the chain only if the previous tap ended within the
                        // double-tap timeout. Six quick taps therefore count 1 through 6, while a
                        // slow pause resets the count to 1.
                        numberOfTaps = if (numberOfTaps > 0
                            && System.currentTimeMillis() - lastTapTimeMs < ViewConfiguration.getDoubleTapTimeout()
                        ) {
                            numberOfTaps + 1
                        } else {
                            1
                        }
                        lastTapTimeMs = System.currentTimeMillis();

                        // The check is for exactly six, so a seventh quick tap makes 7 and does
                        // not fire again.
                        if (numberOfTaps == 6) {
                            listener?.showLogs()
                        }
                    }
                }
                // Every event is consumed, so the label gets no other touch handling.
                return true
            }
        })
        // The YouTube bookmark is hidden, although clicks() still wires its handler.
        view.findViewById<TextView>(R.id.youtube).visibility = View.GONE
        val layoutContainer = view.findViewById<LinearLayout>(R.id.urlContainer)
        val transition = LayoutTransition()
        // CHANGING animates the URL container when its children change size.
        transition.enableTransitionType(LayoutTransition.CHANGING)
        layoutContainer.layoutTransition = transition

        view.findViewById<MonitoringEditText>(R.id.homeUrl).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // This fires for a hardware Enter key event or the IME Done action; IME actions
                // can arrive with a null event.
                if ((event != null && (event.keyCode == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    findViewById<MonitoringEditText>(R.id.homeUrl).clearFocus()
                    hideKeyboard()
                    listener?.urlClicked(url = v.text.toString())
                }
                // Returning false lets TextView's default handling of the action continue after
                // this one.
                return false
            }
        })
        addTextWatcher()
    }

    private fun addTextWatcher() {
        view.findViewById<MonitoringEditText>(R.id.homeUrl)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // The !! asserts the watcher never receives a null sequence here.
                    currentUrlLength = s!!.length
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // A change counts as a submission when the field is non-empty and the length
                    // moved by other than one. For example, pasting an 11-character URL into an
                    // empty field gives 11 − 0 = 11, so it is sent, while typing one letter gives
                    // a difference of 1 and is ignored.
                    if((s != null) && (s.length > 0) && (currentUrlLength - s.length != 1) && ((s.length - currentUrlLength) != 1)) {
                        findViewById<MonitoringEditText>(R.id.homeUrl).clearFocus()
                        // Clearing the field re-enters onTextChanged with length 0, which the
                        // length > 0 check stops, so no second submission happens.
                        findViewById<MonitoringEditText>(R.id.homeUrl).setText("")
                        hideKeyboard()
                        listener?.urlClicked(url = s.toString())
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
    }

    private fun clicks() {
        view.findViewById<TextView>(R.id.youtube).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                bookmarkClick(BookmarkUrls.YOUTUBE.url)
            }
        })
        view.findViewById<TextView>(R.id.instagram).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                bookmarkClick(BookmarkUrls.INSTAGRAM.url)
            }
        })
        view.findViewById<TextView>(R.id.facebook).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                bookmarkClick(BookmarkUrls.FB.url)
            }
        })
        view.findViewById<TextView>(R.id.vk).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                bookmarkClick(BookmarkUrls.VK.url)
            }
        })
        view.findViewById<TextView>(R.id.vimeo).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                bookmarkClick(BookmarkUrls.VIMEO.url)
            }
        })
        view.findViewById<ImageView>(R.id.linkIcon).setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                // The primary clip may be absent, in which case nothing is sent.
                val clipboard: ClipboardManager? =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip: ClipData? = clipboard?.primaryClip
                if (clip != null) {
                    // Only the clip's last item is read, and it is forwarded only if it has
                    // non-empty text.
                    val item: ClipData.Item? = clip.getItemAt(clip.itemCount - 1)
                    val text: CharSequence? = item?.text
                    if (text != null && !text.isEmpty()) {
                        listener?.urlClicked(text.toString())
                    }
                }
            }
        })
    }

    /**
     * Maps each known bookmark URL to its site key; a URL matching none keeps the initial key and
     * is still passed to the listener.
     */
    private fun bookmarkClick(url: String) {
        var key = ""
        when (url) {
            BookmarkUrls.YOUTUBE.url -> {
                key = "youtube"
            }
            BookmarkUrls.FB.url -> {
                key = "facebook"
            }
            BookmarkUrls.VK.url -> {
                key = "vkontakte"
            }
            BookmarkUrls.INSTAGRAM.url -> {
                key = "instagram"
            }
            BookmarkUrls.VIMEO.url -> {
                key = "vimeo"
            }
        }
        listener?.urlClicked(url, key)
    }

    /**
     * Takes a View visibility constant and applies it to the how-to label.
     */
    fun showHowTo(visibility: Int) {
        view.findViewById<TextView>(R.id.howToDownload).visibility = visibility
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses this panel's window token, so it hides the soft keyboard shown for the whole
        // window.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
