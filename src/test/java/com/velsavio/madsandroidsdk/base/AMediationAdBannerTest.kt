/*
 * Tests AMediationAdBanner through a small adapter in a real Activity under Robolectric. Recorder
 * turns listener callbacks into strings. TestBannerAd records its hook calls and lets a test turn
 * off manager initialization or view creation. The network's answer is played by the test itself:
 * it calls onAdLoaded after settle has drained the main looper until the wrapper appears. JUnit
 * makes a new instance for each test, so every test starts with a fresh activity, recorder and ad.
 */
package com.velsavio.madsandroidsdk.base

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import com.velsavio.madsandroidsdk.MAdsSDK
import com.velsavio.madsandroidsdk.R
import com.velsavio.madsandroidsdk.base.AMediationAd.AdState
import com.velsavio.madsandroidsdk.base.AMediationAdBanner.BannerPosition
import com.velsavio.madsandroidsdk.mediation.ImpressionData
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * 420dpi gives a density of 2.625, which the pixel sizes in bannerSettingsReachAdapter depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "420dpi")
class AMediationAdBannerTest {

    /** Plays the library's caller: load and event listener in one, recording what arrives. */
    private class Recorder : IMediationAdLoadListener, IMediationAdEventListener {
        /**
         * Wrapped in Collections.synchronizedList, so each add and each read runs under one lock.
         */
        val got: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override fun onAdLoaded(adInfo: MediationAdInfo) { got += "loaded $adInfo" }
        override fun onAdLoadFailed(adInfo: MediationAdInfo, error: String?) { got += "loadFailed$error" }
        override fun onAdShown(adInfo: MediationAdInfo) { got += "shown" }
        override fun onAdShowFailed(adInfo: MediationAdInfo, error: String?) { got += "showFailed$error" }
        override fun onAdDismissed(adInfo: MediationAdInfo) { got += "dismissed" }
        override fun onAdClicked(adInfo: MediationAdInfo) { got += "clicked" }
        override fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData) {
            got += "impression $impressionData"
        }
    }

    /** Adapter whose network answers only when the test calls onAdLoaded. */
    private class TestBannerAd(listener: IMediationAdEventListener?) : AMediationAdBanner("Home", listener) {
        /**
         * The manager reads this on every check, so flipping it changes the outcome of the next
         * loadAd.
         */
        var initialized = true
        /**
         * When false, load leaves bannerView null and the ad never becomes ready.
         */
        var makesView = true
        val hooks: MutableList<String> = Collections.synchronizedList(mutableListOf())
        override val mediationManager = object : AMediationManager() {
            // A getter rather than a stored value, so changes to initialized are seen.
            override val isInitialized get() = initialized
        }
        override var bannerView: View? = null
        override val isAdReady get() = bannerView != null

        override suspend fun load(loadParameters: AdLoadParameters) {
            // Load never reports loaded here; tests call onAdLoaded themselves.
            if (makesView) bannerView = withContext(Dispatchers.Main) { View(loadParameters.context) }
        }

        override suspend fun destroy() {
            super.destroy()
            bannerView = null
        }

        /**
         * Hooks log their arguments so tests can assert both the order and the values. Size
         * appears in pixels.
         */
        override fun setMediationBannerSize() { hooks += "size $size" }
        override fun setMediationBannerBackgroundColor() { hooks += "color $backgroundColor" }
        override fun setMediationBannerRefreshTime() { hooks += "refresh $refreshTime" }
        override fun startAutoRefresh() {}
        override fun stopAutoRefresh() {}
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = Recorder()
    private val ad = TestBannerAd(events)
    private val info = MediationAdInfo("TestNetwork", "net-1")

    private fun wrapper(): FrameLayout? = activity.findViewById(R.id.mads_banner_wrapper_id)

    /**
     * Assumes the wrapper exists and has FrameLayout params; otherwise it throws.
     */
    private fun gravity() = (wrapper()!!.layoutParams as FrameLayout.LayoutParams).gravity

    /** Runs the main looper until done() holds, or the time is up. */
    private fun settle(millis: Long = 5000, done: () -> Boolean) {
        // Returns as soon as done() holds. On timeout it returns quietly and leaves the failure to
        // the asserts that follow.
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * The wrapper appearing shows that load has placed the view; onAdLoaded then completes the
     * load as the network would.
     */
    private fun load() {
        ad.loadAd(AdLoadParameters(activity), events)
        settle { wrapper() != null }
        ad.onAdLoaded(info)
    }

    @Test
    fun loadsBannerIntoActivity() {
        ad.loadAd(AdLoadParameters(activity), events)
        // The state is Loading as soon as loadAd returns, before the looper has run.
        assertEquals(AdState.Loading, ad.currentState)
        settle { wrapper() != null }
        ad.onAdLoaded(info)

        assertEquals(AdState.Ready, ad.currentState)
        assertEquals(listOf("loaded $info"), events.got)
        val wrapper = wrapper()!!
        assertTrue(wrapper.isAttachedToWindow)
        // A loaded banner's wrapper stays GONE until it is shown, and it starts at the top,
        // centred horizontally.
        assertEquals(View.GONE, wrapper.visibility)
        assertEquals(BannerPosition.TOP_CENTER_HORIZONTAL.gravity, gravity())
        assertSame(ad.bannerView, wrapper.getChildAt(0))

        // Loading again while ready sends a second loaded event straight away, with no looper run
        // in between.
        ad.loadAd(AdLoadParameters(activity), events)
        assertEquals(listOf("loaded $info", "loaded $info"), events.got)

        // A second banner in the same activity leaves the first one's wrapper in place.
        val other = TestBannerAd(null)
        // This ad has no event listener, only its own Recorder as load listener.
        other.loadAd(AdLoadParameters(activity), Recorder())
        // Waits on the view's parent, since wrapper() would already find the first ad's wrapper.
        settle { other.bannerView?.parent != null }
        other.onAdLoaded(info)
        assertTrue(wrapper.isAttachedToWindow)
    }

    @Test
    fun showsThenHidesBanner() {
        load()
        ad.showAd(AdShowParameters())
        settle { ad.currentState == AdState.Displayed }
        assertEquals(View.VISIBLE, wrapper()!!.visibility)
        // shown arrives after the earlier loaded event.
        assertEquals("shown", events.got.last())

        ad.hideBanner()
        // Hiding moves the ad back to Ready and makes the wrapper GONE.
        settle { ad.currentState == AdState.Ready }
        assertEquals(AdState.Ready, ad.currentState)
        assertEquals(View.GONE, wrapper()!!.visibility)
    }

    @Test
    fun destroyRemovesWrapperAndResetsSettings() {
        load()
        ad.setBannerPosition(BannerPosition.BOTTOM_END)
        ad.setBannerSize(320, 50)
        ad.setBannerBackgroundColor(Color.RED)
        ad.setBannerRefreshTimeInSeconds(30)
        ad.destroyAd()
        // destroyAd sets Created at once, while bannerView is cleared only once the looper runs,
        // hence the settle below.
        assertEquals(AdState.Created, ad.currentState)
        settle { ad.bannerView == null }

        assertEquals(null, wrapper())
        // Destroy resets the size to 0x0 and clears the colour and the refresh time.
        assertEquals(Size(0, 0), ad.size)
        assertEquals(null, ad.backgroundColor)
        assertEquals(null, ad.refreshTime)
        load()
        // The position is reset too: after reloading, the banner is back at the top centre even
        // though it was set to BOTTOM_END before.
        assertEquals(BannerPosition.TOP_CENTER_HORIZONTAL.gravity, gravity())
    }

    @Test
    fun bannerSettingsReachAdapter() {
        load()
        ad.setBannerRefreshTimeInSeconds(30)
        // The refresh hook runs before this line with no settle, while size, colour and position
        // need the looper.
        assertEquals(listOf("refresh 30"), ad.hooks)
        ad.setBannerSize(25, 50)
        ad.setBannerBackgroundColor(Color.RED)
        ad.setBannerPosition(BannerPosition.BOTTOM_END)
        // Waits for all three hook calls and for the new gravity.
        settle { ad.hooks.size == 3 && gravity() == BannerPosition.BOTTOM_END.gravity }

        // 25 and 50 dp at density 2.625 are 65.625 and 131.25 px, truncated.
        assertEquals(Size(65, 131), ad.size)
        assertEquals(listOf("refresh 30", "size 65x131", "color ${Color.RED}"), ad.hooks)
        assertEquals(BannerPosition.BOTTOM_END.gravity, gravity())
    }

    @Test
    fun adapterEventsReachListener() {
        // These events arrive without any load; a dismissal alone sets the Dismissed state.
        ad.onAdClicked(info)
        ad.onAdDismissed(info)
        assertEquals(AdState.Dismissed, ad.currentState)
        ad.onAdImpressionRegistered(info, AMediationAd.USD_CURRENCY, 0.25)
        // Currency and revenue reach the listener wrapped in one ImpressionData, here USD and
        // 0.25.
        assertEquals(listOf("clicked", "dismissed", "impression ImpressionData(currency=USD, revenue=0.25)"), events.got)
    }

    @Test
    fun placementForLogAndRequestId() {
        // With no network placement only the placement name is logged; with one, the two are
        // joined by " - ".
        assertEquals("Home", ad.getCompletePlacementForLog(MediationAdInfo()))
        assertEquals("Home - net-1", ad.getCompletePlacementForLog(info))

        val before = System.currentTimeMillis()
        // requestId is the SDK user id and a millisecond time joined by "@", taken while the ad is
        // built.
        val (user, time) = TestBannerAd(null).requestId.split("@")
        assertEquals(MAdsSDK.getUserId(), user)
        assertTrue(time.toLong() in before..System.currentTimeMillis())
    }

    @Test
    fun loadAdRefusedWhenNotInitializedOrShowing() {
        ad.initialized = false
        ad.loadAd(AdLoadParameters(activity), events)
        // With the manager uninitialized the state stays Created, and the listener gets
        // kMediationSDKNotReadyError.
        assertEquals(AdState.Created, ad.currentState)

        ad.initialized = true
        // Set directly so that loadAd sees an ad being shown and refuses with
        // kMediationLoadAdWhileShowing.
        ad.currentState = AdState.Displaying
        ad.loadAd(AdLoadParameters(activity), events)
        assertEquals(
            listOf("loadFailed" + AMediationAd.kMediationSDKNotReadyError, "loadFailed" + AMediationAd.kMediationLoadAdWhileShowing),
            events.got
        )
    }

    @Test
    fun loadFailsWithoutActivityOrBannerView() {
        // The application context is not an Activity, so the load fails with kContextNotAvailable.
        ad.loadAd(AdLoadParameters(activity.applicationContext), events)
        settle { ad.currentState == AdState.Failed }

        // With no view made, the load fails with kAdNotReadyError.
        ad.makesView = false
        ad.loadAd(AdLoadParameters(activity), events)
        settle { events.got.size == 2 }
        assertEquals(
            listOf("loadFailed" + AMediationAd.kContextNotAvailable, "loadFailed" + AMediationAd.kAdNotReadyError),
            events.got
        )
        assertEquals(AdState.Failed, ad.currentState)
    }

    @Test
    fun showAdWhenNotReadyFails() {
        // Showing before any load fails at once and sets Failed.
        ad.showAd(AdShowParameters())
        assertEquals(listOf("showFailed" + AMediationAd.kAdNotReadyError), events.got)
        assertEquals(AdState.Failed, ad.currentState)
    }

    @Test
    fun loadTimesOutAndIgnoresLateAnswer() {
        // The timer of a load destroyed midway must not cut the next load short.
        ad.loadAd(AdLoadParameters(activity), events)
        settle { wrapper() != null }
        ad.destroyAd()
        settle { ad.bannerView == null }
        // A timer left over from the first load would fire about 2 s before the new one, at
        // roughly 28 s into the second load, which the check below catches.
        Thread.sleep(2000)
        val start = System.currentTimeMillis()
        ad.loadAd(AdLoadParameters(activity), events)
        // A 35 s limit leaves 5 s of slack over the 30 s the load must last.
        settle(35000) { ad.currentState == AdState.Failed }
        assertTrue(System.currentTimeMillis() - start >= 30000)
        assertEquals(listOf("loadFailed" + AMediationAd.kTimeoutError), events.got)

        // After the timeout, a late answer changes neither the state nor the events.
        ad.onAdLoaded(info)
        assertEquals(AdState.Failed, ad.currentState)
        assertEquals(1, events.got.size)
    }
}
