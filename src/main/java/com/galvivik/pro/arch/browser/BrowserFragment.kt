/*
 * Runs the in-app browser screen, which loads pages, finds download links for the page being
 * viewed, and drives a compact download bar and player launch. Each navigation, whether typed,
 * pasted, clicked on the home grid or followed inside the WebView, goes through handleNewUrl and
 * then sendRequest. sendRequest clears the earlier request state and sends the URL to
 * BrowserViewModel. The view model's results come back through the observers set up in bind.
 * setDownloadButtonEnabled turns them into the resolutions list and selectedResolution, which the
 * download button, the resolution picker and resolutionSelected all read. A local Server and a
 * hidden second WebView run a script whose result comes back through JSInterface, and the ad,
 * broadcast receiver and server are started and stopped in step with the lifecycle callbacks.
 */
package com.galvivik.pro.arch.browser

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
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
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.jakewharton.rxbinding3.widget.textChanges
import com.galvivik.pro.App
import com.galvivik.pro.BuildConfig
import com.galvivik.pro.R
import com.galvivik.pro.arch.downloads.DownloadsFragment
import com.galvivik.pro.arch.howTo.HowToActivity
import com.galvivik.pro.arch.logs.LogsActivity
import com.galvivik.pro.arch.main.buyDialog.PaymentCompletedDialogFragment
import com.galvivik.pro.arch.main.buyDialog.PaymentDialogFragment
import com.galvivik.pro.arch.main.buyDialog.PaymentFailedDialogFragment
import com.galvivik.pro.arch.newApp.BrowserFragmentListener
import com.galvivik.pro.arch.players.AudioPlayerActivity
import com.galvivik.pro.arch.players.VideoPlayerActivity
import com.galvivik.pro.arch.splash.SplashScreenActivity
import com.galvivik.pro.arch.update.UpdateAppDialogFragment
import com.galvivik.pro.arch.update.UpdateAppInfoDialogFragment
import com.galvivik.pro.auth.Authentication
import com.galvivik.pro.extensions.intentOf
import com.galvivik.pro.extensions.isUrl
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.extensions.openActivity
import com.galvivik.pro.extensions.removeDialogIfExist
import com.galvivik.pro.helper.AnalyticsHelper
import com.galvivik.pro.helper.DbNotificationsHelper
import com.galvivik.pro.helper.NotificationHelper
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.FileManagerItem
import com.galvivik.pro.model.HtmlRequest
import com.galvivik.pro.model.VideoAndAudioCollection
import com.galvivik.pro.services.DownloadService
import com.galvivik.pro.services.Server
import com.galvivik.pro.ui.BrowserHome
import com.galvivik.pro.ui.MonitoringEditText
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.fragment_browser.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The host Activity must implement BrowserFragmentListener, which onAttach enforces. The other
 * listener interfaces let the home view, the downloads and payment/update dialogs, the monitoring
 * edit text and the local server call back into this fragment.
 */
