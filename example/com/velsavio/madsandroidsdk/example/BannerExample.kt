/*
 * Drives the example banner adapter through load, position, size and colour settings, show, hide
 * and destroy inside a Robolectric activity. After each step it prints the ad state, the listener
 * calls received and the wrapper's layout. The class is both load listener and event listener, so
 * every callback lands in one list. step drains the main looper until that step's condition holds,
 * prints, then clears the list so each printout shows only its own step. The settings step comes
 * after load because the size hook acts on the bannerView that load created.
 */
package com.velsavio.madsandroidsdk.example

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.widget.FrameLayout
import com.velsavio.madsandroidsdk.R
import com.velsavio.madsandroidsdk.base.AMediationAd.AdState
import com.velsavio.madsandroidsdk.base.AMediationAdBanner.BannerPosition
import com.velsavio.madsandroidsdk.base.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.IMediationAdLoadListener
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.mediation.ImpressionData
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import com.velsavio.madsandroidsdk.parameters.AdShowParameters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs ExampleBannerAd in an Activity under Robolectric and prints what each step did.
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample : IMediationAdLoadListener, IMediationAdEventListener {
    /**
     * Each callback appends one line of text here; step prints the list and then empties it.
     */
    private val received = mutableListOf<String>()

    override fun onAdLoaded(adInfo: MediationAdInfo) { received += "onAdLoaded $adInfo" }
    override fun onAdLoadFailed(adInfo: MediationAdInfo, error: String?) { received += "onAdLoadFailed$error" }
    override fun onAdShown(adInfo: MediationAdInfo) { received += "onAdShown" }
    override fun onAdShowFailed(adInfo: MediationAdInfo, error: String?) { received += "onAdShowFailed$error" }
    override fun onAdDismissed(adInfo: MediationAdInfo) { received += "onAdDismissed" }
    override fun onAdClicked(adInfo: MediationAdInfo) { received += "onAdClicked" }
    override fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData) {
        received += "onAdImpressionRegistered $impressionData"
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = ExampleBannerAd("Home", this)

        ad.loadAd(AdLoadParameters(activity), this)
        // Load counts as finished once the state has left Loading and the wrapper FrameLayout can
        // be found in the activity by its id.
        step("loadAd", ad, activity) { ad.currentState != AdState.Loading && wrapper(activity) != null }
        ad.setBannerPosition(BannerPosition.BOTTOM_CENTER_HORIZONTAL)
        ad.setBannerSize(320, 50)
        ad.setBannerBackgroundColor(Color.BLUE)
        // Compares with ad.size rather than 320, since size holds the value converted to pixels
        // that the adapter's size hook puts on the view.
        step("position, size, colour", ad, activity) { ad.bannerView?.layoutParams?.width == ad.size.width }
        ad.showAd(AdShowParameters())
        step("showAd", ad, activity) { ad.currentState == AdState.Displayed }
        ad.hideBanner()
        step("hideBanner", ad, activity) { ad.currentState == AdState.Ready }
        ad.destroyAd()
        step("destroyAd", ad, activity) { ad.bannerView == null && wrapper(activity) == null }
    }

    /**
     * Null when the activity's view tree has no banner wrapper, as after destroyAd.
     */
    private fun wrapper(activity: Activity) = activity.findViewById<FrameLayout>(R.id.mads_banner_wrapper_id)

    /** Lets the main looper run until the step is done, then prints what it left. */
    private fun step(name: String, ad: ExampleBannerAd, activity: Activity, done: () -> Boolean) {
        // At most 500 rounds with a 10 ms sleep, about five seconds. If done never holds, the step
        // still prints, so a stuck step shows up in the output instead of failing the run.
        for (i in 0 until 500) {
            // Runs the tasks posted to the main looper, including the main-thread block of the
            // adapter's load.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) break
            // The sleep gives work running off the main thread time to post its next task before
            // the next idle.
            Thread.sleep(10)
        }
        val wrapper = wrapper(activity)
        // Null when there is no wrapper or its params are not FrameLayout params.
        val gravity = (wrapper?.layoutParams as? FrameLayout.LayoutParams)?.gravity
        val params = ad.bannerView?.layoutParams
        println("== $name: state ${ad.currentState}, listeners got $received")
        // The position is found by matching gravity against every BannerPosition; the result is
        // null when none matches.
        println("   wrapper attached ${wrapper?.isAttachedToWindow ?: false}, visible ${wrapper?.isShown ?: false}, " +
            "position ${BannerPosition.values().find { it.gravity == gravity }}, " +
            "banner view ${params?.width}x${params?.height} px")
        received.clear()
    }
}
