/*
 * Runs an in-app browser screen and a paste-a-link screen that look up downloadable media for a
 * page and then start, pause, resume and play downloads. The browser state read from the fragment
 * arguments decides which layout is shown. Each page change goes through handleNewUrl and
 * sendRequest into the view model, and results come back through the observers set up in bind()
 * into setDownloadButtonEnabled, which picks a default stream and updates the download button and
 * preview. A local server and a hidden second WebView run a bundled script whose output comes back
 * through a JavaScript bridge. Transfers run in DownloadService, which is driven only by start and
 * stop intents, and downloadsLogic renders the state of a DownloadObject.
 */
package com.galvivik.pro.arch.newApp

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding3.widget.textChanges
import com.galvivik.pro.App
import com.galvivik.pro.BuildConfig
import com.galvivik.pro.R
import com.galvivik.pro.arch.browser.BrowserViewModel
import com.galvivik.pro.arch.downloads.DownloadsFragment
import com.galvivik.pro.arch.logs.LogsActivity
import com.galvivik.pro.arch.main.buyDialog.PaymentCompletedDialogFragment
import com.galvivik.pro.arch.main.buyDialog.PaymentDialogFragment
import com.galvivik.pro.arch.main.buyDialog.PaymentFailedDialogFragment
import com.galvivik.pro.arch.onboarding.OnboardingActivity
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.arch.splash.SplashScreenActivity
import com.galvivik.pro.arch.update.UpdateAppDialogFragment
import com.galvivik.pro.arch.update.UpdateAppInfoDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.enums.BrowserCurrentState
import com.galvivik.pro.extensions.intentOf
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.extensions.removeDialogIfExist
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.Flavors
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.BookmarkUrls
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.HtmlRequest
import com.galvivik.pro.model.VideoAndAudioCollection
import com.galvivik.pro.services.DownloadService
import com.galvivik.pro.services.Server
import com.galvivik.pro.ui.BrowserHome
import com.galvivik.pro.ui.LollipopFixedWebView
import com.galvivik.pro.ui.MonitoringEditText
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.extensions.isUrl
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlin.jvm.internal.Ref
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Fragment for both the browsing and the link-paste modes, chosen by browserState. It also acts as
 * the callback target for the many dialogs, adapters, the server and the downloads panel it
 * creates, so most overrides below are entry points invoked by those components rather than by
 * this class.
 */