class BrowserFragment : Fragment(), BrowserHome.BrowserHomeListener, Server.MobileScriptResultListener,
        MonitoringEditText.MonitoringEditTextListener, DownloadsFragment.DownloadsListener,
        PaymentDialogFragment.PaymentDialogFragmentListener,
        UpdateAppInfoDialogFragment.UpdateAppInfoDialogFragmentListener,
        PaymentFailedDialogFragment.PaymentFailedDialogFragmentListener {

    /**
     * The last collection passed to setDownloadButtonEnabled, kept so the audio and video lists
     * outlive a single callback.
     */
    private var data: VideoAndAudioCollection? = null
    /**
     * Holds a preloaded interstitial. It is null while nothing is loaded, after a failed load, and
     * right after one has been shown.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * True when the last home-screen input was not a URL, so it was treated as a search. It picks
     * the query or link variant of the analytics event names.
     */
    var isQuery = false
    private var isUrlProcessing = false
    private var listener: BrowserFragmentListener? = null
    /**
     * A download waiting to start. resumeDownload sets it when a service is already running and
     * stops that service instead of starting a second one.
     */
    var nextDownload: DownloadObject? = null
    /**
     * Until this is true, sendRequest asks the host to check the permission instead of requesting
     * any links.
     */
    var permissionGranted = false
    /**
     * The download that the main button will start. handleNewUrl resets it to null on every
     * navigation, and setDownloadButtonEnabled or the picker dialog set it again.
     */
    private var selectedResolution: DownloadObject? = null
    var server: Server? = null
    val authentication: Authentication by inject()
    val analyticsHelper: AnalyticsHelper by inject()
    val remoteConfig: FirebaseRemoteConfig by inject()
    val viewModel: BrowserViewModel by viewModel()
    private val notificationsHelper: NotificationHelper by inject()
    private val notificationsDbHelper: DbNotificationsHelper by inject()
    /**
     * A message to show when the download button is tapped with nothing selected. sendRequest
     * clears it, and it is blank while a lookup is still pending.
     */
    private var error = ""
    private var email = ""
    private var lastProcessingUrl = ""
    private var currentUrl = ""
    private var urlType = ""
    private val urlPattern: Pattern = Pattern.compile("(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)"
        , Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL)
    /**
     * The resolutions offered for the current page. It is replaced as a whole, not just cleared,
     * when setDownloadButtonEnabled narrows it to the videos that have audio.
     */
    private var resolutions = mutableListOf<DownloadObject>()
    /**
     * Only the first entry is used by the stop and play/pause buttons of the download bar.
     */
    val downloadsList = mutableListOf<DownloadObject>()
    /**
     * Registered only between onResume and onPause, so local broadcasts with the action
     * downloadBroadcast show their text as a snackbar only while the screen is in front.
     */
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val message = intent.getStringExtra("downloadBroadcastMessage")
            showSnackBar(message)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_browser, container, false)
    }

    /**
     * The server is started and both WebViews are configured before any page is loaded. This
     * matters because loadPage calls webView.loadUrl straight away when App.lastUrl holds a page
     * from an earlier session.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        browserHome.showHowTo(if(authentication.showHowTo()) View.VISIBLE else View.GONE)
        listener?.mustCheckPermission()
        getServerInstance()
        initWebView()
        getRemoteConfigData()
        browserHome.listener = this
        // A stored App.lastUrl means the user left while on a page, so that page is reopened
        // instead of the home grid.
        if(App.lastUrl == null) showHome(false) else loadPage(App.lastUrl, sendEvent = true)
        download.setOnClickListener {
            // With no selection yet, a tap only explains the failure through the stored error. If
            // the error is also blank, the tap does nothing.
            if(selectedResolution != null) resolutionSelected(selectedResolution!!)
            else if(error.isNotBlank()) Snackbar.make(download, error, Snackbar.LENGTH_LONG).show()
        }
        // loadPage with no argument reloads currentUrl and repeats the link lookup for it.
        refresh.setOnClickListener { loadPage() }
        home.setOnClickListener {
            showHome(true)
            analyticsHelper.sendEvent("browser", "to_main_screen", "true", firebaseKey = "to_main_screen")
        }
        viewModel.getCountryCode.onNext(Unit)
        // Either the Enter key or the IME Done action loads the typed text. Returning false still
        // lets the keyboard run its default action.
        url?.setOnEditorActionListener(TextView.OnEditorActionListener { textView: TextView, actionId: Int, event: KeyEvent? ->
            if(event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                url?.clearFocus()
                loadPage(textView.text.toString(), sendEvent = true)
            }
            false
        })
        downloadsButtonLogic()
        howToDownload.setOnClickListener {
            analyticsHelper.sendEvent("tutorial", "open")
            openActivity(HowToActivity::class.java)
        }
        resolutionContainer.setOnClickListener { selectResolution() }
        downloads.setOnClickListener {
            showDownloadsFragment()
            analyticsHelper.sendEvent("browser", "downloads_in_process", firebaseKey = "to_processed_link")
        }
        arrowTop.setOnClickListener { showDownloadsFragment() }
        // The clipboard check is posted to the main looper, so it runs about 1.5 seconds after the
        // view is created, not during onViewCreated.
        Handler().postDelayed({ checkClipboard() }, 1500)
        // With CHANGING transitions on, these containers animate when their size changes as the
        // download bar shows and hides, not only when children are added or removed.
        animationRoot.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        animationSecond.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        downloadContainer.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        loadInterstitial()
        addBanner()
    }

    /**
     * A new banner AdView is made on each call. onPause removes it and onResume adds a fresh one
     * only when the container is empty, so there is never more than one.
     */
    private fun addBanner() {
        val adView = AdView(context)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = getString(R.string.admob_banner_browser)
        adView.loadAd(AdRequest.Builder().build())
        banner?.addView(adView)
    }

    /**
     * Offers to open a URL copied to the clipboard. It reads the clip's last item, and plain text
     * that is not a URL is ignored.
     */
    private fun checkClipboard() {
        (activity?.applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.let {
            val clip = it.primaryClip
            if(clip != null) {
                var clipboardEvent = false
                val primaryClip = clip.getItemAt(clip.itemCount - 1)?.text
                if(primaryClip != null && primaryClip.isNotEmpty() && primaryClip.toString().isUrl()) {
                    // The count of how many times in a row the same URL was found is kept in
                    // Authentication storage. Seeing the stored URL again bumps the count, and a
                    // new URL resets it to 0.
                    if(authentication.getUrl() == primaryClip.toString()) {
                        authentication.setUrlCount(authentication.getUrlCount() + 1)
                        analyticsHelper.sendEvent("copiedurl_window", "show", primaryClip.toString().getUrlKey(),
                            customParam = authentication.getUrlCount().toString(), customKey = 3)
                    } else {
                        analyticsHelper.sendEvent("copiedurl_window", "show", primaryClip.toString().getUrlKey())
                        authentication.setUrlCount(0)
                        authentication.setUrl(primaryClip.toString())
                    }
                    // Tapping a button also dismisses the dialog, so both the click and the
                    // dismiss listeners run. The clipboardEvent flag makes only the first of them
                    // send a dismiss event, which tags whether it was a negative, positive or
                    // window dismissal.
                    AlertDialog.Builder(context).setMessage(R.string.clipboard_alert)
                            .setNegativeButton(R.string.disagree, DialogInterface.OnClickListener { _, _ ->
                                if(!clipboardEvent) {
                                    analyticsHelper.sendEvent("copiedurl_window", "dismiss", customParam = "neg",
                                            customKey = 3)
                                    clipboardEvent = true
                                }
                            })
                            .setPositiveButton(R.string.agree, DialogInterface.OnClickListener { _, _ ->
                                if(!clipboardEvent) {
                                    analyticsHelper.sendEvent("copiedurl_window", "dismiss", customParam = "pos",
                                            customKey = 3)
                                    clipboardEvent = true
                                }
                                loadPage(primaryClip.toString(), sendEvent = true)
                            })
                            .setOnDismissListener {
                                if(!clipboardEvent) {
                                    analyticsHelper.sendEvent("copiedurl_window", "dismiss", customParam = "window",
                                            customKey = 3)
                                    clipboardEvent = true
                                }
                            }
                            .show()
                }
            }
        }
    }

    /**
     * Failing fast here ensures that every later listener?.… call reaches the host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is BrowserFragmentListener) listener = context
        else throw RuntimeException(context.toString() + " must implement BrowserFragmentListener")
    }

    /**
     * Highlights the downloads button with a ring and shows a floating tooltip beside it.
     * closeTooltip undoes both, and so does any opening of the downloads panel.
     */
    fun showTooltip() {
        closeTooltip.setOnClickListener { closeTooltip() }
        downloads.setBackgroundResource(R.drawable.circle_border_40dp)
        downloadsTooltip.visibility = View.VISIBLE
        downloadsTooltip.setAnimation(AnimationUtils.loadAnimation(context, R.anim.floating_animation_horizontal))
    }

    private fun closeTooltip() {
        downloads.background = null
        downloadsTooltip.visibility = View.GONE
        downloadsTooltip.setAnimation(null)
    }

    fun showDownloads() {
        downloadingContainer?.visibility = View.VISIBLE
    }

    fun hideDownloads() {
        downloadingContainer?.visibility = View.GONE
    }

    override fun payClicked() {
    }

    private fun showPaymentFailed() {
        PaymentFailedDialogFragment()?.apply {
            setListener(this@BrowserFragment)
            show(removeDialogIfExist("paymentFailed"), "paymentFailed")
        }
    }

    /**
     * The tag downloads is what dismissDownloadsFragment looks up to remove this child fragment.
     */
    private fun showDownloadsFragment() {
        closeTooltip()
        childFragmentManager.beginTransaction().add(R.id.fragmentContainer, DownloadsFragment().apply {
            listener = this@BrowserFragment
        }, "downloads").commit()
    }

    override fun showLogs() {
        openActivity(LogsActivity::class.java)
    }

    override fun dismissDownloadsFragment() {
        childFragmentManager.findFragmentByTag("downloads")?.let { childFragmentManager.beginTransaction().remove(it).commit() }
    }

    /**
     * Wires the view model's streams to this screen. Each observer uses this fragment as its
     * lifecycle owner, and the dbDownloads subscription is tied to viewModel.disposable.
     */
    fun bind() {
        url?.textChanges()?.subscribe(viewModel.urlChanges)
        viewModel.showButtonSection.observe(this, Observer {
            // Pages whose address text contains youtube never get the download bar from this
            // observer.
            if(url?.text?.toString()?.contains("youtube") == true) return@Observer
            downloadContainer.visibility = if(it == true) View.VISIBLE else View.GONE
            // While neither a selection nor an error exists, the result is still pending, so only
            // the spinner is shown in place of the download button.
            if(selectedResolution == null && error.isBlank()) {
                resolutionContainer.visibility = View.GONE
                downloadButtonProgress.visibility = View.VISIBLE
                download.visibility = View.GONE
                return@Observer
            }
            // This threshold differs from the one in setDownloadButtonEnabled. For example, 3
            // resolutions with App.showResolution on and at least one non-empty subName show the
            // picker. A single resolution counts as no link found here.
            val linkFound = resolutions.size > 1
            var showResolutions = resolutions.size > 2 && App.showResolution
            if(showResolutions) {
                val namedResolution = resolutions.firstOrNull { it.subName?.isNotEmpty() == true }
                showResolutions = namedResolution != null
            }
            showDownloadButton(linkFound, showResolutions)
        })
        viewModel.trySf.observe(this, Observer { sendSfRequest() })
        viewModel.videoInfo.observe(this, Observer { setDownloadButtonEnabled(it) })
        viewModel.videoInfoSf.observe(this, Observer { setDownloadButtonEnabled(it) })
        viewModel.paymentSuccessfull.observe(this, Observer {
            authentication.setEmail(email)
            PaymentCompletedDialogFragment().show(removeDialogIfExist("paymentCompleted"), "paymentCompleted")
        })
        viewModel.paymentFailed.observe(this, Observer { showPaymentFailed() })
        // The server's result flag is reset and it is given the response and this listener before
        // the hidden WebView loads mobile_script.html through the local server. The script then
        // reports back through JSInterface.getInfo.
        viewModel.sfVideoInfo.observe(this, Observer {
            server?.setMobileScriptResult(false)
            server?.setSfResponse(it)
            server?.setMobileScriptResultListener(this)
            webViewForDownloading.loadUrl("http://localhost:8080/android_asset/mobile_script.html")
        })
        viewModel.dbDownloads.subscribe(BrowserFragmentBindConsumer(this)).addTo(viewModel.disposable)
        viewModel.noInternet.observe(this, Observer { openActivity(SplashScreenActivity::class.java, true) })
    }

    /**
     * Hands the files tooltip to the host only when tooltips are on and Authentication says it has
     * not been shown yet, and closes the downloads tooltip first.
     */
    fun showFilesTooltip() {
        if(App.showTooltips && !authentication.isFilesTooltipShown()) {
            listener?.showFilesTooltip()
            closeTooltip()
        }
    }

    /**
     * With linkFound false the transparent layer is shown over the bar, while the download button
     * itself stays visible.
     */
    private fun showDownloadButton(linkFound: Boolean = true, showResolutions: Boolean = false) {
        if(linkFound) {
            // Labels that contain k are shown as they are. Otherwise the trailing p is swapped for
            // an uppercase P, so 720p is shown as 720P.
            resolutionText.text = if(selectedResolution?.subName != null && selectedResolution?.subName?.contains("k") == true) selectedResolution?.subName
            else selectedResolution?.subName?.replace("p", "") + "P"
            resolutionContainer.visibility = if(showResolutions) View.VISIBLE else View.GONE
            transparentLayer.visibility = View.GONE
            // The event is sent each time a found link is shown. The query or link variant is
            // picked by isQuery.
            analyticsHelper.sendEvent("main_screen", if(isQuery) "vidacha_query" else "vidacha_link", viewModel.url.getUrlKey())
        } else {
            resolutionContainer.visibility = View.GONE
            transparentLayer.visibility = View.VISIBLE
        }
        downloadButtonProgress.visibility = View.GONE
        download.visibility = View.VISIBLE
    }

    /**
     * Drives the download bar for one DownloadObject. The completed, canceled and inProgress flags
     * are tested in that order, so completed wins. An object with none of them set leaves the bar
     * as it was.
     */
    fun downloadsLogic(downloadObject: DownloadObject) {
        if(downloadObject.completed) {
            downloadingButton.setImageResource(R.drawable.ic_play_download)
            downloadingButton.layoutParams.width = resources.getDimensionPixelOffset(R.dimen.play_button_size)
            downloadingButton.layoutParams.height = resources.getDimensionPixelOffset(R.dimen.play_button_size)
            stopButton.visibility = View.GONE
            downloadProgressText.setText(R.string.download_completed)
            downloadProgress.visibility = View.INVISIBLE
        } else if(downloadObject.isCanceled) {
            downloadingButton.layoutParams.width = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
            downloadingButton.layoutParams.height = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
            downloadingButton.setImageResource(R.drawable.ic_download_black)
            stopButton.visibility = View.VISIBLE
            setProgress(downloadObject)
            downloadName.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        } else if(downloadObject.inProgress) {
            downloadingButton.layoutParams.width = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
            downloadingButton.layoutParams.height = resources.getDimensionPixelOffset(R.dimen.pause_button_size)
            downloadingButton.setImageResource(R.drawable.ic_pause_black)
            stopButton.visibility = View.VISIBLE
            setProgress(downloadObject)
            downloadName.setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
        }
    }

    /**
     * A progress value of -1 means the progress is not known, and the bar is then hidden. When
     * there is a second file, each part counts for 45%, so 100 and 100 give 90 and 100 and 40 give
     * 63.
     */
    private fun setProgress(downloadObject: DownloadObject) {
        downloadName.text = downloadObject.title
        if(downloadObject.secondFileUrl != null) {
            if(downloadObject.firstProgress == null || downloadObject.firstProgress?.toInt() != -1) {
                if(downloadObject.secondProgress == null || downloadObject.secondProgress?.toInt() != -1) {
                    downloadProgress.visibility = View.VISIBLE
                    downloadProgress.progress = ((downloadObject.firstProgress?.toInt() ?: 0) * 0.45f + (downloadObject.secondProgress?.toInt() ?: 0) * 0.45f).toInt()
                } else {
                    downloadProgress.visibility = View.GONE
                }
            } else {
                downloadProgress.visibility = View.GONE
            }
        } else {
            if(downloadObject.firstProgress == null || downloadObject.firstProgress?.toInt() != -1) {
                downloadProgress.visibility = View.VISIBLE
                downloadProgress.progress = downloadObject.firstProgress?.toInt() ?: 0
            } else {
                downloadProgress.visibility = View.GONE
            }
        }
        // This branch is used only when at least one size is known. It shows downloaded MB against
        // total MB, using integer division by 1,000,000.
        if(((downloadObject.fileSize?.toLong() ?: 0) + (downloadObject.secondFileSize?.toLong() ?: 0)) != 0L) {
            val progress = if(downloadObject.secondFileUrl != null) { // there is video and audio (video > 360p)
                // Worked example: fileSize 50,000,000, secondFileSize 10,000,000 and
                // secondProgress 40 give 50,000,000 + 4,000,000. The text then reads 54 of 60 MB,
                // because only the second term is scaled.
                if(downloadObject.firstProgress?.toInt() == 100) // вижу что видео уже скачалось, значит можно учитывать прогресс второго файла
                    ((downloadObject.fileSize?.toLong() ?: 0) + (downloadObject.secondFileSize?.toLong() ?: 0) * (downloadObject.secondProgress?.toInt() ?: 0) / 100)
                else
                    ((downloadObject.fileSize?.toLong() ?: 0) * (downloadObject.firstProgress?.toInt() ?: 0) / 100)
            } else // audio or video (360p)
                (downloadObject.fileSize?.toLong() ?: 0) * (downloadObject.firstProgress?.toInt() ?: 0) / 100
            downloadProgressText.text = getString(R.string.mb_from_mb, progress / 1000000, ((downloadObject.fileSize?.toLong() ?: 0) + (downloadObject.secondFileSize?.toLong() ?: 0)) / 1000000)
        } else {
            // With no sizes, unknown progress shows only the summed size, which is 0 MB here.
            // Otherwise it shows the percentage the progress bar already holds.
            if(downloadObject.firstProgress?.toInt() == -1 || downloadObject.secondProgress?.toInt() == -1)
                downloadProgressText.text = getString(R.string.downloading_mb, ((downloadObject.fileSize?.toLong() ?: 0) + (downloadObject.secondFileSize?.toLong() ?: 0)) / 1000000)
            else
                downloadProgressText.text = getString(R.string.downloading, downloadProgress.progress)
        }
    }

    /**
     * Both buttons act on the first entry of downloadsList. The main button toggles the entry's
     * flags before calling pause or resume, so its icon changes at once, ahead of the service.
     */
    private fun downloadsButtonLogic() {
        stopButton.setOnClickListener {
            downloadsList.firstOrNull()?.let { stopDownloading(it) }
        }
        downloadingButton.setOnClickListener {
            downloadsList.firstOrNull()?.let {
                if(it.completed) playDownloaded(it)
                else if(it.inProgress) {
                    it.isCanceled = true
                    it.inProgress = false
                    pauseDownload(it)
                    downloadingButton.setImageResource(R.drawable.ic_download_black)
                } else if(!it.completed) {
                    it.isCanceled = false
                    it.inProgress = true
                    resumeDownload(it)
                    downloadingButton.setImageResource(R.drawable.ic_pause_black)
                }
            }
        }
    }

    /**
     * The download is removed only after the user agrees. A negative answer just closes the
     * dialog.
     */
    private fun stopDownloading(downloadObject: DownloadObject) {
        AlertDialog.Builder(context).setMessage(R.string.stop_alert).setNegativeButton(R.string.disagree, null)
                .setPositiveButton(R.string.agree, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    removeDownload(downloadObject)
                })
                .show()
    }

    /**
     * Starts DownloadService with the object as an intent extra. An IllegalStateException is
     * swallowed, for example the one requireActivity throws once the fragment is detached.
     */
    fun startService(downloadObject: DownloadObject) {
        try {
            val serviceIntent = Intent(requireActivity(), DownloadService::class.java).apply {
                putExtra("downloadObject", downloadObject)
            }
            activity?.startService(serviceIntent)
        } catch(ignored: IllegalStateException) {

        }
    }

    /**
     * The visible WebView runs JavaScript and DOM storage but has file and cross-origin file-URL
     * access turned off. The page and loading clients are installed after the settings.
     */
    private fun initWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.domStorageEnabled = true
        initWebViewForDownloading()
        handleUrl()
        handleLoading()
    }

    /**
     * The hidden WebView only runs the local script. It exposes JSInterface to page scripts as the
     * object android, and remote debugging follows the build's DEBUG flag.
     */
    private fun initWebViewForDownloading() {
        webViewForDownloading.settings.javaScriptEnabled = true
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        webViewForDownloading.addJavascriptInterface(JSInterface(), "android")
        webViewForDownloading.webChromeClient = WebChromeClient()
        webViewForDownloading.webViewClient = WebViewClient()
        webViewForDownloading.visibility = View.GONE
    }

    /**
     * Turns a lookup result into the list of choices and a default selection. resolutions starts
     * as all videos, and only subNames of at least 3 characters are considered further.
     */
    private fun setDownloadButtonEnabled(data: VideoAndAudioCollection) {
        resolutions.clear()
        resolutions.addAll(data.videos)
        analyticsHelper.sendEvent("vidacha", "show", "true", customParam = urlType, customKey = 2)
        this.data = data
        if(data.videos.isNullOrEmpty()) {
            if(!data.audios.isNullOrEmpty()) selectedResolution = data.audios.first()
        } else {
            val videos = data.videos.toMutableList().filter { (it.subName?.length ?: 0) >= 3 }.toMutableList()
            val videosWithAudio = videos.toMutableList().filter { it.isNoAudio != true }.toMutableList()
            // When some videos have audio, only those are offered. For example, [360p with audio,
            // 720p no audio] leaves just 360p, and that becomes the selection.
            if(videosWithAudio.isNotEmpty()) resolutions = videosWithAudio.toMutableList()
            else if(url.text.toString().contains("youtube")) {
                showDownloadButton(false, false)
                transparentLayer.visibility = View.VISIBLE
                return
            }
            // Among videos with audio, the highest number wins, with p stripped and unparsable
            // labels counted as 0. Without any such video, the first video is used.
            selectedResolution = if(videosWithAudio.isEmpty()) data.videos.first()
            else data.videos.filter { it.isNoAudio != true }.maxByOrNull { it.subName?.replace("p", "")?.toIntOrNull() ?: 0 }!!
            // A silent video is given the first audio track as its second file, so both parts are
            // downloaded together. setProgress then weighs the two parts.
            if(selectedResolution!!.isNoAudio == true) {
                data.audios.firstOrNull()?.let { audio ->
                    selectedResolution?.secondFileUrl = audio.url
                    selectedResolution?.secondFileExtension = audio.name
                    selectedResolution?.secondFileSize = audio.fileSize
                }
            }
        }
        val linkFound = resolutions.size >= 1
        var showResolutions = resolutions.size > 1 && App.showResolution
        if(showResolutions) {
            val namedResolution = this.resolutions.firstOrNull { it.subName?.isNotEmpty() == true }
            showResolutions = namedResolution != null
        }
        showDownloadButton(linkFound, showResolutions)
    }

    /**
     * The event carries the total size in MB and the resolution label. A fresh UUID is written
     * into the object itself before it is emitted, so the same selection gets a new id on each
     * tap.
     */
    private fun resolutionSelected(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent("download", "click", viewModel.url.getUrlKey()
                , customParam = (((downloadObject.fileSize?.toLong() ?: 0)
                + (downloadObject.secondFileSize?.toLong() ?: 0)) / 1000000).toString(), customKey = 6,
                customParam2 = (downloadObject.subNameFormatted.replace("p", "") + "p"), customKey2 = 8)
        viewModel.addDownloadObj.onNext(downloadObject.apply { id = UUID.randomUUID().toString() })
        showInterstial()
    }

    /**
     * When no ad is ready, this starts a load but shows nothing on this tap. The loaded ad is kept
     * for the next download.
     */
    private fun showInterstial() {
        if(interstitialAd != null) activity?.let { interstitialAd?.show(it) }
        else loadInterstitial()
    }

    private fun loadInterstitial() {
        // Skips loading once the fragment is detached, since requireContext would throw.
        if(context == null) return
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(requireContext(), getString(R.string.admob_interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                this@BrowserFragment.interstitialAd = interstitialAd
                setInterstialListeners()
            }
        })
    }

    private fun setInterstialListeners() {
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {}

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {}

            // An interstitial is shown at most once, so it is dropped as soon as it appears and
            // the next one is loaded right away.
            override fun onAdShowedFullScreenContent() {
                interstitialAd = null
                loadInterstitial()
            }
        }
    }

    /**
     * Both shouldOverrideUrlLoading versions return false, so the WebView still loads each link
     * itself. They only update the address bar and start a new lookup.
     */
    private fun handleUrl() {
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                handleNewUrl(url)
                return false
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                handleNewUrl(request.url.toString())
                return false
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                // A changed page URL while resources load catches navigations that never pass
                // through shouldOverrideUrlLoading. The currentUrl check keeps repeated resource
                // loads from re-triggering the lookup.
                view?.url?.let {
                    if(currentUrl == it) return
                    handleNewUrl(it)
                }
                super.onLoadResource(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // On Android M and later, only main-frame errors other than net::ERR_FAILED return
                // to the home screen. Older versions return home on any error.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(error != null && error.description != "net::ERR_FAILED" && request?.isForMainFrame == true) showHome()
                } else showHome()
            }
        }
        isUrlProcessing = true
        lastProcessingUrl = url?.text.toString()
    }

    private fun handleLoading() {
        webView?.webChromeClient = object : WebChromeClient() {
            override fun getDefaultVideoPoster(): Bitmap? = super.getDefaultVideoPoster() ?: App.bitmap

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // When the address field is empty while a page loads, it is filled from the
                // WebView's current URL.
                url?.let { if(it.text.toString().isEmpty()) {
                    currentUrl = webView?.url ?: ""
                    it.setText(currentUrl)
                }
                }
                // The bar reappears on any progress update and hides again when progress reaches
                // 100.
                progressBarBrowser?.let {
                    if(it.visibility == View.GONE) it.visibility = View.VISIBLE
                    it.progress = newProgress
                    if(newProgress == 100) it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * When reload is true, the page named in the address field is loaded into the hidden browser
     * before the field is cleared. App.lastUrl is cleared so a later start opens the home grid.
     */
    private fun showHome(reload: Boolean = false) {
        if(reload) {
            webView?.let { it.loadUrl(url?.text.toString()) }
        }
        App.lastUrl = null
        browserHome?.visibility = View.VISIBLE
        browserScreen?.visibility = View.GONE
        downloadContainer?.visibility = View.GONE
        shadow?.visibility = View.GONE
        url?.setText("")
    }

    /**
     * A grid icon tap passes a key and is logged as an icon click, with a per-site key for the
     * known names. Typed text has no key and is tagged as a link or a query. loadPage is then
     * called with sendEvent false so the insert is not logged twice.
     */
    override fun urlClicked(url: String, key: String?) {
        if(key != null) {
            key.let { name -> analyticsHelper.sendEvent("main_screen", "click_icons", name,
                firebaseKey = when(name) {
                    "youtube" -> "main_screen_icons_yt"
                    "instagram" -> "main_screen_icons_ig"
                    "facebook" -> "main_screen_icons_fb"
                    "vimeo" -> "main_screen_icons_vimeo"
                    "vkontakte" -> "main_screen_icons_vk"
                    else -> ""
                }
            )
                urlType = "icon"
            }
        } else {
            if(url.isUrl()) {
                isQuery = false
                analyticsHelper.sendEvent("main_screen", "link_insert", url.getUrlKey())
            } else {
                isQuery = true
                analyticsHelper.sendEvent("main_screen", "query_insert", url.getUrlKey())
            }
            urlType = "link"
        }
        loadPage(url, sendEvent = false)
    }

    /**
     * A null url reloads currentUrl. A non-null one is normalized first and ignored when it
     * matches the page already shown.
     */
    fun loadPage(url: String? = null, isShare: Boolean = false, sendEvent: Boolean = true) {
        if(isShare) urlType = "share"
        url?.let { url ->
            if(sendEvent) {
                isQuery = false
                analyticsHelper.sendEvent("main_screen", "link_insert", url.getUrlKey())
            }
            browserScreen?.visibility = View.VISIBLE
            browserHome?.visibility = View.GONE
            shadow?.visibility = View.VISIBLE
            val sanitizedUrl = if(!url.contains("http")) if(Patterns.WEB_URL.matcher(url).matches()) "http://$url"
            else "https://www.google.com//search?q=$url" else getUrl(url)
            if(currentUrl == sanitizedUrl) return
            currentUrl = sanitizedUrl
        }
        handleNewUrl(currentUrl)
        webView?.loadUrl(currentUrl)
        isUrlProcessing = true
    }

    /**
     * selectedResolution is reset before the null check, so even a null URL drops the old
     * selection. App.lastUrl is updated so the page can be reopened on the next start.
     */
    private fun handleNewUrl(newUrl: String?) {
        selectedResolution = null
        if(newUrl == null) return
        transparentLayer?.visibility = View.GONE
        currentUrl = newUrl
        App.lastUrl = newUrl
        url?.setText(currentUrl)
        sendRequest()
        isUrlProcessing = true
        lastProcessingUrl = url?.text.toString()
    }

    /**
     * Cancels the previous page's work by disposing dynamicDisposable and creating a new one
     * before getHtml and getUrls are called, then picks a path by address. Vimeo sends an HTML
     * request. YouTube sends nothing. Anything else sends its text to getUrls.
     */
    private fun sendRequest() {
        error = ""
        viewModel.urlDebouncedChanges.onNext(Unit)
        viewModel.dynamicDisposable.dispose()
        viewModel.dynamicDisposable = CompositeDisposable()
        viewModel.updateDisposable()
        viewModel.getHtml()
        viewModel.getUrls()
        // An empty address field stops here, after the earlier state has already been reset.
        if(url?.text.toString().isEmpty()) return
        if(!permissionGranted) listener?.mustCheckPermission()
        else if(url?.text.toString().contains("vimeo")) viewModel.getHtml.onNext(getHtmlRequest())
        else url?.let { if(url?.text?.toString()?.contains("youtube") == true) return else viewModel.getUrls.onNext(it.text.toString()) }
    }

    /**
     * Clears the server's result flag, then asks for the page HTML with the same fixed request
     * that is used for vimeo.
     */
    private fun sendSfRequest() {
        server?.setMobileScriptResult(false)
        viewModel.getHtml.onNext(getHtmlRequest())
    }

    /**
     * An IOException while starting the server is only logged, which leaves server set but
     * possibly not running.
     */
    private fun getServerInstance() {
        try {
            server = Server.getServer()
            server?.start()
        } catch(e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Only the device's display language varies between calls. The other fields are fixed.
     */
    private fun getHtmlRequest(): HtmlRequest {
        return HtmlRequest("", "", Locale.getDefault().displayLanguage, "savefrom-android", 1)
    }

    private fun getUrl(url: String): String {
        val matcher = urlPattern.matcher(url)
        return if(matcher.find()) url.substring(matcher.start(), matcher.end())
        else url
    }

    override fun onResume() {
        super.onResume()
        // onViewCreated has added one on the first resume.
        if(banner?.childCount == 0) addBanner()
        // App.mainIsPaused is kept in step with the resume and pause state.
        App.mainIsPaused = false
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(messageReceiver,
                IntentFilter("downloadBroadcast"))
    }

    /**
     * The banner is removed here and rebuilt in onResume. The receiver is unregistered to match
     * its registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        banner?.removeAllViews()
        App.mainIsPaused = true
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(messageReceiver)
    }

    /**
     * The local server started in onViewCreated is stopped only when the fragment is destroyed,
     * not when its view is.
     */
    override fun onDestroy() {
        super.onDestroy()
        server?.stop()
    }

    private fun showSnackBar(message: String) {
        Snackbar.make(url, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Gives DownloadsFragment the view model's live list of downloads from the database.
     */
    override val dataLiveData: MutableLiveData<List<DownloadObject>>
        get() = viewModel.dbDownloadsLiveData

    /**
     * Shows video choices sorted by number, with p stripped and unparsable labels counted as 0,
     * then one mp3 entry per audio-only item. Labels follow the same k or P rule as
     * showDownloadButton, and a null subName is shown as 360P.
     */
    private fun selectResolution() {
        val array = ArrayList<String>()
        val videoResolutions = resolutions.filter { it.onlyAudio != true }.sortedBy { it.subName?.replace("p", "")?.toIntOrNull() ?: 0 }
        for(i in videoResolutions.indices) {
            array.add(
                    if(videoResolutions[i].subName?.contains("k") == true) videoResolutions[i].subName?.replace("p", "") ?: "360"
                    else (videoResolutions[i].subName?.replace("p", "") ?: "360") + "P")
        }
        // The loop leaves audioResolution set to the last audio-only item, so every mp3 entry
        // selects that one.
        var audioResolution: DownloadObject? = null
        for(i in 0 until resolutions.filter { it.onlyAudio == true }.size) {
            audioResolution = resolutions.filter { it.onlyAudio == true }[i]
            array.add("mp3")
        }
        val subnames = array.toTypedArray()
        // Nothing is shown when there are no resolutions. The analytics below report the size and
        // label of the first resolution, whichever entry is picked.
        if(resolutions.isEmpty()) return
        val firstResolution = resolutions[0]
        analyticsHelper.sendEvent("download", "quality", "show",
                firebaseKey = "download_quality_show",
                customParam = (((firstResolution.fileSize?.toLong() ?: 0)
                + (firstResolution.secondFileSize?.toLong() ?: 0)) / 1000000).toString(),
                customKey = 6, customParam2 = (firstResolution.subNameFormatted.replace("p", "") + "p"), customKey2 = 8)
        // A video pick is matched back by comparing labels with p and P removed. When nothing
        // matches, the earlier selection is kept, though the label still shows the tapped entry.
        AlertDialog.Builder(context).setItems(subnames) { dialog: DialogInterface, i: Int ->
            selectedResolution = if(subnames[i] != "mp3") resolutions.firstOrNull { it.subName?.replace("p", "") == subnames[i].replace("P", "") } ?: selectedResolution
            else audioResolution
            analyticsHelper.sendEvent("download", "quality", subnames[i].toString(),
                    firebaseKey = "download_quality_show",
                    customParam = (((firstResolution.fileSize?.toLong() ?: 0)
                    + (firstResolution.secondFileSize?.toLong() ?: 0)) / 1000000).toString(),
                    customKey = 6, customParam2 = (firstResolution.subNameFormatted.replace("p", "") + "p"), customKey2 = 8)
            resolutionText.text = subnames[i]
            dialog.dismiss()
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Clears the first pending notification alarm and all stored notifications, then opens the
     * file in a player. The file is passed as a one-item list in App.audios or App.videos.
     */
    override fun playDownloaded(downloadObject: DownloadObject) {
        if(App.notifications?.isNotEmpty() == true) {
            notificationsHelper.removeAlarm(App.notifications!![0].id)
            notificationsDbHelper.deleteAll()
        }
        analyticsHelper.sendEvent("download_video", "play")
        val file = File(downloadObject.fileName)
        val items = arrayListOf(FileManagerItem(file.name, 0L, file.path, "", 0L, 0L))
        val fileUri = Uri.fromFile(file)
        val mimeType = getMimeType(fileUri)
        // A MIME type containing audio picks the audio player. Any other type, or an unknown
        // extension, falls back to the video player.
        if(mimeType != null && mimeType.contains("audio")) App.audios = items
        else App.videos = items
        startActivity(
                if(mimeType != null) {
                    if(mimeType.contains("audio")) intentOf(AudioPlayerActivity::class.java)
                    else intentOf(VideoPlayerActivity::class.java)
                } else intentOf(VideoPlayerActivity::class.java))
    }

    private fun getMimeType(uri: Uri): String? {
        return if(uri.scheme == ContentResolver.SCHEME_CONTENT) requireActivity().applicationContext.contentResolver.getType(uri)
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase(Locale.ROOT))
    }

    /**
     * App.mustPause is set before the service is stopped.
     */
    override fun pauseDownload(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent("download", "stop", downloadProgress.progress.toString(),
                customParam = (((downloadObject.fileSize?.toLong() ?: 0)
                + (downloadObject.secondFileSize?.toLong() ?: 0)) / 1000000).toString(),
                customKey = 6, customParam2 = (downloadObject.subNameFormatted.replace("p", "") + "p"), customKey2 = 8)
        App.mustPause = true
        activity?.stopService(Intent(activity, DownloadService::class.java))
    }

    override fun resumeDownload(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent("download", "resume", customParam = (((downloadObject.fileSize?.toLong() ?: 0)
                + (downloadObject.secondFileSize?.toLong() ?: 0)) / 1000000).toString(), customKey = 6,
                firebaseKey = "download_continue", customKey2 = 8,
                customParam2 = (downloadObject.subNameFormatted.replace("p", "") + "p"))
        // Only one DownloadService runs at a time. When one is running, the object is parked in
        // nextDownload and the running service is stopped.
        if(App.serviceStarted) {
            nextDownload = downloadObject
            activity?.stopService(Intent(activity, DownloadService::class.java))
        } else startService(downloadObject)
    }

    /**
     * The removal is always sent to the view model. Stopping the service is skipped once the
     * fragment is detached.
     */
    override fun removeDownload(downloadObject: DownloadObject) {
        analyticsHelper.sendEvent("download", "remove",
                customParam = (((downloadObject.fileSize?.toLong() ?: 0)
                + (downloadObject.secondFileSize?.toLong() ?: 0)) / 1000000).toString(),
                customKey = 6, firebaseKey = "download_delete", customKey2 = 8,
                customParam2 = (downloadObject.subNameFormatted.replace("p", "") + "p")
        )
        viewModel.removeDownload.onNext(downloadObject)
        if(activity == null) return
        activity?.stopService(Intent(activity, DownloadService::class.java))
    }

    /**
     * The host is closed only when canGoBack reports that nothing is left to go back to within
     * this screen.
     */
    override fun closeActivity() {
        if(canGoBack()) listener?.closeActivity()
    }

    override fun firstTabSelected() {
        listener?.firstTabSelected()
    }

    override fun secondTabSelected() {
        listener?.secondTabSelected()
    }

    override fun retry() {
        payClicked()
    }

    /**
     * Loads whatever text is in the address field and logs it as a link insert.
     */
    override fun pastClicked() {
        loadPage(url?.text.toString(), sendEvent = true)
    }

    /**
     * The server calls this, so the error handling is moved onto the UI thread.
     */
    override fun onNoMobileScriptResult() {
        activity?.runOnUiThread {
            sendErrorEvent(getString(R.string.download_link_not_found))
        }
    }

    /**
     * Logs the failure with the error text and shows the bar in its not-found state. It runs on
     * the UI thread whoever calls it.
     */
    fun sendErrorEvent(error: String) {
        activity?.runOnUiThread {
            if(context != null) analyticsHelper.sendEvent("main_screen", if(isQuery) "query_na" else "link_na",
                    viewModel.url.getUrlKey(), customParam = error, customKey = 4)
            showDownloadButton(false, false)
        }
    }

    /**
     * The download URL is stored in App before the info dialog opens, and this fragment receives
     * its updateApp callback.
     */
    fun showUpdateAlert(url: String, whatsNew: String) {
        App.updateUrl = url
        val updateAppInfoDialogFragment = UpdateAppInfoDialogFragment.newInstance(whatsNew)
        updateAppInfoDialogFragment.listener = this
        updateAppInfoDialogFragment.show(removeDialogIfExist("updateAppInfo"), "updateAppInfo")
    }

    override fun updateApp() {
        UpdateAppDialogFragment().show(removeDialogIfExist("updateApp"), "updateApp")
    }

    /**
     * Returns true only when neither the WebView history nor the browser page has anything left to
     * step back from. For example, a page with no history returns to home and gives false, and a
     * second back press on home gives true.
     */
    fun canGoBack(): Boolean {
        if(webView?.canGoBack() == true) {
            webView.goBack()
            currentUrl = webView?.copyBackForwardList()?.currentItem?.url ?: ""
            // A history of one entry means going back reached the first page, so the field is
            // cleared. Otherwise the earlier page is looked up again.
            if(webView.copyBackForwardList()?.size == 1) url?.setText("")
            else {
                sendRequest()
                url?.setText(currentUrl)
            }
            return false
        }
        return if(browserHome != null && browserHome.visibility != View.GONE) {
            true
        } else {
            showHome()
            false
        }
    }

    private fun getRemoteConfigData() {
    }

    /**
     * The hidden script calls getInfo. WebView runs JavaScript interface methods on a background
     * thread, so the work is posted to the UI thread as a BrowserFragmentJSInterfaceGetInfoTask.
     */
    inner class JSInterface {
        val fragment get() = this@BrowserFragment

        @JavascriptInterface
        fun getInfo(data: String) {
            activity?.runOnUiThread(BrowserFragmentJSInterfaceGetInfoTask(this, data))
        }
    }
}
