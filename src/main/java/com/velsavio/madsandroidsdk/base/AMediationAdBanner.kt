package com.velsavio.madsandroidsdk.base

import android.app.Activity
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.velsavio.madsandroidsdk.R
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import com.velsavio.madsandroidsdk.utils.LoggerProvider
import com.velsavio.oneringandroid.logger.LogLevel
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Represents a mediation banner advertisement that can be displayed to the user.
 *
 * This abstract class provides a common interface and functionality for handling
 * various aspects of a banner ad, including:
 * - Loading and displaying the ad.
 * - Configuring ad properties (size, position, background color, refresh rate).
 * - Handling ad lifecycle events.
 * - Managing view-related tasks.
 *
 * Subclasses are expected to implement platform-specific logic for interacting with
 * different ad networks or mediation providers. They will need to provide a concrete
 * implementation for the [bannerView] property and override specific methods for
 * customizing ad behavior.
 *
 * This class utilizes Kotlin coroutines for handling asynchronous operations,
 * running view work on the main thread.
 *
 * @param placementName The name associated with the ad placement.
 * @param adEventListener An optional listener to receive callbacks for ad lifecycle events.
 *
 * @property bannerView The view used to render the ad. Subclasses must provide an implementation.
 * @property backgroundColor An optional background color for the ad view.
 * @property size The size of the ad view in pixels.
 * @property refreshTime An optional refresh rate for the ad in seconds.
 * @property bannerPosition The position of the banner ad within its container.
 */
abstract class AMediationAdBanner(placementName: String, adEventListener: IMediationAdEventListener?) : AMediationAd(placementName, adEventListener) {

    /**
     * Represents the different possible positions for a banner advertisement.
     *
     * These positions are used to control the placement of a banner ad within its parent layout.
     *
     * @param gravity The corresponding gravity constant from [android.view.Gravity] that represents this position.
     *
     * @see android.view.Gravity
     */
    enum class BannerPosition(val gravity: Int) {
        /**
         * Each value combines a vertical and a horizontal gravity. START and END follow the layout
         * direction, so they swap sides in right-to-left layouts.
         */
        TOP_START(android.view.Gravity.TOP or android.view.Gravity.START),
        TOP_CENTER_HORIZONTAL(android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL),
        TOP_END(android.view.Gravity.TOP or android.view.Gravity.END),
        CENTER(android.view.Gravity.CENTER),
        BOTTOM_START(android.view.Gravity.BOTTOM or android.view.Gravity.START),
        BOTTOM_CENTER_HORIZONTAL(android.view.Gravity.BOTTOM or android.view.Gravity.CENTER_HORIZONTAL),
        BOTTOM_END(android.view.Gravity.BOTTOM or android.view.Gravity.END)
    }

    /**
     * Represents a view that can be used to render an advertisement.
     *
     * Subclasses of [AMediationAdBanner] must provide a concrete implementation
     * of this property. It serves as the UI component where the ad content is displayed.
     */
    abstract val bannerView: View?

    /**
     * The current [BannerPosition] of the banner ad.
     *
     * This property controls the placement of the banner ad within its container layout.
     *
     * @see [BannerPosition] for available values.
     */
    private var bannerPosition = BannerPosition.TOP_CENTER_HORIZONTAL

    /**
     * Holds a weak reference to a [FrameLayout] that acts as the wrapper for the banner ad view.
     *
     * This wrapper is used to position and manage the banner ad's size and visibility within the parent activity.
     */
    private var bannerWrapper = WeakReference<FrameLayout>(null)

    /**
     * Represents the size of a banner ad in pixels.
     */
    var size = Size(0, 0)

    /**
     * The optional background color for the banner advertisement.
     *
     * This property stores the color value represented as an Integer.
     * Subclasses might use this value to customize the background of their
     * respective banner ad views.
     *
     * @see [setBannerBackgroundColor] for a method to set this property.
     */
    var backgroundColor: Int? = null

    /**
     * Indicates the refresh rate for the banner in seconds.
     *
     * This value represents the time it takes to automatically fetch a new banner ad.
     */
    var refreshTime: Int? = null

