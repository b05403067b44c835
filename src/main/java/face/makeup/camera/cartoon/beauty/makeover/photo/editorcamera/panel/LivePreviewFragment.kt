/*
 * Shows a web store preview page in a WebView next to a live camera and applies makeup looks from
 * a store collection, or from one downloaded look, to that camera. onCreate reads the arguments: a
 * deep link starts a collection fetch or a look download, and otherwise the arguments themselves
 * give the item state. Every one of these paths waits on readySubject, which onResume completes,
 * before it shows a busy indicator or applies anything. Restored state (subItems, selectedIndex,
 * previewType, itemGuid, initialized) drives loadPreviewUrl and applyEffect, and fling gestures
 * move selectedIndex and tell the page. Store events come in through onWebEvent, and onDestroy
 * releases the bridge, subscriptions and downloads.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.cyberlink.beautycircle.utility.js.JsBridgeHelper
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import com.perfectcorp.model.Model
import com.pf.common.guava.FluentFuture
import com.pf.common.network.DownloadTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxErrorHandlers
import com.pf.common.utility.ActivityGuard
import com.pf.common.utility.ActivityUtils
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.UrlBuilder
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.CameraFlags
import com.pf.ymk.model.MakeupMode
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.TermsLinkOpener
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.CollectionDownloader
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPStruct
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.MediaCameraCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.WebViewFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.subjects.CompletableSubject
import java.util.ArrayList
import java.util.Collections
import java.util.Objects
import java.util.concurrent.Callable
import w.dialogs.AlertDialog

/**
 * Gets IAPWebStoreHelper events while it is registered, which is from each onResume until
 * onDestroy removes the listener.
 */
