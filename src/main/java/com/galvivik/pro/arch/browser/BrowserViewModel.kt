/*
 * Turns a page address into lists of downloadable video and audio entries, and handles tokens,
 * pricing, the subscription purchase, the country check and the saved-downloads table for the
 * browser screen. Callers push events into the PublishSubject fields, and the chains wired in
 * init, getUrls() and getHtml() turn them into network, extraction or database calls, then post
 * results to the LiveData fields. The mutable url field is shared state: it is written by
 * urlChanges and getUrls and read by getHtml, getHost and every built DownloadObject.
 * Subscriptions live in two CompositeDisposables: the long-lived one is only disposed in
 * onCleared, while the updatable one holding the getUrls and getHtml chains can be reset mid-life.
 */
package com.galvivik.pro.arch.browser

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galvivik.pro.db.DownloadsDatabase
import com.galvivik.pro.extensions.getUrlKey
import com.galvivik.pro.extensions.toResponse
import com.galvivik.pro.helper.JsonParseHelper
import com.galvivik.pro.model.ContractResponse
import com.galvivik.pro.model.DownloadObject
import com.galvivik.pro.model.Formats
import com.galvivik.pro.model.HtmlRequest
import com.galvivik.pro.model.VideoAndAudioCollection
import com.galvivik.pro.net.DownloadHelperApi
import com.galvivik.pro.net.SfApi
import com.galvivik.pro.util.ResponseErrorHandler
import com.galvivik.youtubedl_android.YoutubeDL
import com.galvivik.youtubedl_android.mapper.VideoFormat
import com.galvivik.youtubedl_android.mapper.VideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.net.MalformedURLException
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