    /**
     * Represents the format of an ad.
     *
     * This property determines the type of advertisement being used, such as interstitial, rewarded video, or banner.
     *
     * @see AdFormat for a list of supported ad formats.
     */
    override val adFormat: AdFormat
        get() = AdFormat.Banner

    /**
     * Initializes objects or resources required for the ad to load successfully.
     *
     * This function is called before the ad is loaded to ensure that all prerequisites are met.
     * It checks if the [bannerView] is not null and destroys it to avoid memory leaks or unexpected behavior.
     *
     * @param loadParameters The parameters used for loading the ad.
     */
    override suspend fun preLoad(loadParameters: AdLoadParameters) {
        // destroy() also resets size, position, background color and refresh time. A reload over
        // an existing bannerView therefore discards settings made before the load.
        if (bannerView != null) {
            destroy()
        }
    }

    /**
     * Performs actions after an ad has been successfully loaded.
     *
     * This function is called to handle post-loading tasks such as
     * adding the ad's view to the activity's view hierarchy.
     *
     * @param loadParameters The parameters used for loading the ad.
     */
    override suspend fun postLoad(loadParameters: AdLoadParameters) {
        // A context that is not an Activity casts to null, which makes addBannerViewToActivity
        // report a load failure.
        addBannerViewToActivity(loadParameters.context as? Activity)
    }

    /**
     * Displays the banner advertisement.
     *
     * Makes the banner wrapper visible on the main thread and reports the ad as shown.
     * If no wrapper is available, the show is reported as failed.
     *
     * @param showParameters Parameters that control the display behavior of the banner ad.
     */
    override suspend fun show(showParameters: AdShowParameters) {
        // The wrapper is null before a load, after destroy(), or once it has been collected.
        val wrapper = bannerWrapper.get()
        if (wrapper == null) {
            onAdShowFailed(currentLoadedAdInfo, kContextNotAvailable)
            return
        }
        withContext(Dispatchers.Main) {
            wrapper.isVisible = true
        }
        // withContext suspends until the wrapper is visible, so onAdShown is reported only after
        // the change has been applied on the main thread.
        onAdShown(currentLoadedAdInfo)
    }

    /**
     * Hides the banner advertisement.
     *
     * This function sets the visibility of the banner ad view to false and updates the
     * internal ad state to [AdState.Ready].
     *
     * @see [AdState]
     */
    fun hideBanner() {
        // This returns before the work runs. The state changes to Ready only if a wrapper still
        // exists when the launched block executes.
        CoroutineScope(Dispatchers.Main).launch {
            bannerWrapper.get()?.let {
                currentState = AdState.Ready
                it.isVisible = false
            }
        }
    }

    /**
     * Destroys the currently loaded banner ad, releasing associated resources.
     *
     * This function is called by [preLoad] when a previous ad view exists and
     * needs to be removed. It ensures that the banner view and its wrapper are
     * properly cleaned up.
     */
    override suspend fun destroy() {
        // View removal must happen on the main thread. The field resets below run afterwards on
        // the caller's thread.
        withContext(Dispatchers.Main) {
            removeBannerWrapperFromActivity(null)
        }
        // These defaults match the initial property values, so a destroyed banner behaves like a
        // fresh one for later setters.
        size = Size(0, 0)
        bannerPosition = BannerPosition.TOP_CENTER_HORIZONTAL
        bannerWrapper = WeakReference(null)
        backgroundColor = null
        refreshTime = null
    }

    /**
     * Sets the background color of the banner ad using the ad network's specific method.
     *
     * This function is called on the main thread by [setBannerBackgroundColor] after the
     * [backgroundColor] property is updated. It should implement network-specific logic
     * to apply the background color to the ad view.
     */
    abstract fun setMediationBannerBackgroundColor()

    /**
     * Sets the banner refresh time internally using the ad network's specific method.
     *
     * This function is called by [setBannerRefreshTimeInSeconds] after the [refreshTime]
     * property is updated to ensure the ad network is aware of the new refresh interval.
     * Each ad network might have different ways of setting this value.
     */
    abstract fun setMediationBannerRefreshTime()