class LivePreviewFragment : WebViewFragment(), IAPWebStoreHelper.WebEventListener {
    private lateinit var iapUtils: IapUtils
    private lateinit var freeTrialPurchaseHelper: TermsLinkOpener
    private lateinit var livePreviewCameraCtrl: MediaCameraCtrl
    private lateinit var baseSupport: BaseFragmentActivity.Support
    private var collectionTitle: String = ""
    private var collectionText: TextView? = null
    private var itemMetaData: IAPWebStoreHelper.ItemMetaData? = null
    /**
     * Number of sub items whose API type is a makeup item and whose mode is LOOKS; it is shown in
     * the collection text, and setLookGuid sets it to 1.
     */
    private var lookCount = 0
    /**
     * Position in subItems of the item on show. It is -1 when restoreStateBundle finds no sub item
     * matching itemGuid.
     */
    private var selectedIndex = 0
    /**
     * Set by restoreStateBundle for a non-null bundle, or by setLookGuid. Until then, onResume
     * loads no page and onActivityCreated leaves the collection text unfilled.
     */
    private var initialized = false
    /**
     * Collection download started in applyCollection. doFinally clears it, and onDestroy cancels
     * it if it is still running.
     */
    private var networkTask: DownloadTask? = null
    /**
     * Look download session for a deep link download address. It is built before readySubject
     * completes, so onDestroy can cancel it even before the download starts.
     */
    private var applyTask: MakeupDownloadHelper.DownloadSession? = null
    private var subItems: List<IAPWebStoreHelper.SubItemInfo> = ArrayList()
    /**
     * "Look" (any case) puts applyEffect in single-look mode, where it applies itemGuid and
     * ignores subItems.
     */
    private var previewType: String? = ""
    private var itemGuid: String? = ""
    private val disposables = CompositeDisposable()
    // Completed on resume; deep link loading waits for it before showing the busy indicator.
    private val readySubject: CompletableSubject = CompletableSubject.create()
    private var utmSource = ""
    // Set until the first real page finishes loading.
    private var isClearHistoryPending = true
    /**
     * Set on the WebView by attachClient.
     */
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.d("LivePreviewWebViewFragment", "WebView onReceivedError: $errorCode, description: $description")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Blank pages neither clear history nor tell the bridge the page is ready.
            if ("about:blank" == url) {
            } else {
                // The back-forward list is cleared once, at the first real page. After that,
                // goBackOrFinish cannot step back into entries from before it.
                if (isClearHistoryPending && webView != null) {
                    isClearHistoryPending = false
                    webView?.clearHistory()
                }
                // Runs for every finished non-blank page, so the page hears it is ready after each
                // navigation, not just the first.
                if (jsBridge != null && !TextUtils.isEmpty(url)) {
                    jsBridge?.notifyReady()
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A true result from handleUrl keeps the WebView from loading the address itself.
            return if (handleUrl(view, url)) true else super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Routes store events by deep link type. Back, preview info, web ready and layout events are
     * handled or dropped here. Events of any other type, or with a null type, are sent on to the
     * page unchanged, even when jsonResponse is null.
     */
    override fun onWebEvent(callerName: String?, deepLinkType: String?, jsonResponse: Model?) {
        Log.d("LivePreviewWebViewFragment", "onActionComplete deepLinkType: $deepLinkType, jsonResponse: $jsonResponse")
        if (deepLinkType != null) {
            when (deepLinkType) {
                "action_back" -> {
                    goBackOrFinish()
                    return
                }
                "preview_info" -> {
                    if (jsonResponse != null && jsonResponse is IAPStruct.PayloadPreviewInfoRequest) {
                        (jsonResponse as IAPStruct.PayloadPreviewInfoRequest).payload.selectedIndex = selectedIndex
                        sendToJs(jsonResponse)
                    }
                    return
                }
                "web_ready" -> {
                    jsBridge?.notifyReady()
                    return
                }
                "layout" -> {
                    return
                }
                else -> {
                }
            }
        }
        sendToJs(jsonResponse)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        // A host activity that is not a BaseFragmentActivity gets wrapped in a new Support.
        // activity!! throws if the fragment is not attached.
        baseSupport = if (activity is BaseFragmentActivity) activity.getSupport() else BaseFragmentActivity.Support(activity!!)
        val view = view
        collectionText = view?.findViewById(R.id.collectionText)
        // The text is filled here only if state was restored before the view existed. For example,
        // title "Spring" and lookCount 3 are passed in that order to the string resource's format.
        if (initialized && collectionText != null) {
            val text = java.lang.String.format(getText(R.string.live_preview_collection_text) as String, *arrayOf(collectionTitle, lookCount))
            collectionText!!.text = text
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.live_preview_webview_fragment_layout, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iapUtils = IapUtils()
        freeTrialPurchaseHelper = TermsLinkOpener()
        // The deep link work is only subscribed here and waits for onResume. By then the utmSource
        // read just below has been set, so the first loadPreviewUrl includes it.
        applyDeepLinkArguments()
        if (arguments != null) {
            if (arguments!!.containsKey("UTM_SOURCE")) {
                val utmStr = arguments!!.getString("UTM_SOURCE")
                if (utmStr != null) {
                    utmSource = utmStr
                } else
                    Log.e("LivePreviewWebViewFragment", "utm source is null!!, please check why put null in source parameter")
            }
        }
    }

    /**
     * The listener is registered before super.onResume, so events that arrive during the base
     * class resume are already received.
     */
    override fun onResume() {
        IAPWebStoreHelper.addListener(this)
        super.onResume()
        if (initialized) {
            // The preview page is reloaded on every resume once state exists, not just the first.
            loadPreviewUrl()
        }
        // Only the first call matters. Later completions of an already completed
        // CompletableSubject are ignored, so waiting subscribers run once.
        readySubject.onComplete()
    }

    /**
     * The parameterised address is written back into url. The next call therefore starts from an
     * address that already carries these parameters.
     */
    private fun loadPreviewUrl() {
        val builder = UrlBuilder(url)
        builder.putParam("signin", "1")
        if (!TextUtils.isEmpty(utmSource)) {
            builder.putParam("utm_source", utmSource)
        }
        url = builder.build()
        if (webView != null) {
            webView!!.loadUrl(url)
            // Pending free-trial work is retried only when a page was actually loaded.
            freeTrialPurchaseHelper.retryPending()
        }
    }

    override fun onPause() {
        super.onPause()
        if (webView != null) {
            webView!!.onPause()
        }
    }

    /**
     * The bridge is released and subscriptions are disposed first, so no download or look callback
     * can reach the page or the camera. Then the in-flight downloads are cancelled.
     */
    override fun onDestroy() {
        if (jsBridge != null) {
            jsBridge!!.release()
        }
        disposables.dispose()
        IAPWebStoreHelper.removeListener(this)
        iapUtils.dispose()
        if (networkTask != null) {
            networkTask!!.cancel()
        }
        if (applyTask != null) {
            applyTask!!.cancelAll()
        }
        super.onDestroy()
    }

    override fun attachClient(view: WebView) {
        // Sets the client on the webView field rather than on the view that is passed in.
        webView!!.webViewClient = webViewClient
    }

    private fun goBackOrFinish() {
        // Web history is tried first, then the activity's back handling, which only runs when
        // ActivityGuard passes.
        if (canGoBack()) {
            webView!!.goBack()
        } else if (ActivityGuard.of(activity).pass()) {
            Objects.requireNonNull<FragmentActivity>(getActivity()).onBackPressed()
        }
    }

    private fun canGoBack(): Boolean {
        return webView != null && webView!!.canGoBack()
    }

    private fun sendToJs(model: Model?) {
        if (jsBridge != null) {
            JsBridgeHelper.send(jsBridge, model)
        }
    }

    private fun showBusyIndicator(): BusySession {
        // Every caller closes the returned session in a doFinally, so the indicator goes away on
        // success, error and dispose alike.
        return baseSupport.createSession(0L, 0)
    }

    /**
     * Returns true when the WebView should not load the address. A null url makes Uri.parse throw
     * NullPointerException, and the method then returns true, so nothing loads.
     */
    private fun handleUrl(view: WebView?, url: String?): Boolean {
        val uri: Uri
        uri = try {
            Uri.parse(url)
        } catch (e: NullPointerException) {
            return true
        }
        val scheme: String? = uri.getScheme()
        val host: String? = uri.getHost()
        val paths = uri.getPathSegments()
        if (!CollectionUtils.isEmpty(paths)) {
            // If the first path segment equals the IAP page host resource, the host activity's
            // intent is tagged with request code 1205 before the scheme is checked.
            if (getString(R.string.host_iap_page).equals(paths[0])) {
                activity?.let {
                    it.intent?.let { it.putExtra("LIVE_PREVIEW_REQUEST_CODE_KEY", 1205) }
                }
            }
        }
        // For the ymk scheme, an address with a host goes to the store action handler. One without
        // a host is offered to other apps through ACTION_VIEW. If no activity can take it, false
        // is returned and the WebView loads it.
        if (!TextUtils.isEmpty(scheme) && "ymk" == scheme) {
            if (host != null) {
                IAPWebStoreHelper.handleAction(
                        activity,
                        host,
                        uri,
                        iapUtils,
                        freeTrialPurchaseHelper
                )
            } else {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Log.e("LivePreviewWebViewFragment", "Not support deeplink : " + uri.toString())
                    return false
                }
            }
        }
        // Only http and https addresses (any case) load in the WebView. An https address returns
        // false, while a handled ymk address, or any other scheme, returns true and is not loaded.
        return !(!TextUtils.isEmpty(scheme) && (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)))
    }

    /**
     * A TRY_MAKEUP_COLLECTION deep link is read first. Its guid wins over DlUrl, and LkGuid goes
     * to both paths. Any error thrown while setting up, such as missing parameters or
     * applyDownloadUrl rejecting a null LkGuid, shows the error dialog. Errors after setup reach
     * the subscribers' error handlers instead.
     */
    private fun applyDeepLinkArguments() {
        if (arguments != null) {
            val deeplink = arguments!!.getString("TRY_MAKEUP_COLLECTION")
            if (!TextUtils.isEmpty(deeplink)) {
                try {
                    var appliedFlag = false
                    val deepLinkUri: Uri = Uri.parse(deeplink)
                    val collectionGuid: String? = deepLinkUri.getQueryParameter("guid")
                    val collectionUrl: String? = deepLinkUri.getQueryParameter("DlUrl")
                    val itemGuid: String? = deepLinkUri.getQueryParameter(
                            "LkGuid"
                    )
                    if (!TextUtils.isEmpty(collectionGuid)) {
                        applyCollection(collectionGuid, itemGuid)
                        appliedFlag = true
                    } else if (!TextUtils.isEmpty(collectionUrl)) {
                        applyDownloadUrl(itemGuid, collectionUrl)
                        appliedFlag = true
                    }
                    if (!appliedFlag) {
                        throw IllegalArgumentException("Deeplink didn't contain collection guid or download url! deeplink=$deeplink")
                    }
                } catch (ex: Throwable) {
                    Log.e("LivePreviewWebViewFragment", "apply from deeplink failed", ex)
                    showErrorDialog()
                }
            } else {
                // With no deep link, the fragment arguments carry the item guid, metadata and
                // preview type directly.
                restoreStateBundle(arguments)
                // An item sent by the store (free try): downloaded if needed, then applied.
                val payload = itemMetaData?.payload
                if (payload != null) {
                    disposables.add(readySubject.andThen(CollectionDownloader.ensureDownloaded(payload, itemMetaData!!.type))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer { applyEffect(selectedIndex) }, RxErrorHandlers.DEFAULT))
                }
            }
        }
    }

