package com.velsavio.madsandroidsdk.base

import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.mediation.ImpressionData
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.LoggerProvider
import com.velsavio.oneringandroid.logger.LogLevel
import java.util.Timer
import kotlin.concurrent.schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base implementation for mediation adapters.
 *
 * Mediation adapters should inherit from this class to implement the required functions so they can be managed by the mediation manager.
 */
abstract class AMediationAd(
    val placementName: String,
    private val eventListener: IMediationAdEventListener?
) {
    internal abstract val adFormat: AdFormat
    abstract val mediationManager: AMediationManager

    /**
     * Cached listener in order to send feedback to the SDK user after the ad/error data is obtained.
     */
    private var loadListener: IMediationAdLoadListener? = null
    private var loadTimer: Timer? = null

    var currentLoadedAdInfo: MediationAdInfo = MediationAdInfo()

    /**
     * Id generated when this ad is created, from the user id and the creation time.
     */
    internal val requestId: String = generateRequestId()

    var currentState: AdState = AdState.Created

    val adPlacementName: String
        get() = placementName

    enum class AdState {
        Created, // Ad object instantiated, nothing else done to it

        Loading, // Ad currently being loaded

        Ready, // Ad currently loaded

        Displaying, // Ad was shown and is displaying on the screen

        Displayed, // Ad finished being displayed

        Dismissed, // Ad was dismissed by the user and is waiting to be destroyed

        Failed; // Ad failed to load or to show
    }

    /**
     * Called by the SDK to start the load process of the mediated Ad.
     *
     * @param loadParameters Ad Network specific loading parameters
     * @param adLoadListener Load event listener
     */
    @Synchronized
    fun loadAd(
        loadParameters: AdLoadParameters,
        adLoadListener: IMediationAdLoadListener
    ) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "loadAd",
            adFormat.name, getCompletePlacementForLog(MediationAdInfo())
        )

        if (!mediationManager.isInitialized) {
            // Uses the passed listener, not the cached one, and leaves currentState unchanged.
            reportLoadFailed(adLoadListener, MediationAdInfo(), kMediationSDKNotReadyError)
            return
        }

        // A second call while Loading returns without caching the new listener, so only the first
        // caller's listener hears the outcome.
        when (currentState) {
            // Already loading
            AdState.Loading -> return
            AdState.Displaying, AdState.Displayed -> { // Can't load while displaying an ad
                reportLoadFailed(adLoadListener, MediationAdInfo(), kMediationLoadAdWhileShowing)
                return
            }
            else -> Unit
        }

        // Both the Ready state and the adapter's own isAdReady must hold. If the state is Ready
        // but the adapter reports not ready, a fresh load starts.
        if (isReady) { // loadAd has been called when already loaded
            adLoadListener.onAdLoaded(currentLoadedAdInfo)
            return
        }

        // Cache the listener to send it to the SDK later
        loadListener = adLoadListener
        // State is set before the coroutine starts, so the timer and adapter callbacks find
        // Loading and are accepted.
        currentState = AdState.Loading
        // Cleared so a failure or timeout never reports info from a previous load.
        currentLoadedAdInfo = MediationAdInfo()

        // The timer is started inside the coroutine before preLoad, so the 30 second limit covers
        // preLoad, load and postLoad together.
        CoroutineScope(Dispatchers.Default).launch {
            setLoadTimer()

            preLoad(loadParameters)
            load(loadParameters)
            postLoad(loadParameters)
        }
    }

    /**
     * Starts the timer that fails the load when the adapter doesn't answer within 30 seconds.
     */
    private fun setLoadTimer() {
        // A timer set by a load that was destroyed before its coroutine ran is cancelled here.
        loadTimer?.cancel()
        Timer().also {
            // 30000 ms is 30 seconds.
            it.schedule(30000L) {
                // Runs on the timer's own thread. Because this method is synchronized and requires
                // Loading, it has no effect once onAdLoaded or onAdLoadFailed has already moved
                // the state on.
                onAdLoadFailed(MediationAdInfo(), kTimeoutError)
            }
            loadTimer = it
        }
    }

    /**
     * Adapters drive the Ready state through onAdLoaded. isAdReady is the adapter's own check.
     */
    val isReady: Boolean
        /**
         * @return True if the ad is properly loaded and ready to be displayed.
         */
        get() = (AdState.Ready === currentState && isAdReady)

    /**
     * Preload step for handling work specific to adapters prior to the ad load call.
     * This function can be overridden to provide custom logic that happens before ad load.
     * @param loadParameters Parameters received in @loadAd()
     */
    open suspend fun preLoad(loadParameters: AdLoadParameters) {}

    /**
     * Handles Ad Network specific logic to load an ad based on the SDK parameters.
     *
     * @param loadParameters Ad Network specific parameters
     */
    abstract suspend fun load(loadParameters: AdLoadParameters)

    /**
     * Postload step for handling work specific to adapters.
     * This function can be overridden to provide custom logic that happens after ad load.
     * @param loadParameters Parameters received in @loadAd()
     */
    open suspend fun postLoad(loadParameters: AdLoadParameters) {}

    /**
     * Called by the SDK to indicate that the mediated Ad should be displayed.
     *
     * @param showParameters Ad network specific display parameters.
     */
    fun showAd(showParameters: AdShowParameters) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "showAd",
            adFormat.name, getCompletePlacementForLog(currentLoadedAdInfo), currentLoadedAdInfo.networkName
        )

        if (!isReady) {
            onAdShowFailed(currentLoadedAdInfo, kAdNotReadyError)
            return
        }

        // Set before launching show so that onAdShown, which only acts while Displaying, is
        // accepted.
        currentState = AdState.Displaying

        // show always runs on the main dispatcher, while load and destroy run on
        // Dispatchers.Default.
        CoroutineScope(Dispatchers.Main).launch {
            show(showParameters)

        }

    }

    /**
     * Handles the Ad Network specific logic to show the mediated ad based on the SDK parameters.
     *
     * @param showParameters Ad Network specific parameters
     */
    abstract suspend fun show(showParameters: AdShowParameters)

    /**
     * Indicates if the Ad is properly loaded and ready to be displayed. Usually when the mediation notices
     * `onAdLoaded()` triggered from the adapter.
     *
     * @return True if the ad is properly loaded and ready to be displayed.
     */
    abstract val isAdReady: Boolean

    /**
     * Called by the SDK to indicate that the mediated Ad should be destroyed.
     * This is also the place where adapter specific variables are to be reset.
     */
    @Synchronized
    fun destroyAd() {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "destroyAd",
            adFormat.name, "", ""
        )
        // Load callbacks that arrive after this return early, since they require Loading, until
        // the next loadAd. The pending load timer is cancelled, so it can't fail a later load.
        currentState = AdState.Created
        loadListener = null
        loadTimer?.cancel()
        loadTimer = null

        CoroutineScope(Dispatchers.Default).launch {

            destroy()
        }
    }

    /**
     * Handles the Ad Network specific destruction of the mediated Ad.
     */
    abstract suspend fun destroy()

    /*
     * Load Events
     */
    /**
     * Adapter implementation callback notifying the load success.
     */
    @Synchronized
    fun onAdLoaded(adInfo: MediationAdInfo) {
        // Only the first outcome of a load counts, whether success, failure or timeout. Later
        // calls return here.
        if (currentState != AdState.Loading) {
            return
        }

        currentState = AdState.Ready
        currentLoadedAdInfo = adInfo

        // Cancelling and purging stops the timer thread, so the timeout cannot fire after success.
        loadTimer?.also {
            it.cancel()
            it.purge()
            loadTimer = null
        }

        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdLoaded",
            adFormat.name, getCompletePlacementForLog(adInfo), adInfo.networkName
        )

        loadListener?.onAdLoaded(adInfo)
    }

    /**
     * Adapter implementation callback notifying the load failure.
     */
    @Synchronized
    fun onAdLoadFailed(adInfo: MediationAdInfo, error: String?) {
        if (currentState != AdState.Loading) {
            return
        }

        currentState = AdState.Failed
        currentLoadedAdInfo = adInfo

        loadTimer?.also {
            it.cancel()
            it.purge()
            loadTimer = null
        }

        // Uses the cached listener, which is null after destroyAd, so nothing is reported then.
        reportLoadFailed(loadListener, adInfo, error)
    }

    /**
     * Adapter implementation callback notifying the ad was shown.
     */
    fun onAdShown(adInfo: MediationAdInfo) {
        // Repeated or late shown events are ignored unless the ad is still Displaying.
        if (currentState != AdState.Displaying) {
            return
        }
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdShown",
            adFormat.name, getCompletePlacementForLog(adInfo), adInfo.networkName
        )

        currentState = AdState.Displayed
        eventListener?.onAdShown(adInfo)
    }

    /**
     * Adapter implementation callback notifying the display failure.
     */
    fun onAdShowFailed(adInfo: MediationAdInfo, error: String?) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdShowFailed",
            adFormat.name, getCompletePlacementForLog(adInfo), adInfo.networkName, error ?: ""
        )

        // No state check here, so this also marks an ad Failed when showAd rejects it as not
        // ready.
        currentState = AdState.Failed
        eventListener?.onAdShowFailed(adInfo, error)
    }

    /**
     * Adapter implementation callback notifying the ad was dismissed.
     */
    fun onAdDismissed(adInfo: MediationAdInfo) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdDismissed",
            adFormat.name, getCompletePlacementForLog(adInfo), adInfo.networkName
        )

        currentState = AdState.Dismissed
        eventListener?.onAdDismissed(adInfo)
    }

    /**
     * Adapter implementation callback notifying the ad was clicked.
     */
    fun onAdClicked(adInfo: MediationAdInfo) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdClicked",
            adFormat.name, getCompletePlacementForLog(adInfo), adInfo.networkName
        )
        eventListener?.onAdClicked(adInfo)
    }

    /**
     * Adapter implementation notifying the SDK about the ad impression and the revenue generated by it.
     */
    fun onAdImpressionRegistered(adInfo: MediationAdInfo, currency: String, revenue: Double) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdImpressionRegistered",
            adFormat.name, getCompletePlacementForLog(adInfo), adInfo.networkName,
            revenue.toString()
        )
        val impressionData = ImpressionData(
            currency,
            revenue
        )
        eventListener?.onAdImpressionRegistered(adInfo, impressionData)
    }

    private fun reportLoadFailed(
        loadListener: IMediationAdLoadListener?,
        adInfo: MediationAdInfo,
        errorMessage: String?
    ) {
        LoggerProvider.logger.logFromProperty(
            LogLevel.DEBUG,
            "onAdLoadFailed",
            adFormat.name, getCompletePlacementForLog(adInfo), errorMessage ?: "No Ad returned from the mediation."
        )
        loadListener?.onAdLoadFailed(adInfo, errorMessage)
    }


    /**
     * The format might vary depending on the Ad Network logic. Can includes the network name and/or the events sent.
     *
     * @return The complete placement
     */
    fun getCompletePlacementForLog(adInfo: MediationAdInfo): String {
        // For example, placement "Home" with networkPlacement "abc" gives "Home - abc", and with a
        // null networkPlacement gives "Home".
        return placementName + (if (adInfo.networkPlacement != null) " - " + adInfo.networkPlacement else "")
    }

    internal fun getCurrentState(): String {
        return currentState.name
    }

    companion object {

        const val UNKNOWN_NETWORK: String = "UNKNOWN"
        const val USD_CURRENCY: String = "USD"
        /**
         * Each message keeps its leading space as part of the text passed to listeners.
         */
        const val kMediationSDKNotReadyError: String = " The Mediation is not initialised yet"
        const val kLoadAdError: String = " Unable to load the Ad from the Mediation."
        const val kMediationLoadAdWhileShowing: String =
            " The Mediation can't load a new ad while it is still showing another"
        const val kAdNotReadyError: String = " The ad is not ready to be displayed"
        const val kInvalidALoadParameters: String = " Invalid Load Parameters"
        const val kInvalidShowParameters: String = " Invalid Show Parameters"
        const val kInvalidAdapterStateError: String = " Invalid Adapter state"
        const val kContextNotAvailable: String = " Context not available"
        const val kInvalidPlacement: String = " Invalid placement"
        const val kTimeoutError: String = " The adapter failed due to load timeout"

        private fun generateRequestId(): String {
            // For example, user id "u1" at 1000 ms gives "u1@1000". Ads created in the same
            // millisecond for the same user share an id.
            return MAdsSDK.getUserId() + "@" + System.currentTimeMillis()
        }

    }

}