    /**
     * Sets the size of the banner internally using the ad network's specific method.
     *
     * This function is called on the main thread by [setBannerSize] after the [size]
     * property is updated, allowing the underlying ad SDK to resize the generated view.
     */
    abstract fun setMediationBannerSize()

    /**
     * Sets the background color of the banner advertisement.
     *
     * This function allows customization of the ad's appearance by setting its background color.
     *
     * @param color The color to be set as the background. This should be a color Int, such as
     *              `Color.RED` or a color obtained from `ContextCompat.getColor(context, R.color.my_red_color)`.
     * @see [setMediationBannerBackgroundColor] to see how this property is handled internally.
     */
    fun setBannerBackgroundColor(color: Int) {
        // The property is set before launching, so the main-thread hook reads the new value when
        // it runs later.
        backgroundColor = color
        CoroutineScope(Dispatchers.Main).launch {
            setMediationBannerBackgroundColor()
        }
    }

    /**
     * Sets the position of the banner.
     *
     * This function allows you to specify where the banner ad should be displayed within its container.
     * Valid values for the position are defined in the [BannerPosition] enum, such as
     * [BannerPosition.TOP_START], [BannerPosition.CENTER], and [BannerPosition.BOTTOM_END].
     * The layout parameters of an existing wrapper are updated on the main thread.
     *
     * @param bannerPosition The desired [BannerPosition] for the banner ad.
     */
    fun setBannerPosition(bannerPosition: BannerPosition) {
        // With no wrapper yet, only the stored position changes; it is applied when the wrapper is
        // next created.
        this.bannerPosition = bannerPosition
        CoroutineScope(Dispatchers.Main).launch {
            // A new LayoutParams object is built from the current bannerPosition on every access,
            // so reassigning it applies the new gravity.
            bannerWrapper.get()?.layoutParams = bannerWrapperLayoutParameters
        }
    }

    /**
     * Sets the automatic refresh rate for the banner in seconds.
     *
     * This function is used to configure how often the banner ad should be refreshed and
     * forwards the new value to the ad network via [setMediationBannerRefreshTime].
     *
     * @param refreshTimeInSeconds The interval in seconds at which the banner should be refreshed.
     *
     * @see [startAutoRefresh] and [stopAutoRefresh] for more granular control over the refresh timer.
     */
    fun setBannerRefreshTimeInSeconds(refreshTimeInSeconds: Int) {
        refreshTime = refreshTimeInSeconds
        // Unlike the size and color hooks, this one runs synchronously on the caller's thread.
        setMediationBannerRefreshTime()
    }

    /**
     * Sets the size of the banner advertisement. The provided dimensions are in Device Independent Pixels (dp)
     * and will be internally converted to Pixels (px).
     *
     * @param width The width of the banner in dp.
     * @param height The height of the banner in dp.
     */
    fun setBannerSize(width: Int, height: Int) {
        // For example, 320 x 50 dp at density 2.625 gives 840 x 131 px; the height 131.25 is
        // truncated.
        this.size = Size(width.dpToPx(), height.dpToPx())
        CoroutineScope(Dispatchers.Main).launch {
            setMediationBannerSize()
        }
    }

    /**
     * Starts the automatic refresh of the banner ad.
     *
     * This function is responsible for initiating the process of automatically loading and displaying new ads
     * at regular intervals. When implemented, it should configure and activate a refresh timer.
     *
     * @see [stopAutoRefresh] to deactivate the refresh mechanism.
     */
    abstract fun startAutoRefresh()

    /**
     * Stops the automatic refresh of the banner ad.
     *
     * This function is called to deactivate the timer that refreshes the ad content,
     * preventing it from being updated automatically.
     */
    abstract fun stopAutoRefresh()

    /**
     * Logs a debug message about an invalid refresh time.
     */
    fun invalidRefreshTimer() {
        LoggerProvider.logger.logFromProperty(LogLevel.DEBUG, "invalidRefreshTime", "")
    }