    private fun applyCollection(collectionGuid: String?, itemGuid: String?) {
        val collection = IAPWebStoreHelper.ItemMetaData()
        var busyIndicator: BusySession? = null
        // Order: wait for resume, show the busy indicator on the main thread, fetch the payload
        // list for the single guid, then download that payload. The result is handled on the main
        // thread after doFinally has cleared networkTask and closed the indicator.
        disposables.add(readySubject.observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(Action({ busyIndicator = showBusyIndicator() }))
                        .andThen(NetworkCache.PayloadListTask(
                                Collections.singletonList(collectionGuid))
                                .build()
                                .flatMap(Function { response: PayloadListResponse ->
                                    collection.payload = response.result[0].payload
                                    networkTask = CollectionDownloader.createDownload(response.result[0].payload)
                                    networkTask!!.execute()
                                }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(Action({
                            networkTask = null
                            busyIndicator?.close()
                        }))
                        .subscribe(
                                Consumer {
                                    val b = Bundle()
                                    b.putString("LIVE_PREVIEW_ITEM_GUID", itemGuid)
                                    // The built metadata goes through the same bundle keys as the
                                    // no-deep-link path, and restoreStateBundle parses it back
                                    // with Model.parse.
                                    b.putString("LIVE_PREVIEW_ITEM_METADATA", collection.toString())
                                    if (arguments != null) {
                                        // The preview type comes from the fragment arguments. Only
                                        // a missing bundle falls back to "MakeupCollection".
                                        b.putString("LIVE_PREVIEW_TYPE", arguments?.getString("LIVE_PREVIEW_TYPE"))
                                    } else {
                                        b.putString("LIVE_PREVIEW_TYPE", "MakeupCollection")
                                    }
                                    restoreStateBundle(b)
                                    if (collectionText != null) {
                                        val text = java.lang.String.format(getText(R.string.live_preview_collection_text) as String, *arrayOf<Any>(collectionTitle, lookCount))
                                        collectionText!!.text = text
                                    }
                                    // The page is loaded before the effect is applied, and both
                                    // happen only after state is restored, so the page gets the
                                    // signin and utm parameters.
                                    loadPreviewUrl()
                                    applyEffect(selectedIndex)
                                },
                                Consumer<Throwable> { ex -> showErrorDialog() }
                        ))
    }

    /**
     * The null check throws synchronously, inside applyDeepLinkArguments' try block, so it ends in
     * the error dialog, not in the subscriber.
     */
    private fun applyDownloadUrl(itemGuid: String?, url: String?) {
        if (itemGuid == null || url == null) {
            throw IllegalArgumentException()
        }
        var busyIndicator: BusySession? = null
        applyTask = MakeupDownloadHelper.DownloadSessionBuilder.forUrl(url, itemGuid)
                .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                .build()
        disposables.add(readySubject.observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(Action({ busyIndicator = showBusyIndicator() }))
                        .andThen(applyTask!!.download(true))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(Action({
                            applyTask = null
                            busyIndicator?.close()
                        }))
                        .subscribe(
                                Consumer<String> {
                                    // A single downloaded look switches to single-look mode, and
                                    // the collection text is hidden but keeps its layout space.
                                    setLookGuid(itemGuid)
                                    if (collectionText != null) {
                                        collectionText!!.visibility = View.INVISIBLE
                                    }
                                    loadPreviewUrl()
                                    applyEffect(selectedIndex)
                                },
                                Consumer<Throwable> { ex -> showErrorDialog() }))
    }

    /**
     * Reads item guid, metadata and preview type, overwriting them with null when a key is
     * missing. Then it finds the selected sub item and counts looks. For example, with sub items
     * [look A, SKU B, look C], where A and C are makeup-item looks and itemGuid is C's guid,
     * selectedIndex becomes 2 and lookCount 2.
     */
    private fun restoreStateBundle(arguments: Bundle?) {
        if (arguments != null) {
            itemGuid = arguments.getString("LIVE_PREVIEW_ITEM_GUID")
            val itemMetaDataJson = arguments.getString("LIVE_PREVIEW_ITEM_METADATA")
            previewType = arguments.getString("LIVE_PREVIEW_TYPE")
            itemMetaData = Model.parse(IAPWebStoreHelper.ItemMetaData::class.java, itemMetaDataJson)
            // Title and sub items are replaced only when the metadata has sub items. Otherwise
            // subItems keeps its current list, and collectionTitle keeps its current value.
            if (itemMetaData != null && !CollectionUtils.isEmpty(itemMetaData!!.payload.subItems)) {
                collectionTitle = itemMetaData!!.payload.title
                subItems = itemMetaData!!.payload.subItems
            }
            val subItem: IAPWebStoreHelper.SubItemInfo? = subItems.find { subItem ->
                if (IAPWebStoreHelper.ApiType.SKU.value.equals(subItem.apiType)) {
                    return@find subItem.skuGUID.equals(itemGuid)
                } else {
                    return@find subItem.guid.equals(itemGuid)
                }
            }
            var lookCount = 0
            if (!subItems.isEmpty()) {
                for (item in subItems) {
                    val subItemType = item.type
                    if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.value.equals(item.apiType, ignoreCase = true)) {
                        if (MakeupMode.LOOKS == MakeupMode.fromType(subItemType)) {
                            lookCount++
                        }
                    }
                }
            }
            this.lookCount = lookCount
            // indexOf gives -1 when no sub item matched. applyEffect then applies nothing unless
            // previewType is "Look".
            selectedIndex = subItems.indexOf(subItem)
            initialized = true
        }
    }

    /**
     * Sets single-look state directly, without a bundle. Because previewType is "Look", subItems
     * is never read for applying.
     */
    private fun setLookGuid(itemGuid: String?) {
        this.itemGuid = itemGuid
        previewType = "Look"
        lookCount = 1
        selectedIndex = 0
        initialized = true
    }

    /**
     * Tells the page which index is now selected, before the camera effect for that index is
     * applied.
     */
    private fun updatePreviewInfo(selectedIndex: Int) {
        Log.d("LivePreviewWebViewFragment", "updatePreviewInfo selectedIndex: $selectedIndex")
        val previewInfo = IAPStruct.BCEventAppRequest()
        previewInfo.eid = "nf.preview.info.update"
        previewInfo.payload = IAPStruct.PayloadPreviewInfo(selectedIndex)
        JsBridgeHelper.send(jsBridge, previewInfo)
    }

    /**
     * In single-look mode, itemGuid is applied. Otherwise the index must fall within subItems. For
     * example, with 3 sub items and index 1 of type "Look", its guid is applied, while a non-look
     * type goes to applySku with the SKU guids. An index of -1 or 3 does nothing.
     */
    private fun applyEffect(selectedIndex: Int) {
        Log.d("LivePreviewWebViewFragment", "applyEffect index: $selectedIndex")
        if ("Look".equals(previewType, ignoreCase = true)) {
            applyLook(itemGuid)
        } else if (!CollectionUtils.isEmpty(subItems) && selectedIndex >= 0 && selectedIndex < subItems.size) {
            val subItem = subItems[selectedIndex]
            if ("Look".equals(subItem.type, ignoreCase = true)) {
                applyLook(subItem.guid)
            } else {
                applySku(subItem.skuGUID, subItem.skuItemGUID)
            }
        }
    }

    private fun applyLook(lookGUID: String?) {
        // The indicator closes when the look lookup Single ends, not when the download and the
        // camera configuration later finish.
        val busyIndicator: BusySession = showBusyIndicator()
        val single: Single<YMKPrimitiveData.PrimitiveKind> = PanelDataCenter.getLookAsync(lookGUID).subscribeOn(io.reactivex.schedulers.Schedulers.io())
        disposables.add(single.doFinally(Action { busyIndicator.close() })
                .subscribe(Consumer { look: YMKPrimitiveData.PrimitiveKind ->
                    val download: ListenableFuture<YMKPrimitiveData.PrimitiveKind> = MakeupDownloadHelper.downloadMakeup(look)
                    FluentFuture.from(download)
                            .transformAsync(AsyncFunction<YMKPrimitiveData.PrimitiveKind, ApplyEffectCtrl.EffectJob> { _ -> face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectPanel.applyLook(livePreviewCameraCtrl.getCameraFlags().getApplyEffectCtrl(), look, false) })
                            .transformAsync(
                                    AsyncFunction<ApplyEffectCtrl.EffectJob, ApplyEffectCtrl.EffectJob> { input ->
                                        val cameraFlags: CameraFlags = livePreviewCameraCtrl.getCameraFlags()
                                        FluentFuture.from(cameraFlags.applyConfiguration(input!!))
                                    }
                            )
                            .addCallback(
                                    object : FutureCallback<ApplyEffectCtrl.EffectJob?> {
                                        override fun onSuccess(job: ApplyEffectCtrl.EffectJob?) {
                                            if (job != null) {
                                                livePreviewCameraCtrl.showLookName(PanelDataCenter.getLookName(job.getLook()))
                                            }
                                        }

                                        // Download or apply failures are only logged, and the user
                                        // sees no dialog.
                                        override fun onFailure(t: Throwable) {
                                            Log.e("LivePreviewWebViewFragment", "apply look failed", t)
                                        }
                                    }
                            )
                }, RxErrorHandlers.DEFAULT)
        )
    }

    // SKU items are not applied in the live preview.
    private fun applySku(skuGuid: String?, skuItemGuid: String?) {
        Single.fromCallable(Callable { false })
    }

    /**
     * Shown only when both the fragment and its activity pass the ActivityUtils checks. OK sets
     * RESULT_OK and finishes the activity.
     */
    private fun showPurchaseSuccessDialog() {
        if (ActivityUtils.allOf(ActivityUtils.forFragment(this), ActivityUtils.forActivity(activity)).pass()) {
            AlertDialog.Builder(activity!!)
                    .withDefaults()
                    .setMessage(R.string.purchased_successfully)
                    .setPositiveButton(
                            R.string.dialog_Ok,
                            DialogInterface.OnClickListener { dialog, which ->
                                if (activity != null) {
                                    Objects.requireNonNull<FragmentActivity>(activity).setResult(Activity.RESULT_OK)
                                }
                                if (activity != null) {
                                    Objects.requireNonNull<FragmentActivity>(activity).finish()
                                }
                            }
                    )
                    .show()
        }
    }

    /**
     * Uses the same checks as the purchase dialog. OK also finishes the activity with RESULT_OK,
     * the same result the purchase dialog sets.
     */
    private fun showErrorDialog() {
        if (ActivityUtils.allOf(ActivityUtils.forFragment(this), ActivityUtils.forActivity(activity)).pass()) {
            AlertDialog.Builder(activity!!)
                    .withDefaults()
                    .setMessage(R.string.more_error)
                    .setPositiveButton(
                            R.string.dialog_Ok,
                            DialogInterface.OnClickListener { dialog, which ->
                                if (activity != null) {
                                    Objects.requireNonNull<FragmentActivity>(activity).setResult(Activity.RESULT_OK)
                                }
                                if (activity != null) {
                                    Objects.requireNonNull<FragmentActivity>(activity).finish()
                                }
                            }
                    )
                    .show()
        }
    }

    /**
     * Must be called before any look is applied, because livePreviewCameraCtrl is lateinit and
     * applyLook reads it.
     */
    fun setLivePreviewCameraCtrl(cameraCtrl: MediaCameraCtrl) {
        livePreviewCameraCtrl = cameraCtrl
    }

    /**
     * LEFT moves forward and RIGHT moves back, wrapping at both ends. With 3 sub items, LEFT from
     * 2 gives 3, which wraps to 0, and RIGHT from 0 gives -1, which wraps to 2. Any other
     * direction keeps the index but still notifies the page and reapplies.
     */
    fun onFling(direction: FlingGestureListener.Direction) {
        var selectedIndex = selectedIndex
        if (direction == FlingGestureListener.Direction.LEFT) {
            selectedIndex++
        } else if (direction == FlingGestureListener.Direction.RIGHT) {
            selectedIndex--
        }
        // With empty subItems, RIGHT gives size - 1, which is -1, and LEFT wraps to 0. applyEffect
        // then applies nothing unless in single-look mode.
        if (selectedIndex < 0) {
            this.selectedIndex = subItems.size - 1
        } else if (selectedIndex >= subItems.size) {
            this.selectedIndex = 0
        } else {
            this.selectedIndex = selectedIndex
        }
        updatePreviewInfo(this.selectedIndex)
        applyEffect(this.selectedIndex)
    }

    fun reapplyEffect() {
        // Each call starts a new lookup and a new busy indicator, even for an unchanged selection.
        applyEffect(selectedIndex)
    }

    fun onPurchased(success: Boolean, disableFreeTrialIfNecessary: Boolean) {
        // Whether the dialog shows depends only on disableFreeTrialIfNecessary. The success flag
        // is not consulted.
        if (disableFreeTrialIfNecessary) {
            showPurchaseSuccessDialog()
        }
    }

    companion object
}