class BrowserViewModel(private val responseErrorHandler: ResponseErrorHandler,
                       private val sfApi: SfApi,
                       private val downloadHelperApi: DownloadHelperApi,
                       private val downloadsDatabase: DownloadsDatabase) : ViewModel(), JsonParseHelper.OnJSONParseFinishedListener {
    /**
     * Contract filled by observePrice once getPrice emits; saveSubscription needs it before it
     * sends anything.
     */
    var price: ContractResponse? = null

    /**
     * Token kept from the last successful getToken response; it may be null if the body had none.
     */
    private var savedToken: String? = null

    val disposable = CompositeDisposable()
    private var updatableDisposable = CompositeDisposable()
    /**
     * Set by callers to drop the next finished extraction; getUrls resets it to false when it
     * consumes it.
     */
    var mustCancel: Boolean = false

    /**
     * Current page address, read later by getHtml, getHost and the extractedUrl of each built
     * entry.
     */
    var url: String = ""

    val urlChanges: PublishSubject<CharSequence> = PublishSubject.create()
    val urlDebouncedChanges: PublishSubject<Unit> = PublishSubject.create()
    val getUrls: PublishSubject<String> = PublishSubject.create()
    private val getToken: PublishSubject<Unit> = PublishSubject.create()
    val getPrice: PublishSubject<Unit> = PublishSubject.create()
    val saveSubscription: PublishSubject<Unit> = PublishSubject.create()
    val getHtml: PublishSubject<HtmlRequest> = PublishSubject.create()
    val jsonData: PublishSubject<String> = PublishSubject.create()
    val addDownloadObj: PublishSubject<DownloadObject> = PublishSubject.create()
    val removeDownload: PublishSubject<DownloadObject> = PublishSubject.create()
    val getCountryCode: PublishSubject<Unit> = PublishSubject.create()

    val token: MutableLiveData<String> = MutableLiveData()
    val showButtonSection: MutableLiveData<Boolean> = MutableLiveData()
    val videoInfo: MutableLiveData<VideoAndAudioCollection> = MutableLiveData()
    val videoInfoSf: MutableLiveData<VideoAndAudioCollection> = MutableLiveData()
    val paymentSuccessfull: MutableLiveData<Unit> = MutableLiveData()
    val paymentFailed: MutableLiveData<Unit> = MutableLiveData()
    val sfVideoInfo: MutableLiveData<String> = MutableLiveData()
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    val loadingOnly: MutableLiveData<Boolean> = MutableLiveData()
    val noInternet: MutableLiveData<Boolean> = MutableLiveData()
    val trySf: MutableLiveData<Unit> = MutableLiveData()
    val dbDownloads: PublishSubject<List<DownloadObject>> = PublishSubject.create()
    val dbDownloadsLiveData: MutableLiveData<List<DownloadObject>> = MutableLiveData()
    val countryCodeIsRussia: MutableLiveData<Boolean> = MutableLiveData()

    var dynamicDisposable = CompositeDisposable()

    /**
     * Wires the long-lived chains; getUrls is wired here too, but getHtml must be called by the
     * owner before getHtml emissions do anything.
     */
    init {
        observeToken()
        getCountryCode()
        observePrice()
        saveSubscription()
        addDownloadObject()
        removeDownloadObject()
        saveUrl()
        getUrls()
        parseJson()
        getDownloads()

        // Hides the button section on every change and shows it again only 500 ms after the last
        // one, so rapid typing keeps it hidden.
        urlDebouncedChanges
            .doOnNext { showButtonSection.postValue(false) }
            .debounce(500L, TimeUnit.MILLISECONDS)
            .subscribe { showButtonSection.postValue(true) }
            .addTo(disposable)
    }

    private fun observeToken() {
        getToken
            .flatMapSingle { downloadHelperApi.getToken().toResponse(responseErrorHandler) }
            .filter { it.isSuccessful }
            .subscribe { response ->
                savedToken = response.body()?.token
                token.postValue(savedToken)
            }
            .addTo(disposable)
    }

    /**
     * Posts true only for a successful response whose body is exactly "RU"; any failed response
     * posts false. The geo address comes from the geo.url system property, with a fixed default.
     */
    private fun getCountryCode() {
        getCountryCode
            .flatMapSingle { sfApi.getGeo(url = System.getProperty("geo.url", "https://geo.example/geoip/")).toResponse(responseErrorHandler) }
            .filter {
                // The filter carries a side effect: failures publish false here before being
                // dropped.
                if (!it.isSuccessful)
                    countryCodeIsRussia.postValue(false)
                it.isSuccessful
            }
            .subscribe{ response ->
                countryCodeIsRussia.postValue(response.body() == "RU")
            }
            .addTo(disposable)
    }

    private fun observePrice() {
        getPrice
            .flatMapSingle { downloadHelperApi.getContract().toResponse(responseErrorHandler) }
            .filter { it.isSuccessful }
            .subscribe { response ->
                price = response.body()
            }
            .addTo(disposable)
    }

    /**
     * Emissions made before both the token and the price are known are dropped silently, without
     * showing the loading state.
     */
    private fun saveSubscription() {
        // share() makes the success and failure subscribers below use one network call per
        // emission instead of two.
        val request = saveSubscription
            .filter { savedToken != null && price != null }
            .doOnNext { loadingOnly.postValue(true) }
            .flatMapSingle { downloadHelperApi.saveSubscription(token = savedToken!!, contract = price!!.contractId).toResponse(responseErrorHandler) }
            .doOnNext { loadingOnly.postValue(false) }
            .share()

        request
            .filter { it.isSuccessful }
            .subscribe { response ->
                if (response.body()?.status == true) {
                    paymentSuccessfull.postValue(Unit)
                } else {
                    paymentFailed.postValue(Unit)
                }
            }
            .addTo(disposable)

        request
            .filter { !it.isSuccessful }
            .subscribe {
                paymentFailed.postValue(Unit)
            }
            .addTo(disposable)
    }

    /**
     * Writes run on the computation scheduler so the DAO completable never starts on the caller's
     * thread.
     */
    private fun addDownloadObject() {
        addDownloadObj
            .observeOn(Schedulers.computation())
            .flatMapCompletable { downloadsDatabase.downloadsDao().addDownload(it) }
            .subscribe()
            .addTo(disposable)
    }

    private fun removeDownloadObject() {
        removeDownload
            .observeOn(Schedulers.computation())
            .flatMapCompletable { downloadsDatabase.downloadsDao().deleteDownload(it) }
            .subscribe()
            .addTo(disposable)
    }

    private fun saveUrl() {
        urlChanges.subscribe { url = it.toString() }
            .addTo(disposable)
    }

    /**
     * Lives in updatableDisposable, so after updateDisposable() this method must be called again
     * before getUrls emissions are handled.
     */
    fun getUrls() {
        getUrls
            .doOnNext {
                loading.postValue(true)
            }
            .observeOn(Schedulers.io())
            .subscribe {
                // Addresses containing "youtube" are not extracted; an empty collection is posted
                // for them instead.
                if(!it.contains("youtube")) {
                    url = it
                    val info = fetchVideoInfo()

                    info?.let {
                        // A pending cancel swallows this one result, whether it succeeded or not,
                        // and is then cleared.
                        if(mustCancel)
                            mustCancel = false
                        else {
                            // Local extraction counts only when at least one format has a real
                            // video codec; otherwise, or when extraction failed, trySf asks the
                            // screen to use the other service.
                            if (info.formats?.filter { it.vcodec != null && it.vcodec != Formats.NO_CODAC }?.isNotEmpty() == true) {
                                videoInfo.postValue(getDownloadObjectList(info))
                            } else {
                                trySf.postValue(Unit)
                            }
                        }
                    } ?: run {
                        if(mustCancel)
                            mustCancel = false
                        else {
                            trySf.postValue(Unit)
                        }
                    }
                } else {
                    videoInfo.postValue(VideoAndAudioCollection(listOf(), listOf()))
                }
                // Runs on every path, so the loading indicator is always turned off.
                loading.postValue(false)
            }
            .addTo(updatableDisposable)
    }

    /**
     * Builds one video entry per format that has video and one audio entry per audio-only format,
     * then removes duplicates from each list.
     */
    private fun getDownloadObjectList(videoInfo: VideoInfo): VideoAndAudioCollection {
        val listVideoCollection: MutableList<DownloadObject> = ArrayList(videoInfo.formats!!.filter { it.vcodec != Formats.NO_CODAC }.size)
        val listAudioCollection: MutableList<DownloadObject> = ArrayList(videoInfo.formats!!.filter { it.vcodec != Formats.NO_CODAC }.size)

        val videoInfoWithOnlyAudio = videoInfo.formats!!.filter { it.vcodec == Formats.NO_CODAC }.maxByOrNull { it.filesize }
        val audioUrl = videoInfoWithOnlyAudio?.url
        val audioExt = videoInfoWithOnlyAudio?.ext
        val audioSize = videoInfoWithOnlyAudio?.filesize

        for (format in videoInfo.formats!!.filter { it.vcodec != Formats.NO_CODAC }) {
            val uuid = UUID.randomUUID().toString()
            val url = format.url
            val mainUrl = videoInfo.webpageUrl
            val ext = videoInfo.ext
            // Example: a note of "720p60" splits into ["720", "60"], giving type "720" and fps "
            // 60FPS"; "1080p" gives ["1080", ""], so type "1080" and fps null.
            val noteParts = format.formatNote?.split('p')
            val type = noteParts?.let {
                if(it.isNotEmpty() && it.size > 1) {
                    it[0]
                } else {
                    // For a note without a 'p' split, the note is used only if it parses as an
                    // integer; otherwise, as when the note is null, the format height is used.
                    val numericNote = format.formatNote?.replace("p", "")?.toIntOrNull()
                    numericNote?.let { format.formatNote?.replace("p", "") } ?: run {
                        format.height.toString()
                    }
                }
            } ?: run {
                format.height.toString()
            }
            val fps = noteParts?.let {
                // "HDR" is stripped before the empty check, so "60HDR" still yields " 60FPS".
                if(it.isNotEmpty() && it.size > 1 && !it[1].replace("HDR", "").isNullOrEmpty()) {
                    " ${it[1].replace("HDR", "")}FPS"
                } else {
                    null
                }
            }
            val noAudio = format.acodec == null || format.acodec == Formats.NO_CODAC
            val fileName = videoInfo.title
            val imageUrl = videoInfo.thumbnail
            val fileSize = format.filesize
            val duration = videoInfo.duration.toString()
            listVideoCollection.add(DownloadObject(uid = uuid,
                url = url,
                mainUrl = mainUrl,
                ext = ext,
                subName = type,
                fps = fps,
                isNoAudio = noAudio,
                fileName = fileName,
                imageUrl = imageUrl,
                fileSize = fileSize,
                duration = duration,
                isStereoscopic3D = null,
                is360Star = null,
                isAudio140 = null,
                extractedUrl = this.url.getUrlKey()))
        }
        // Sorting largest first means distinctBy keeps the biggest file for each resolution;
        // entries whose resolution is "0" are then dropped.
        listVideoCollection.sortByDescending { it.fileSize }
        val listVideoCollectionWithoutDublicates =
            listVideoCollection.distinctBy { it.subName }.filter { it.subName != "0" }

        // Audio entries need no video codec but a real audio codec.
        for (format in videoInfo.formats!!.filter { it.vcodec == Formats.NO_CODAC && it.acodec != Formats.NO_CODAC }) {
            val uuid = UUID.randomUUID().toString()
            val url = format.url
            val mainUrl = videoInfo.webpageUrl
            val ext = format.ext
            val subName = getBitrate(format, videoInfo.duration)
            val noAudio = format.acodec == null || format.acodec == Formats.NO_CODAC
            val fileName = videoInfo.title
            val imageUrl = videoInfo.thumbnail
            val fileSize = format.filesize
            val duration = videoInfo.duration.toString()
            listAudioCollection.add(
                DownloadObject(
                    uid = uuid,
                    url = url,
                    mainUrl = mainUrl,
                    ext = ext,
                    subName = subName.toString(),
                    fps = null,
                    isNoAudio = noAudio,
                    fileName = fileName,
                    imageUrl = imageUrl,
                    fileSize = fileSize,
                    duration = duration,
                    isStereoscopic3D = null,
                    is360Star = null,
                    isAudio140 = null,
                    onlyAudio = true,
                    extractedUrl = this.url.getUrlKey()
                )
            )
        }

        // No sort is applied here, so for each bitrate bucket the first format in extractor order
        // wins.
        val listAudioCollectionWithoutDublicates =
            listAudioCollection.distinctBy { it.subName }
        return VideoAndAudioCollection(listVideoCollectionWithoutDublicates, listAudioCollectionWithoutDublicates)
    }

    // Estimates the bitrate in kbps from size and duration and rounds it to a common value
    private fun getBitrate(videoFormat: VideoFormat, duration: Int): Int {
        // A zero duration would divide by zero, so 128 is returned directly.
        if (duration == 0) return 128
        // Example: 4,000,000 bytes over 200 s gives 32,000,000 bits / 200 = 160,000 bps / 1000 =
        // 160 kbps, which falls in 97..160 and returns 128.
        val bitRate = ((videoFormat.filesize * 8) / duration)/ 1000
        return when (bitRate) {
            in 0..96 -> {
                64
            }

            in 97..160 -> {
                128
            }

            in 161..224 -> {
                192
            }

            else -> {
                320
            }
        }
    }

    /**
     * Not wired in init; it must be called before getHtml emissions are sent, and again after
     * updateDisposable().
     */
    fun getHtml() {
        getHtml
            .doOnNext { data ->
                loading.postValue(true)
                // The request's address is always replaced with the current url, whatever the
                // caller put in it.
                data.sfUrl = url
            }
            .flatMapSingle { sfApi.getHtml(
                    sfUrl = it.sfUrl,
                    sfSubmit = it.sfSubmit,
                    lang = it.lang,
                    appName = it.app,
                    serviceParameter = it.new).toResponse(responseErrorHandler) }
            .doOnNext { response ->
                loading.postValue(false)
                // Code 600 is treated as no connection; other error codes only end the loading
                // state and are dropped by the filter below.
                if(response.errorBody() != null) {
                    if(response.code() == 600)
                        noInternet.postValue(true)
                }
            }
            .filter { it.isSuccessful }
            .subscribe { response ->
                sfVideoInfo.postValue(response.body())
            }
            .addTo(updatableDisposable)
    }

    /**
     * A new helper is created for each JSON string, with this view model as its listener, so
     * results arrive through onJSONParseFinished on the io thread.
     */
    private fun parseJson() {
        jsonData
            .observeOn(Schedulers.io())
            .subscribe {
                val helper = JsonParseHelper(this)
                helper.parseJSON(it, getHost())
            }
            .addTo(disposable)
    }

    /**
     * Each emission from the DAO stream is delivered on the main thread to both the subject and
     * the LiveData.
     */
    private fun getDownloads() {
        downloadsDatabase.downloadsDao().getDownloads()
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                dbDownloads.onNext(it)
                dbDownloadsLiveData.postValue(it)
            }
            .addTo(disposable)
    }

    /**
     * Any extraction exception is printed and turned into null, which getUrls treats as "try the
     * other service".
     */
    private fun fetchVideoInfo(): VideoInfo? {
        return try {
            YoutubeDL.getInstance().getInfo(url)
        } catch (e: Exception) {
            e.printStackTrace()
            println(Unit)
            null
        }
    }

    /**
     * Returns only the host part of the current url; if it cannot be parsed even with a scheme,
     * the raw url is returned.
     */
    private fun getHost(): String {
        return try {
            val url = URL(checkUrlPrefix(url))
            url.host
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            url
        }
    }

    private fun checkUrlPrefix(mSfUrl: String): String {
        return if (mSfUrl.length > 7) {
            if (mSfUrl.substring(0, 7) == "http://" || mSfUrl.substring(0, 8) == "https://") {
                mSfUrl
            } else {
                "http://$mSfUrl"
            }
        } else {
            "http://$mSfUrl"
        }
    }

    /**
     * Only the first inner list is used, and its mainUrl values are overwritten with the current
     * url's key.
     */
    override fun onJSONParseFinished(list: ArrayList<ArrayList<DownloadObject>>) {
        list?.let {
            if (it.isNotEmpty()) {
                for(downloadObject in it[0])
                    downloadObject.mainUrl = url.getUrlKey()

                // Audio-only entries are sorted largest first, so distinctBy keeps the biggest
                // file for each subName.
                val listAudioWithoutDublicates =
                    it[0].filter { it.onlyAudio == true }.sortedByDescending { it.fileSize }
                        .distinctBy { it.subName }
                videoInfoSf.postValue(
                    VideoAndAudioCollection(it[0].filter { it.isNoAudio != true },
                        listAudioWithoutDublicates)
                )
            }
        }
    }

    /**
     * Drops the getUrls and getHtml chains in flight and installs a fresh container, since a
     * disposed CompositeDisposable would dispose anything added to it later.
     */
    fun updateDisposable() {
        updatableDisposable.clear()
        updatableDisposable.dispose()
        updatableDisposable = CompositeDisposable()
    }

    /**
     * Both containers are disposed here, ending every chain this view model started.
     */
    override fun onCleared() {
        super.onCleared()
        disposable.clear()
        disposable.dispose()
        updatableDisposable.clear()
        updatableDisposable.dispose()
    }
}