    /**
     * Asynchronously adds the banner view to the given activity's layout.
     *
     * This function creates a wrapper around the [bannerView] and adds it to the activity's content view.
     * If the activity is null or if the ad view is not ready, it calls [AMediationAd.onAdLoadFailed].
     *
     * @param activity The activity to which the banner view will be added.
     */
    private suspend fun addBannerViewToActivity(activity: Activity?) {
        withContext(Dispatchers.Main) {
            if (activity == null) {
                // A fresh MediationAdInfo is reported because no loaded ad info applies when there
                // is nowhere to attach the view.
                onAdLoadFailed(MediationAdInfo(), kContextNotAvailable)
                return@withContext
            }
            // Removing any existing wrapper before adding keeps repeated loads into the same
            // activity from stacking several wrappers on top of each other.
            removeBannerWrapperFromActivity(activity)
            bannerView?.let {
                activity.addContentView(
                    createBannerWrapperView(activity, it),
                    bannerWrapperLayoutParameters
                )
            } ?: run {
                // This is reached when the subclass has no bannerView after loading; the old
                // wrapper has already been removed by then.
                onAdLoadFailed(MediationAdInfo(), kAdNotReadyError)
            }
        }
    }

    /**
     * Creates a [FrameLayout] that acts as a wrapper for the banner ad view.
     *
     * The created wrapper is configured with specific layout parameters, ID, and visibility,
     * and then populated with the provided [view].
     * A weak reference to the wrapper is stored in [bannerWrapper] for later access.
     *
     * @param activity The context used to create the new [FrameLayout].
     * @param view The banner ad view to be placed inside the wrapper.
     * @return The newly created [FrameLayout] that is ready to be added to a view hierarchy.
     */
    private fun createBannerWrapperView(activity: Activity, view: View): FrameLayout {
        val layout = FrameLayout(activity).apply {
            layoutParams = bannerWrapperLayoutParameters
            id = R.id.mads_banner_wrapper_id
            // The wrapper starts hidden, so a successful load never displays the ad by itself;
            // only show() makes it visible.
            isVisible = false
            addView(view)
        }
        // Only a weak reference is kept, so this object does not hold the activity's views alive.
        // If the wrapper is collected, show() reports a failure instead of displaying.
        bannerWrapper = WeakReference(layout)
        return layout
    }

    /**
     * Returns the layout parameters for the banner wrapper, configured with the specified gravity.
     * The wrapper is sized to wrap its content.
     */
    private val bannerWrapperLayoutParameters
        get() = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Gravity only places the wrapper when its parent honors FrameLayout.LayoutParams
            // gravity. The width and height always wrap the banner view.
            gravity = bannerPosition.gravity
        }

    /**
     * Removes the banner wrapper view from its parent activity.
     *
     * This function attempts to find this banner's wrapper by its ID within the given [activity]'s
     * content view. If not found, it falls back to using a weak reference to the wrapper.
     * If the wrapper is found and has a parent, it is removed from its parent to prevent
     * memory leaks and duplicate views.
     *
     * @param activity The activity from which the banner wrapper should be removed.
     */
    private fun removeBannerWrapperFromActivity(activity: Activity?) {
        // The lookup by the shared wrapper id finds this banner's wrapper in the activity's
        // hierarchy even after the weak reference has been cleared; a wrapper holding another
        // banner's view is left alone. When activity is null, as from destroy(), only the weak
        // reference is tried. Any wrapper that has no parent is left alone.
        val bannerWrapper = (activity?.findViewById<FrameLayout>(R.id.mads_banner_wrapper_id)
            ?.takeIf { it === bannerView?.parent } ?: this.bannerWrapper.get())
        (bannerWrapper?.parent as? ViewGroup)?.removeView(bannerWrapper)
    }

    companion object {
        /**
         * The system resources report the device display density rather than any activity's
         * configuration. The value is read once and cached for the process.
         */
        private val displayMetrics: DisplayMetrics by lazy { Resources.getSystem().displayMetrics }

        @JvmStatic
        fun Int.dpToPx(): Int {
            // toInt() truncates toward zero, so fractional pixels are dropped. For example, 50 dp
            // at density 1.5 gives 75 px, and 25 dp at 2.625 gives 65 px, not 66.
            return (this * displayMetrics.density).toInt()
        }

        @JvmStatic
        fun Double.dpToPx(): Double {
            // This keeps the fractional part, for callers that need sub-pixel precision before
            // rounding.
            return this * displayMetrics.density
        }
    }
}