@Suppress("LocalVariableName")
class NewBrowserFragment : Fragment(), BrowserHome.BrowserHomeListener,
    Server.MobileScriptResultListener, MonitoringEditText.MonitoringEditTextListener,
    DownloadsFragment.DownloadsListener,
    PaymentDialogFragment.PaymentDialogFragmentListener,
    UpdateAppInfoDialogFragment.UpdateAppInfoDialogFragmentListener, LinkResolutionClickListener,
    DownloadStartDialogClickListener,
    PaymentFailedDialogFragment.PaymentFailedDialogFragmentListener {
    /**
     * Set in onAttach from the host; onAttach throws if the host does not implement
     * BrowserFragmentListener, so after attach this is non-null.
     */
    var listener: BrowserFragmentListener? = null
    private val authentication: Authentication by inject()
    internal val analyticsHelper: AnalyticsHelper by inject()
    internal val viewModel: BrowserViewModel by viewModel()
    private val notificationsHelper: NotificationHelper by inject()
    private val notificationsDbHelper: DbNotificationsHelper by inject()

    /**
     * Extra key set to true on the intent that opens OnboardingActivity from the how-to link.
     */
    private val intentKey = "dontOpenPermissions"
    /**
     * Argument key read in onViewCreated; when absent the screen defaults to WEB.
     */
    private val BROWSER_STATE_KEY = "browser_state"
    /**
     * Int constant from BrowserCurrentState; WEB shows the WebView and navigation bar, and the
     * other value (LINK in the checks below) shows the paste field and result list.
     */
    private var browserState = BrowserCurrentState.WEB
    /**
     * Checked by sendRequest: while false, a lookup asks the host for permission instead of
     * sending the HTML request.
     */
    var permissionGranted  = false
    /**
     * Gates showSnackBar; onLoadResource turns it off on the hard-coded home and login pages and
     * back on elsewhere in WEB mode.
     */
    private var snackbarEnable = false
    /**
     * Non-blank means the last lookup failed with this message. sendRequest clears it, and
     * showButtonSection, showResolution and downloadButtonClick read it to choose between showing
     * the error and offering a download.
     */
    private var error = ""
    private var email = ""
    private var lastProcessingUrl = ""
    /**
     * URL the fragment treats as loaded; loadPage compares against it to skip reloading the same
     * address, and onLoadResource compares against it to detect page changes.
     */
    private var currentUrl = ""
    /**
     * Analytics tag sent with the vidacha event: "icon", "link" or "share", depending on how the
     * page was opened.
     */
    private var urlType = ""

    private val urlPattern: Pattern = Pattern.compile(
        "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)"
                + "(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*"
                + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
        Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
    )

    /**
     * Streams offered to the user for the current page; setDownloadButtonEnabled refills it and
     * may replace the list object with the filtered videos that carry audio.
     */
    private var resolutions: MutableList<DownloadObject> = ArrayList()
    /**
     * Its first entry is the one the stop and play/pause buttons act on in downloadsButtonLogic.
     */
    internal val downloadsList: MutableList<DownloadObject> = ArrayList()
    /**
     * Stream that a download click will use. handleNewUrl resets it to null on every page change,
     * and setDownloadButtonEnabled, the resolution dialog or a list tap set it.
     */
    private var selectedResolution: DownloadObject? = null
    private var linkResolutionAdapter: LinkResolutionAdapter? = null
    private var isUrlProcessing = false
    private var data: VideoAndAudioCollection? = null
    var server: Server? = null
    var isQuery = false
    private var downloadingUrl = ""
    var nextDownload: DownloadObject? = null
    /**
     * Holds a loaded interstitial until it is shown; the show callback clears it, so each load is
     * shown at most once.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Registered only between onResume and onPause. Every "downloadBroadcast" intent must carry
     * the downloadBroadcastMessage extra, because the !! throws when it is missing; the text
     * appears only if snackbarEnable is on.
     */
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("downloadBroadcastMessage")!!
            showSnackBar(message)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_new_browser, container, false)

    /**
     * Order matters here: the server is started and both WebViews are configured before any page
     * is loaded, so the first loadPage already goes through the custom WebViewClient and its
     * handleNewUrl hook.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments leave browserState at its WEB default.
        arguments?.let { bundle ->
            browserState = bundle.getInt(BROWSER_STATE_KEY, BrowserCurrentState.WEB)
        }
        // Permission is requested up front; sendRequest also checks permissionGranted and asks
        // again if it is still false.
        listener?.mustCheckPermission()
        getServerInstance()
        initWebView()
        when (browserState) {
            BrowserCurrentState.WEB -> {
                snackbarEnable = true
                requireView().findViewById<MonitoringEditText>(R.id.urlSearch).visibility =
                    View.GONE
                requireView().findViewById<RelativeLayout>(R.id.webViewContainer).visibility =
                    View.VISIBLE
                // Reopens the last page handleNewUrl stored in App.lastUrl, or the home bookmark
                // when none has been stored yet.
                App.lastUrl?.let { loadPage(it) } ?: loadMain()
            }
            else -> {
                snackbarEnable = false
                // The link result list only exists in this mode; in WEB mode linkResolutionAdapter
                // stays null and the safe calls on it do nothing.
                linkResolutionAdapter = LinkResolutionAdapter(this)
                requireView().findViewById<RecyclerView>(R.id.linkRecycleView)?.apply {
                    adapter = linkResolutionAdapter
                    layoutManager = LinearLayoutManager(requireContext())
                }
                requireView().findViewById<MonitoringEditText>(R.id.urlSearch).visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.webViewContainer).visibility =
                    View.GONE
            }
        }

        // Tapping the progress button either opens the quality picker or downloads the selected
        // stream, as decided in showResolution.
        requireView().findViewById<ProgressButton>(R.id.newDownLoadButton).setOnClickListener {
            showResolution()
        }

        requireView().findViewById<ImageView>(R.id.browser_back).setOnClickListener {
            requireView().findViewById<LollipopFixedWebView>(R.id.webView).goBack()
        }
        requireView().findViewById<ImageView>(R.id.browser_forward).setOnClickListener {
            requireView().findViewById<LollipopFixedWebView>(R.id.webView).goForward()
        }
        requireView().findViewById<ImageView>(R.id.browser_reload).setOnClickListener {
            requireView().findViewById<LollipopFixedWebView>(R.id.webView).reload()
        }
        requireView().findViewById<ImageView>(R.id.browser_home).setOnClickListener {
            loadMain()
        }
        requireView().findViewById<MaterialTextView>(R.id.how_to_download).setOnClickListener {
            analyticsHelper.sendEvent("tutorial", "open")
            val intent = Intent(activity, OnboardingActivity::class.java)
            intent.putExtra(intentKey, true)
            startActivity(intent)
        }
        // Second pass over the same containers that also sets the navigation bar, the paste
        // container and the download button; it runs after the when block, so these values are the
        // ones that stay.
        if (browserState == BrowserCurrentState.WEB) {
            requireView().findViewById<RelativeLayout>(R.id.webViewContainer).visibility =
                View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.webViewIterations).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.url_download_container).visibility =
                View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.url_download_container).visibility =
                View.VISIBLE
            requireView().findViewById<ProgressButton>(R.id.newDownLoadButton).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.webViewContainer).visibility =
                View.GONE
            requireView().findViewById<LinearLayout>(R.id.webViewIterations).visibility =
                View.GONE
        }


        // Emits a bare Unit as a trigger; nothing from it is handled here.
        viewModel.getCountryCode.onNext(Unit)
        downloadsButtonLogic()
        requireView().findViewById<ImageView>(R.id.arrowTop).setOnClickListener {
            showDownloadsFragment()
        }
        // The clipboard is checked 1.5 s after the view is created. Handler() without a looper
        // binds to the calling thread, which here is the main thread.
        Handler().postDelayed({ checkClipboard() }, 1500)

        // Turning on the CHANGING transition type animates these layouts when their children
        // change size, not only when children are added or removed.
        requireView().findViewById<LinearLayout>(R.id.animationRoot).apply {
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        }
        requireView().findViewById<LinearLayout>(R.id.animationSecond).apply {
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        }
        requireView().findViewById<MonitoringEditText>(R.id.urlSearch)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // && binds tighter than ||, so this fires for an Enter key event or for the
                    // IME Done action. Returning false leaves the default editor handling in
                    // place.
                    if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                        requireView().findViewById<MonitoringEditText>(R.id.urlSearch).clearFocus()
                        hideKeyboard()
                        loadPage(v.text.toString())
                    }
                    return false
                }
            })
        // Subscribed in both modes, although the paste field is only visible in LINK mode.
        addTextWatcher()
        // The banner is added only in LINK mode; the interstitial below is loaded in both modes.
        if (browserState == BrowserCurrentState.LINK) {
            addBanner()
        }
        loadInterstitial()
    }


    /**
     * Each call creates a new AdView and appends it to the banner container.
     */
    private fun addBanner() {
        val adView = AdView(requireContext())
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = getString(R.string.admob_banner_link)
        adView.loadAd(AdRequest.Builder().build())
        requireView().findViewById<FrameLayout>(R.id.fl_banner_container).addView(adView)
    }

    /**
     * Loads one interstitial per onViewCreated. A failed load leaves the field null, so
     * downloadButtonClick simply shows nothing.
     */
    private fun loadInterstitial() {
        var adRequest = AdRequest.Builder().build()
        InterstitialAd.load(requireContext(), getString(R.string.admob_interstitial), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    // Clearing the reference when the ad appears keeps the same ad from being
                    // shown again on the next download click.
                    interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            interstitialAd = null
                        }
                    }
                }
            })

    }

    /**
     * Opens the home bookmark; since loadPage's sendEvent defaults to true, this also logs a
     * link_insert event.
     */
    private fun loadMain() {
        loadPage(BookmarkUrls.FB.url)
    }

    private fun addTextWatcher() {
        // RxBinding's textChanges emits the current text on subscription and then every edit;
        // debounce waits until typing pauses for 300 ms. For example, "ab" starts a lookup, while
        // "a", an empty field or anything containing "youtube" shows the not-found state instead.
        // The subscription is added to the view model's disposable, so clearing that container
        // ends it.
        requireView().findViewById<MonitoringEditText>(R.id.urlSearch).textChanges()
            .debounce(300, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe { text: CharSequence ->
                if (text.isNotEmpty() && text.toString()
                        .length > 1 && !text.contains("youtube")
                ) {
                    // Remembered as the link being downloaded, set before the page load starts.
                    downloadingUrl = text.toString()
                    requireView().findViewById<ProgressBar>(R.id.searchingProgress).visibility =
                        View.VISIBLE
                    requireView().findViewById<MaterialTextView>(R.id.searchingText).visibility =
                        View.VISIBLE
                    hideNoFounded()
                    loadPage(text.toString())

                } else {
                    showNoVideoFounded()
                    requireView().findViewById<ProgressBar>(R.id.searchingProgress)?.visibility =
                        View.GONE
                    requireView().findViewById<MaterialTextView>(R.id.searchingText)?.visibility =
                        View.GONE

                }
                // Runs on every debounced change, so any previous preview and result list are
                // cleared before new results arrive.
                hideLinkDownloadPreview()

            }
            .addTo(viewModel.disposable)
    }

    /**
     * Offers to open a URL found on the clipboard, only in LINK mode. The same URL seen again
     * increments a stored counter that is sent with the event; a new URL resets the counter to 0
     * and becomes the stored one. For example, copying the same link on three visits sends counts
     * 1 and then 2 after the first visit.
     */
    private fun checkClipboard() {
        if (browserState == BrowserCurrentState.LINK) {
            val clipboard =
                activity?.applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            clipboard?.let {
                // Returning here exits checkClipboard entirely when the clipboard is empty.
                val clip = clipboard.primaryClip ?: return
                // Shared by all listeners of the dialog
                val answered = Ref.BooleanRef()
                // Only the last item of the clip is read.
                clip.getItemAt(clip.itemCount - 1)?.text?.let {
                    if (it.isNotEmpty() && it.toString().isUrl()) {
                        if (authentication.url == it.toString()) {
                            authentication.urlCount = authentication.urlCount + 1
                            analyticsHelper.sendEvent(
                                "copiedurl_window",
                                "show",
                                it.toString().getUrlKey(),
                                customParam = authentication.urlCount.toString(),
                                customKey = 3
                            )
                        } else {
                            analyticsHelper.sendEvent(
                                "copiedurl_window",
                                "show",
                                it.toString().getUrlKey()
                            )
                            authentication.urlCount = 0
                            authentication.url = it.toString()
                        }
                        // The three listener objects share the answered flag, so the dismiss
                        // listener can tell whether a button was already pressed.
                        AlertDialog.Builder(context)
                            .setMessage(R.string.clipboard_alert)
                            .setNegativeButton(R.string.disagree,
                                ClipboardDisagreeListener(
                                    answered,
                                    this
                                )
                            )
                            .setPositiveButton(R.string.agree,
                                ClipboardAgreeListener(
                                    answered,
                                    it,
                                    this
                                )
                            )
                            .setOnDismissListener(
                                ClipboardDismissListener(
                                    answered,
                                    this
                                )
                            )
                            .show()

                    }
                }

            }
        }
    }

    /**
     * The host activity must implement BrowserFragmentListener; any other host fails fast with a
     * RuntimeException when the fragment attaches.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BrowserFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement BrowserFragmentListener")
        }

    }

    /**
     * The hide request uses the fragment view's window token; with no view the token is null.
     */
    private fun hideKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    private fun showPaymentFailed() {
        val paymentFailed =
            PaymentFailedDialogFragment().apply { setListener(this@NewBrowserFragment) }
        paymentFailed.show(removeDialogIfExist("paymentFailed"), "paymentFailed")
    }

    /**
     * Adds a new DownloadsFragment tagged "downloads" over fragmentContainer on each call;
     * dismissDownloadsFragment removes the one it finds by that tag.
     */
    private fun showDownloadsFragment() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.add(
            R.id.fragmentContainer,
            DownloadsFragment().apply { listener = this@NewBrowserFragment }, "downloads"
        ).commit()
    }

    override fun showLogs() {
        openActivity(LogsActivity::class.java)
    }

    override fun dismissDownloadsFragment() {
        childFragmentManager.findFragmentByTag("downloads")?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Connects the view model to the UI. Each call adds another text subscription and another set
     * of observers, all tied to this fragment's lifecycle, so the order of results seen by the UI
     * follows the view model's emissions.
     */
    fun bind() {

        // The view model reads typed text from the address bar in WEB mode and from the paste
        // field in LINK mode.
        if (browserState == BrowserCurrentState.WEB) {
            requireView().findViewById<MonitoringEditText>(R.id.url)?.let {
                it.textChanges().subscribe(viewModel.urlChanges)
            }
        } else {
            requireView().findViewById<MonitoringEditText>(R.id.urlSearch)?.let {
                it.textChanges().subscribe(viewModel.urlChanges)
            }
        }
        // With no selected stream and no error, the lookup is still running, so the button shows
        // progress; otherwise it shows found or not found.
        viewModel.showButtonSection.observe(this) {
            if (selectedResolution == null && error.isBlank()) {
                enableDownloadButton(ProgressButton.Status.IN_PROGRESS)
            } else {
                showDownloadButton(
                    selectedResolution != null,
                    resolutions.size > 1
                            && App.showResolution
                            && resolutions.any { it.subName.isNullOrEmpty().not() }
                )
            }
        }
        // trySf asks for another HTML request through sendSfRequest, which first resets the
        // server's script-result flag.
        viewModel.trySf.observe(this) {
            sendSfRequest()
        }
        // Both result streams feed the same path: pick streams and a default, update the button,
        // then fill the preview.
        viewModel.videoInfo.observe(this) {
            setDownloadButtonEnabled(it)
            showLinkDownloadPreview(it)
        }
        viewModel.videoInfoSf.observe(this) {
            setDownloadButtonEnabled(it)
            showLinkDownloadPreview(it)
        }
        // The email recorded from the payment flow is saved to authentication only after the view
        // model reports success.
        viewModel.paymentSuccessfull.observe(this) {
            authentication.email = email
            val paymentFinishedDialogFragment = PaymentCompletedDialogFragment()
            paymentFinishedDialogFragment.show(
                removeDialogIfExist("paymentCompleted"),
                "paymentCompleted"
            )
        }
        viewModel.paymentFailed.observe(this) {
            showPaymentFailed()
        }
        // Hands the response to the local server, resets its result flag and makes this fragment
        // the listener for a missing result, then loads the bundled script page into the hidden
        // WebView. The page is served from the local server on port 8080, so the server must
        // already be running, as onViewCreated ensures.
        viewModel.sfVideoInfo.observe(this) {
            server?.setMobileScriptResult(false)
            server?.setSfResponse(it)
            server?.setMobileScriptResultListener(this)
            requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading)
                .loadUrl("http://localhost:8080/android_asset/mobile_script.html")
        }
        viewModel.dbDownloads
            .subscribe(
                NewBrowserFragmentDownloadsConsumer(this)
            )
            .addTo(viewModel.disposable)
        // Losing the connection sends the app to SplashScreenActivity through openActivity with
        // true as the second argument.
        viewModel.noInternet.observe(this) {
            openActivity(SplashScreenActivity::class.java, true)
        }
    }

     /**
      * Forwards to the host only when tooltips are enabled and the files tooltip has not been
      * marked as shown; the flag is not set here.
      */
     fun showFilesTooltip() {
        if (App.showTooltips && authentication.isFilesTooltipShown.not()) {
            listener?.showFilesTooltip()
        }
    }

    /**
     * Sends the result event (query or link) with the key of the view model's URL, hides the
     * searching indicators and sets the button to LINK_FOUND when buttonEnabled is true or
     * LINK_NOT_FOUND when it is false.
     */
    private fun showDownloadButton(
        buttonEnabled: Boolean = true,
        showResolution: Boolean = true,
    ) {
        analyticsHelper.sendEvent(
            "main_screen",
            if (isQuery) "vidacha_query" else "vidacha_link",
            viewModel.url.getUrlKey()
        )
        requireView().findViewById<ProgressBar>(R.id.searchingProgress)?.visibility =
            View.GONE
        requireView().findViewById<MaterialTextView>(R.id.searchingText)?.visibility =
            View.GONE
        enableDownloadButton(
            if (buttonEnabled) ProgressButton.Status.LINK_FOUND
            else ProgressButton.Status.LINK_NOT_FOUND
        )
    }

    /**
     * Only LINK mode has a preview. With no resolutions the list shows just the selected stream
     * (nothing when it is null); otherwise all resolutions are listed. The thumbnail, title and
     * duration always come from selectedResolution.
     */
    private fun showLinkDownloadPreview(videoAndAudioCollection: VideoAndAudioCollection) {
        if (browserState == BrowserCurrentState.LINK) {
            // The quality label is skipped when Flavors.isFb() is true.
            if (!Flavors.isFb()) {
                requireView().findViewById<MaterialTextView>(R.id.choose_quality).visibility =
                    View.VISIBLE
            }
            requireView().findViewById<FrameLayout>(R.id.preview_container).visibility =
                View.VISIBLE
            hideNoFounded()
            if (resolutions.size == 0) {
                analyticsHelper.sendEvent(
                    "main_screen",
                    "res_show",
                    "false",
                    firebaseKey = "main_screen_resolution"
                )
                linkResolutionAdapter?.addItems(listOfNotNull(selectedResolution))
            } else {
                analyticsHelper.sendEvent(
                    "main_screen",
                    "res_show",
                    "true",
                    firebaseKey = "main_screen_resolution"
                )
                linkResolutionAdapter?.addItems(resolutions)
            }

            Glide.with(requireContext()).load(selectedResolution?.image)
                .into(requireView().findViewById<AppCompatImageView>(R.id.downloadPreview))
            requireView().findViewById<MaterialTextView>(R.id.video_name).text =
                selectedResolution?.title
            // An empty duration hides the time view; a non-empty one only sets its text.
            if (selectedResolution?.duration.isNullOrEmpty()) {
                requireView().findViewById<MaterialTextView>(R.id.video_time).visibility =
                    View.GONE
            } else {
                requireView().findViewById<MaterialTextView>(R.id.video_time).text =
                    selectedResolution?.duration
            }
        }
    }

    private fun hideNoFounded() {
        requireView().findViewById<MaterialTextView>(R.id.noVideoFound).visibility =
            View.GONE
        requireView().findViewById<AppCompatImageView>(R.id.noVideoFoundImage).visibility =
            View.GONE
    }

    /**
     * Logs link_error each time the not-found message is shown.
     */
    private fun showNoVideoFounded() {
        analyticsHelper.sendEvent("main_screen", "link_error")
        requireView().findViewById<MaterialTextView>(R.id.noVideoFound)?.visibility = View.VISIBLE
        requireView().findViewById<AppCompatImageView>(R.id.noVideoFoundImage)?.visibility =
            View.VISIBLE
    }

    /**
     * The adapter is cleared in both modes; the preview views are reset only in LINK mode, where
     * they are shown.
     */
    private fun hideLinkDownloadPreview() {
        linkResolutionAdapter?.clearList()
        if (browserState == BrowserCurrentState.LINK) {
            requireView().findViewById<MaterialTextView>(R.id.choose_quality).visibility = View.GONE
            linkResolutionAdapter?.clearList()
            requireView().findViewById<FrameLayout>(R.id.preview_container).visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.video_name).text = ""
            requireView().findViewById<MaterialTextView>(R.id.video_time).text = ""
        }
    }

    /**
     * Opens the quality picker only when a lookup has finished (a selection or an error exists),
     * there is more than one resolution, App.showResolution is on and at least one stream has a
     * subName. Otherwise it logs a download click whose size is the sum of both file sizes in
     * whole megabytes, for example 45,600,000 bytes gives "45", and then downloads directly.
     */
    private fun showResolution() {
        if ((selectedResolution != null
                    || error.isBlank().not())
            && resolutions.size > 1
            && App.showResolution
            && resolutions.any { it.subName.isNullOrEmpty().not() }
        ) {
            selectResolution()
            return
        }
        analyticsHelper.sendEvent(
            "download",
            "click",
            "browser",
            customParam = ((selectedResolution?.fileSize ?: 0) + (selectedResolution?.secondFileSize
                ?: 0)).div(1000000).toString(),
            customKey = 6,
            customParam2 = selectedResolution?.subName,
            customKey2 = 8
        )
        downloadButtonClick()
    }

    /**
     * With a selection: show the started dialog, queue the download under a fresh id, then show
     * the interstitial if one is loaded. Without a selection the error is shown, and if both are
     * empty nothing happens.
     */
    private fun downloadButtonClick() {
        if (selectedResolution != null) {
            showDownloadStartedDialog()
            resolutionSelected(selectedResolution!!)
            interstitialAd?.show(requireActivity())
        } else if (error.isNotBlank()) {
            showSnackBar(error)
        }
    }

    /**
     * Renders the bottom download bar. The flags are checked in the order completed, isCanceled,
     * inProgress, so a completed object wins over the others; when none is set the bar is left as
     * it is.
     */
    internal fun downloadsLogic(downloadObject: DownloadObject) {
        if (downloadObject.completed) {
            requireView().findViewById<ImageButton>(R.id.downloadingButton)
                .setImageResource(R.drawable.ic_play_download)
            requireView().findViewById<ImageButton>(R.id.downloadingButton).layoutParams.apply {
                width = resources.getDimensionPixelOffset(R.dimen.play_button_size)
                height = resources.getDimensionPixelOffset(R.dimen.play_button_size)
            }
            requireView().findViewById<ImageButton>(R.id.stopButton).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.downloadProgressText)
                .setText(R.string.download_completed)
            requireView().findViewById<ProgressBar>(R.id.downloadProgress).visibility =
                View.INVISIBLE
        } else if (downloadObject.isCanceled) {
            // A canceled (paused) download shows the resume icon and keeps its progress visible.
            requireView().findViewById<ImageButton>(R.id.downloadingButton).layoutParams.apply {
                width = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
                height = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
            }
            requireView().findViewById<ImageButton>(R.id.downloadingButton)
                .setImageResource(R.drawable.ic_download_black)
            requireView().findViewById<ImageButton>(R.id.stopButton).visibility = View.VISIBLE
            setProgress(downloadObject)
            requireView().findViewById<TextView>(R.id.downloadName)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        } else if (downloadObject.inProgress) {
            // A running download shows the pause icon at the same pause size.
            requireView().findViewById<ImageButton>(R.id.downloadingButton).layoutParams.apply {
                width = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
                height = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
            }
            requireView().findViewById<ImageButton>(R.id.downloadingButton)
                .setImageResource(R.drawable.ic_pause_black)
            requireView().findViewById<ImageButton>(R.id.stopButton).visibility = View.VISIBLE
            setProgress(downloadObject)
            requireView().findViewById<TextView>(R.id.downloadName)
                .setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        }
    }

    /**
     * Draws the bar and the text for one download. A progress of -1 on a needed file hides the
     * bar, which is also why the text then only reports the total size.
     */
    private fun setProgress(downloadObject: DownloadObject) {
        requireView().findViewById<TextView>(R.id.downloadName).text = downloadObject.title
        // A non-null secondFileUrl means the stream is downloaded as two files, such as video plus
        // separate audio.
        if (downloadObject.secondFileUrl != null) {
            if (downloadObject.firstProgress == -1 || downloadObject.secondProgress == -1) {
                requireView().findViewById<ProgressBar>(R.id.downloadProgress).visibility =
                    View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.downloadProgress).visibility =
                    View.VISIBLE
                // Each of the two files fills 45% of the bar
                requireView().findViewById<ProgressBar>(R.id.downloadProgress).progress =
                    ((downloadObject.firstProgress ?: 0) * 0.45f + (downloadObject.secondProgress ?: 0) * 0.45f).toInt()
            }
        } else {
            if (downloadObject.firstProgress == -1) {
                requireView().findViewById<ProgressBar>(R.id.downloadProgress).visibility =
                    View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.downloadProgress).visibility =
                    View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.downloadProgress).progress =
                    downloadObject.firstProgress ?: 0
            }
        }
        // When the total size is known, the text shows downloaded megabytes out of total
        // megabytes; otherwise it falls back to the total alone or the bar percentage.
        if ((downloadObject.fileSize ?: 0) + (downloadObject.secondFileSize ?: 0) != 0L) {

            // In the two-file case the second file's bytes only count once the first reaches 100.
            // For example, a first file of 20,000,000 bytes and a second of 10,000,000 at 50% give
            // 25,000,000, shown as 25 of 30.
            val progress = if (downloadObject.secondFileUrl != null) {
                if (downloadObject.firstProgress == 100) {
                    (downloadObject.fileSize ?: 0L) + ((downloadObject.secondFileSize ?: 0L) * (downloadObject.secondProgress
                        ?: 0) / 100)
                } else {
                    (downloadObject.fileSize ?: 0L) * (downloadObject.firstProgress ?: 0) / 100
                }
            } else {
                (downloadObject.fileSize ?: 0L) * (downloadObject.firstProgress ?: 0) / 100
            }
            // Integer division by 1,000,000, so anything under one megabyte shows as 0.
            requireView().findViewById<TextView>(R.id.downloadProgressText).text =
                getString(
                    R.string.mb_from_mb,
                    progress / 1000000,
                    ((downloadObject.fileSize ?: 0) + (downloadObject.secondFileSize ?: 0)) / 1000000
                )
        } else {
            if (downloadObject.firstProgress == -1 || downloadObject.secondProgress == -1) {
                requireView().findViewById<TextView>(R.id.downloadProgressText).text =
                    requireContext().getString(
                        R.string.downloading_mb,
                        ((downloadObject.fileSize ?: 0) + (downloadObject.secondFileSize ?: 0)) / 1000000
                    )
            } else {
                requireView().findViewById<TextView>(R.id.downloadProgressText).text =
                    requireContext().getString(
                        R.string.downloading,
                        requireView().findViewById<ProgressBar>(R.id.downloadProgress).progress
                    )
            }
        }
    }

    /**
     * Both buttons act only on the first entry of downloadsList and do nothing when it is empty.
     */
    private fun downloadsButtonLogic() {
        requireView().findViewById<ImageButton>(R.id.stopButton).setOnClickListener {
            downloadsList.firstOrNull()?.let {
                stopDownloading(it)
            }
        }
        // Acts as a three-state toggle: pause a running download, resume an unfinished one, or
        // play a completed one. The flags are flipped and the icon is changed right away, before
        // the service reports back.
        requireView().findViewById<ImageButton>(R.id.downloadingButton).setOnClickListener {
            downloadsList.firstOrNull()?.let {
                if (it.inProgress) {
                    it.isCanceled = true
                    it.inProgress = false
                    pauseDownload(it)
                    requireView().findViewById<ImageButton>(R.id.downloadingButton)
                        .setImageResource(R.drawable.ic_download_black)
                } else if (it.completed.not()) {
                    it.isCanceled = false
                    it.inProgress = true
                    resumeDownload(it)
                    requireView().findViewById<ImageButton>(R.id.downloadingButton)
                        .setImageResource(R.drawable.ic_pause_black)
                } else {
                    playDownloaded(it)
                }
            }
        }
    }

    /**
     * Asks for confirmation first; agreeing stops DownloadService and then sends the object to the
     * view model's removal stream.
     */
    private fun stopDownloading(downloadObject: DownloadObject) {
        AlertDialog.Builder(context)
            .setMessage(R.string.stop_alert)
            .setNegativeButton(R.string.disagree, null)
            .setPositiveButton(R.string.agree) { dialog, _ ->
                dialog.dismiss()
                activity?.stopService(Intent(activity, DownloadService::class.java))
                viewModel.removeDownload.onNext(downloadObject)
            }
            .show()
    }

    /**
     * If requireActivity throws IllegalStateException because the fragment is no longer attached,
     * the exception is caught and no service is started.
     */
    internal fun startService(downloadObject: DownloadObject) {
        try {
            val intent = Intent(requireActivity(), DownloadService::class.java)
            intent.putExtra("downloadObject", downloadObject)
            activity?.startService(intent)

        } catch (e: java.lang.IllegalStateException) {
        }
    }

    /**
     * Sets up the visible WebView with JavaScript, DOM storage and wide-viewport layout. Access
     * from file URLs stays off even though file and content access are on. Then it prepares the
     * hidden WebView and installs the navigation and progress clients.
     */
    private fun initWebView() {
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.javaScriptEnabled =
            true
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.loadsImagesAutomatically =
            true
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.loadWithOverviewMode =
            true
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.useWideViewPort =
            true
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.allowFileAccess =
            true
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.allowContentAccess =
            true
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.allowFileAccessFromFileURLs =
            false
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs =
            false
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).settings.domStorageEnabled =
            true
        initWebViewForDownloading()
        handleUrl()
        handleLoading()
    }

    /**
     * The hidden WebView only runs the bundled script page loaded in bind(). Its "android" bridge
     * exposes JSInterface.getInfo to that page.
     */
    private fun initWebViewForDownloading() {
        requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading).settings.javaScriptEnabled =
            true
        // Remote debugging of WebView content follows the build type, so it is on only in debug
        // builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading)
            .addJavascriptInterface(
                JSInterface(),
                "android"
            )
        requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading).webChromeClient =
            WebChromeClient()
        requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading).webViewClient =
            WebViewClient()
        requireView().findViewById<LollipopFixedWebView>(R.id.webViewForDownloading).visibility =
            View.GONE
    }

    /**
     * Turns a lookup result into a default selection. With no videos, the first audio is selected,
     * if there is one. Otherwise videos with a subName of at least 3 characters and audio become
     * the resolutions, and the default is the highest one. Finally the button state is set from
     * how many resolutions remain.
     */
    private fun setDownloadButtonEnabled(data: VideoAndAudioCollection) {
        // The list is refilled in place with every video before any filtering; the filtered path
        // below then replaces it with a new list.
        resolutions.clear()
        resolutions.addAll(data.videos)
        analyticsHelper.sendEvent(
            "vidacha",
            "show",
            "true",
            customParam = urlType,
            customKey = 2
        )
        this.data = data
        if (data.videos.isNullOrEmpty()) {
            if (data.audios.isNullOrEmpty().not()) {
                selectedResolution = data.audios.first()
            }
        } else {
            // The elvis operator binds tighter than >=, so this keeps streams whose subName has 3
            // or more characters: "720p" stays, while "4k" and a null subName are dropped.
            val namedVideos = data.videos.filter { it.subName?.length ?: 0 >= 3 }.toMutableList()
            val videosWithAudio = namedVideos.filter { it.isNoAudio != true }.toMutableList()
            if (videosWithAudio.isNullOrEmpty().not()) {
                resolutions = videosWithAudio

            } else if (requireView().findViewById<MonitoringEditText>(R.id.url)?.let {
                    it.text.toString().contains("youtube")
                } == true) {
                showDownloadButton(false)
                return
            }
            // Picks the highest resolution among videos that have audio
            selectedResolution =
                if (videosWithAudio.isNullOrEmpty()) {
                    // When no named video has audio, the first raw video is taken even if it lacks
                    // audio; the block below then attaches the first audio as its second file.
                    data.videos.first()
                } else {
                    data.videos.filter { it.isNoAudio != true }.let {
                        var highestStream: DownloadObject? = null
                        var highestHeight: Int = 0
                        // The height is the subName with "p" removed and parsed, or 0 when that
                        // fails. Index 0 is always taken first, so for "360p", "1080p" and "720p"
                        // the result is the 1080p stream.
                        it.forEachIndexed { index, stream ->
                            val height = (stream.subName?.replace("p", "")?.toIntOrNull()) ?: 0
                            if (index == 0 || height > highestHeight) {
                                highestStream = stream
                                highestHeight = height
                            }
                        }
                        highestStream
                    }!!
                }
            // Only the fallback path can reach this, because the other path skips streams whose
            // isNoAudio is true. The first audio's URL, name and size become the second file, so
            // the download bar's two-file progress applies.
            if (selectedResolution?.isNoAudio == true) {
                data.audios.firstOrNull()?.let {
                    selectedResolution?.apply {
                        secondFileUrl = it.url
                        secondFileExtension = it.name
                        secondFileSize = it.fileSize
                    }
                }
            }
        }
        // The first argument controls found or not found; the second argument is passed for the
        // picker condition.
        showDownloadButton(
            resolutions.size >= 1,
            (resolutions.size > 1
                    && App.showResolution
                    && resolutions.any { it.subName.isNullOrEmpty().not() })
        )

    }

    /**
     * Logs the quality with a single trailing "p" (for example "720" and "720p" both become
     * "720p"). A new random id is assigned before the object is sent to the view model, so
     * downloading the same stream twice gives two distinct ids.
     */
    private fun resolutionSelected(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent(
            "vidacha",
            "download_click",
            downloadObject.subNameFormatted.replace("p", "") + "p"
        )
        viewModel.addDownloadObj.onNext(downloadObject.apply {
            id = UUID.randomUUID().toString()
        })
    }

    /**
     * Installs the client for the visible WebView. Every navigation and every resource load can
     * trigger a new lookup through handleNewUrl.
     */
    private fun handleUrl() {
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).webViewClient = object :
            WebViewClient() {
            // Returning false lets the WebView load the URL itself; the hook only starts the
            // lookup for it.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                handleNewUrl(url)
                return false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                handleNewUrl(request.url.toString())
                return false
            }

            // Runs for each resource the page loads. It first hides or shows the download button
            // by comparing currentUrl with the hard-coded home, login and site-root addresses; WEB
            // mode shows it everywhere else.
            override fun onLoadResource(view: WebView?, resourceUrl: String?) {
                view?.url?.let { url ->
                    if (currentUrl == BookmarkUrls.FB.url || currentUrl.contains("https://m.facebook.com/login")) {
                        snackbarEnable = false
                        requireView().findViewById<ProgressButton>(R.id.newDownLoadButton)
                            ?.visibility = View.GONE
                    } else if (currentUrl == "https://www.instagram.com/") {
                        snackbarEnable = false
                        requireView().findViewById<ProgressButton>(
                            R.id.newDownLoadButton
                        )?.visibility = View.GONE
                    } else if (browserState == BrowserCurrentState.WEB) {
                        snackbarEnable = true
                        requireView().findViewById<ProgressButton>(R.id.newDownLoadButton)?.visibility =
                            View.VISIBLE
                    }

                    // A page URL that changed without passing through shouldOverrideUrlLoading is
                    // caught here; an unchanged one returns before the lookup, so repeated
                    // resources do not restart it.
                    if (currentUrl == url) return
                    handleNewUrl(url)
                }
                super.onLoadResource(view, resourceUrl)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError

            ) {
                super.onReceivedError(view, request, error)
                when (Build.VERSION.SDK_INT) {
                    Build.VERSION_CODES.KITKAT -> {
                    }
                }
            }
        }
        // Also set from the address bar text right after the client is installed.
        isUrlProcessing = true
        lastProcessingUrl = requireView().findViewById<MonitoringEditText>(R.id.url)?.text.toString()
    }

    @Suppress("DEPRECATION")
    private fun handleLoading() {
        requireView().findViewById<LollipopFixedWebView>(R.id.webView).webChromeClient = object :
            WebChromeClient() {
            // When WebView supplies no default poster, the bitmap held in App.bitmap is used
            // instead.
            override fun getDefaultVideoPoster(): Bitmap? {
                return super.getDefaultVideoPoster() ?: App.bitmap
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Fills the address bar from the WebView only while the bar is empty, so text the
                // user typed is not replaced during loading.
                if (requireView().findViewById<MonitoringEditText>(R.id.url)?.text?.length == 0) {
                    currentUrl = requireView().findViewById<LollipopFixedWebView>(R.id.webView)
                        .url ?: ""
                    requireView().findViewById<MonitoringEditText>(R.id.url)?.setText(currentUrl)
                }
                val pb = requireView().findViewById<ProgressBar>(R.id.progressBarBrowser)
                if (pb != null) {
                    if (pb.visibility == View.GONE) {
                        pb.visibility = View.VISIBLE
                    }
                    pb.progress = newProgress
                    // The bar becomes visible on any progress update below 100 and is hidden once
                    // progress reaches 100.
                    if (newProgress == 100) pb.visibility = View.GONE
                }
            }
        }

    }

    /**
     * A non-null key marks a tap on a shortcut icon, which is tagged "icon" without an insert
     * event. Typed text is tagged "link" and logged as a link or a query depending on isUrl.
     * loadPage is then called with sendEvent false, so the insert event is not logged a second
     * time.
     */
    override fun urlClicked(url: String, key: String?) {
        urlType = if (key != null) "icon" else {
            if (url.isUrl()) {
                isQuery = false
                analyticsHelper.sendEvent(
                    "main_screen",
                    "link_insert",
                    url.getUrlKey()
                )
            } else {
                isQuery = true
                analyticsHelper.sendEvent(
                    "main_screen",
                    "query_insert",
                    url.getUrlKey()
                )
            }
            "link"
        }
        loadPage(url, sendEvent = false)
    }

    /**
     * With a URL, turns the input into an address and loads it unless it is already current. With
     * null, reloads currentUrl and always starts a new lookup. A shared link marks urlType as
     * "share".
     */
    fun loadPage(url: String? = null, isShare: Boolean = false, sendEvent: Boolean = true) {
        if (isShare) urlType = "share"
        if (url != null) {
            if (sendEvent) {
                // Every logged call here resets isQuery, since the event is always a link insert.
                isQuery = false
                analyticsHelper.sendEvent(
                    "main_screen",
                    "link_insert",
                    url.getUrlKey()
                )
            }
            requireView().findViewById<ConstraintLayout>(R.id.browserScreen)?.visibility =
                View.VISIBLE
            // Addresses embedded in text are cut out first, but only the branch for input
            // containing "http" keeps that cut result.
            var newUrl = getUrl(url)
            when {
                url.contains("http") -> {
                }
                Patterns.WEB_URL.matcher(url).matches() -> {
                    newUrl = "http://$url"
                }
                else -> {
                    // Anything else, such as "funny cats", becomes a web search with the whole
                    // input URL-encoded.
                    newUrl = "https://www.google.com//search?q=${Uri.encode(url)}"
                }
            }
            // In WEB mode the same address is not reloaded. LINK mode always reloads, so pasting
            // the same link again repeats the lookup.
            if (currentUrl == newUrl && browserState != BrowserCurrentState.LINK) return
            currentUrl = newUrl
        }

        handleNewUrl(currentUrl)
        requireView().findViewById<LollipopFixedWebView>(R.id.webView)
            ?.loadUrl(currentUrl)
        isUrlProcessing = true
    }

    /**
     * Clears the selection even when newUrl is null, then returns early in that case. Otherwise it
     * sets the button to progress, records currentUrl and in WEB mode saves it to App.lastUrl for
     * the next onViewCreated and shows it in the address bar, then starts a lookup.
     */
    private fun handleNewUrl(newUrl: String?) {
        selectedResolution = null
        val url = newUrl ?: return
        enableDownloadButton(ProgressButton.Status.IN_PROGRESS)
        currentUrl = url
        if (browserState == BrowserCurrentState.WEB) {
            App.lastUrl = url
            requireView().findViewById<MonitoringEditText>(R.id.url)?.setText(currentUrl)
        }
        sendRequest()
        isUrlProcessing = true
        lastProcessingUrl = requireView().findViewById<MonitoringEditText>(R.id.url)?.text.toString()
    }


    /**
     * Starts a lookup: clears the previous error, signals the debounced URL stream and replaces
     * dynamicDisposable, which disposes whatever the previous lookup had added to it. The HTML
     * request itself is sent only when the address bar is not empty in WEB mode and permission has
     * been granted.
     */
    private fun sendRequest() {
        error = ""
        viewModel.urlDebouncedChanges.onNext(Unit)
        viewModel.dynamicDisposable?.dispose()
        viewModel.dynamicDisposable = CompositeDisposable()
        viewModel.updateDisposable()
        viewModel.getHtml()
        if (browserState == BrowserCurrentState.WEB && requireView()
                .findViewById<MonitoringEditText>(R.id.url)?.text?.length == 0
        ) {
            return
        }
        // Without permission, the host is asked again and no request is sent; the next page change
        // retries.
        if (!permissionGranted) {
            listener?.mustCheckPermission()
        } else {
            viewModel.getHtml.onNext(getHtmlRequest())
        }

    }


    /**
     * Resets the server's script-result flag before asking for HTML again, so a result from the
     * earlier attempt is not reused.
     */
    private fun sendSfRequest() {
        server?.setMobileScriptResult(false)
        viewModel.getHtml.onNext(getHtmlRequest())
    }

    /**
     * Started in onViewCreated and stopped in onDestroy. An IOException on start is printed and
     * the fragment continues with whatever server was returned, and that server may not be
     * running.
     */
    private fun getServerInstance() {
        try {
            server = Server.getServer()
            server?.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Fixed request fields plus the device's display language in its own locale, for example
     * "English" or "Deutsch".
     */
    private fun getHtmlRequest(): HtmlRequest {
        return HtmlRequest("", "", Locale.getDefault().displayLanguage, "savefrom-android", 1)
    }

    private fun getUrl(url: String): String {
        var url: String = url
        val matcher: Matcher = urlPattern.matcher(url)
        if (matcher.find()) {
            val matchStart: Int = matcher.start(1)
            val matchEnd: Int = matcher.end()
            url = url.substring(matchStart, matchEnd)
        }
        return url
    }

    /**
     * The download receiver and App.mainIsPaused are paired with onPause, so broadcasts reach the
     * fragment only while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        App.mainIsPaused = false
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            messageReceiver,
            IntentFilter("downloadBroadcast")
        )
    }

    override fun onPause() {
        super.onPause()
        App.mainIsPaused = true
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        server?.stop()
    }

    /**
     * Messages are dropped silently while snackbarEnable is false.
     */
    private fun showSnackBar(message: String) {
        if (snackbarEnable) Snackbar.make(
            requireView().findViewById<ConstraintLayout>(R.id.mainContainer), message,
            Snackbar.LENGTH_SHORT
        )
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            .show()

    }


    /**
     * Exposes the view model's download list LiveData to a listener interface this class
     * implements.
     */
    override val dataLiveData: MutableLiveData<List<DownloadObject>>
        get() = viewModel.dbDownloadsLiveData

    /**
     * Builds labels from streams whose subName has 3 or more characters or contains "k": "720p"
     * becomes "720P" and "4k" stays "4k". A tapped label is matched back to a stream by comparing
     * the subName without "p" with the label without "P", and the old selection is kept when
     * nothing matches.
     */
    private fun selectResolution() {
        val subnames: Array<String>

        val items = ArrayList<String>().apply {
            resolutions.filter {
                (it.subName?.length ?: 0) >= 3 || it.subName?.contains("k") == true
            }.forEach {
                this.add(
                    if (it.subName?.contains("k") == true) it.subName?.replace(
                        "p",
                        ""
                    ) ?: "360"
                    else "${it.subName?.replace(
                        "p",
                        ""
                    ) ?: "360"}P"
                )
            }
        }
        subnames = items.toTypedArray()
        // The dialog receives the full resolutions list, while tap positions are matched against
        // the filtered labels.
        if (resolutions.isNotEmpty()) {
            val resolutionDialog = ResolutionDialogFragment(resolutions)
            resolutionDialog.setResolutionClickListener(object : ResolutionDialogClickListener {
                override fun onItemClick(position: Int) {
                    // A position beyond the label list only closes the dialog without downloading.
                    if (position < items.size) {
                        selectedResolution =
                            resolutions.firstOrNull {
                                it.subName?.replace("p", "") == subnames[position].replace("P", "")
                            } ?: selectedResolution
                        resolutionDialog.dismiss()
                        downloadButtonClick()
                    } else resolutionDialog.dismiss()
                }

            })
            resolutionDialog.show(childFragmentManager, "resolutionDialog")


        }
    }


    /**
     * Before playback, when App.notifications is not empty, the alarm of its first entry is
     * cancelled and all stored notifications are deleted. The file is then placed as the only item
     * of App.audios or App.videos, which the matching player activity is opened for.
     */
    override fun playDownloaded(downloadObject: DownloadObject) {
        App.notifications?.let {
            if (it.isNotEmpty()) {
                notificationsHelper.removeAlarm(it[0].id)
                notificationsDbHelper.deleteAll()
            }
        }
        analyticsHelper.sendEvent("download_video", "play")
        val file = File(downloadObject.fileName)
        // Uri.fromFile yields a file: URI, so the MIME type comes from the extension; for example,
        // a name ending in ".MP3" is lowercased to "mp3" and gives an audio type.
        if (getMimeType(Uri.fromFile(file))?.contains("audio") == true) App.audios =
            ArrayList(
                mutableListOf<FileManagerItem>(
                    FileManagerItem(
                        file.name, 0, file.path, "", 0, 0, null
                    )
                )
            )
        else App.videos =
            ArrayList(
                mutableListOf<FileManagerItem>(
                    FileManagerItem(
                        file.name, 0, file.path, "", 0, 0, null
                    )
                )
            )
        startActivity(
            intentOf(
                if (getMimeType(Uri.fromFile(file))?.contains("audio") == true)
                    AudioPlayerActivity::class.java
                else
                    VideoPlayerActivity::class.java
            )
        )
    }

    /**
     * Content URIs ask the content resolver; any other scheme maps the lowercased file extension
     * through MimeTypeMap, returning null for unknown extensions.
     */
    private fun getMimeType(uri: Uri): String? {
        return if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            val cr = requireActivity().applicationContext.contentResolver
            cr.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.lowercase(Locale.ROOT))
        }
    }

    /**
     * Logs the current bar value and total size in megabytes, then sets App.mustPause before
     * stopping DownloadService, so the flag is already set when the service stops.
     */
    override fun pauseDownload(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent(
            "download",
            "stop",
            requireView().findViewById<ProgressBar>(R.id.downloadProgress).progress.toString(),
            customParam = ((downloadObject.fileSize ?: 0L) + (downloadObject.secondFileSize
                ?: 0L)).div(1000000).toString(),
            customKey = 6,
            customKey2 = 8,
            customParam2 = downloadObject.subNameFormatted.replace("p", "") + "p"
        )
        App.mustPause = true
        activity?.stopService(Intent(activity, DownloadService::class.java))
    }


    /**
     * If the service is running, the object is stored in nextDownload and the service is stopped
     * instead of starting a second one; otherwise the service starts directly with this object.
     */
    override fun resumeDownload(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent(
            "download",
            "resume",
            label = "download_continue",
            customParam = ((downloadObject.fileSize ?: 0L) + (downloadObject.secondFileSize
                ?: 0L)).div(1000000).toString(),
            customKey = 6,
            customKey2 = 8,
            customParam2 = downloadObject.subNameFormatted.replace("p", "") + "p"
        )
        if (App.serviceStarted) {
            nextDownload = downloadObject
            activity?.stopService(Intent(activity, DownloadService::class.java))
        } else startService(
            downloadObject
        )

    }

    /**
     * Unlike stopDownloading, there is no confirmation, and the removal is sent before the service
     * is stopped.
     */
    override fun removeDownload(downloadObject: DownloadObject) {
        viewModel.removeDownload.onNext(downloadObject)
        activity?.stopService(Intent(activity, DownloadService::class.java))
    }

    /**
     * Closes only when the WebView has no history; otherwise canGoBack has already gone back one
     * page.
     */
    override fun closeActivity() {
        if (canGoBack()) listener?.closeActivity()
    }

    override fun firstTabSelected() {
        listener?.firstTabSelected()
    }

    override fun secondTabSelected() {
        listener?.secondTabSelected()
    }

    /**
     * Forwards the payment-failed retry to payClicked.
     */
    override fun retry() {
        payClicked()
    }

    /**
     * Reloads whatever is in the address bar.
     */
    override fun pastClicked() {
        val url = requireView().findViewById<MonitoringEditText>(R.id.url)
        loadPage(url?.text.toString())
    }

    /**
     * Called by the server when the script gives no result; the error goes through the same path
     * as other lookup failures.
     */
    override fun onNoMobileScriptResult() {
        sendErrorEvent(getString(R.string.download_link_not_found))
    }

    /**
     * May be called off the main thread, so the UI work is posted with runOnUiThread. The message
     * is stored in error before that, so the download button and snackbar can show it, and the
     * event reports it as link_na or query_na.
     */
    internal fun sendErrorEvent(error: String) {
        this.error = error
        activity?.runOnUiThread {
            requireView().findViewById<ProgressBar>(R.id.searchingProgress)?.visibility =
                View.GONE
            requireView().findViewById<MaterialTextView>(R.id.searchingText)?.visibility =
                View.GONE
            showNoVideoFounded()
            context?.let {
                analyticsHelper.sendEvent(
                    "main_screen",
                    if (isQuery) "query_na" else "link_na",
                    viewModel.url.getUrlKey(),
                    customParam = error,
                    customKey = 4
                )
            }
            showDownloadButton(false)
        }
    }

    /**
     * Saves the update URL in App.updateUrl and shows the release notes dialog; its listener leads
     * to updateApp.
     */
    private fun showUpdateAlert(url: String, whatsNew: String) {
        App.updateUrl = url
        UpdateAppInfoDialogFragment.newInstance(whatsNew).apply {
            listener = this@NewBrowserFragment
            show(removeDialogIfExist("updateAppInfo"), "updateAppInfo")
        }
    }

    override fun updateApp() {
        val updateApp = UpdateAppDialogFragment()
        updateApp.show(removeDialogIfExist("updateApp"), "updateApp")
    }

    /**
     * Returns the mode read from the arguments, as an Int constant of BrowserCurrentState.
     */
    fun getCurrentPage(): Int {
        return browserState
    }

    /**
     * Returns false when it consumed a back press by going back in the WebView, and true when
     * there is no history so the caller may close.
     */
    fun canGoBack(): Boolean {
        if (requireView().findViewById<LollipopFixedWebView>(R.id.webView)?.canGoBack() == true) {
            requireView().findViewById<LollipopFixedWebView>(R.id.webView).goBack()
            // The current URL is read from the back-forward list right after goBack is requested.
            currentUrl = requireView().findViewById<LollipopFixedWebView>(R.id.webView)
                .copyBackForwardList()?.currentItem?.url ?: ""
            // With one entry left in the history, the address bar is cleared instead of starting a
            // lookup.
            if (requireView().findViewById<LollipopFixedWebView>(R.id.webView)
                    .copyBackForwardList()?.size == 1
            ) {
                requireView().findViewById<MonitoringEditText>(R.id.url)?.setText("")
            } else {
                sendRequest()
                requireView().findViewById<MonitoringEditText>(R.id.url)?.setText(currentUrl)
            }
            return false
        } else return true
    }


    /**
     * Bridge object registered as "android" on the hidden WebView; fragment gives the runnable
     * access to the outer class.
     */
    inner class JSInterface {
        val fragment get() = this@NewBrowserFragment

        /**
         * WebView calls bridge methods on its own background thread, so the data is passed to the
         * UI thread before anything is done with it.
         */
        @JavascriptInterface
        fun getInfo(data: String) {
            activity?.runOnUiThread(GetInfoRunnable(this, data))
        }
    }

    /**
     * ProgressButton takes a status value here instead of a Boolean.
     */
    private fun enableDownloadButton(status: ProgressButton.Status) {
        requireView().findViewById<ProgressButton>(R.id.newDownLoadButton)
            ?.setEnabled(status)
    }

    /**
     * A tap on a stream in the link list selects it, logs a download click with the size in
     * megabytes and a quality choice, and then downloads at once.
     */
    override fun onLinkItemCLick(downloadObject: DownloadObject) {
        selectedResolution = downloadObject
        analyticsHelper.sendEvent(
            "download",
            "click",
            "main_screen",
            customParam = ((selectedResolution?.fileSize
                ?: 0) + (selectedResolution?.secondFileSize ?: 0)).div(1000000).toString(),
            customKey = 6,
            customParam2 = selectedResolution?.subName,
            customKey2 = 8
        )
        analyticsHelper.sendEvent(
            "res_choose",
            "main_screen",
            customParam = selectedResolution?.subName,
            customKey = 8
        )
        downloadButtonClick()
    }

    /**
     * The dialog calls back into goToDownloadsClick or stayOnPage on this fragment.
     */
    private fun showDownloadStartedDialog() {
        val downloadStartDialogFragment = DownloadStartDialogFragment()
        downloadStartDialogFragment.setDownloadDialogClickListene(this)
        downloadStartDialogFragment.show(
            childFragmentManager,
            "downloadStart"
        )
    }

    /**
     * Logs the choice and hands navigation to the host.
     */
    override fun goToDownloadsClick() {
        analyticsHelper.sendEvent(
            "download",
            "after",
            "go_to_downloads"
        )
        listener?.goToDownloads()
    }

    /**
     * Only logs the choice; the screen stays as it is.
     */
    override fun stayOnPage() {
        analyticsHelper.sendEvent(
            "download",
            "after",
            "stay_in_fb"
        )
    }

    override fun payClicked() {

    }

}
