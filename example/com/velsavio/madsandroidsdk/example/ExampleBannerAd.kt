/*
 * Adapter whose load builds a gray View on the main thread and reports it loaded at once, backed
 * by a manager that is always initialized. Size and background colour set through the base class
 * reach the view through the setMediation hooks. Readiness follows the view, which destroy clears.
 */
package com.velsavio.madsandroidsdk.example

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.velsavio.madsandroidsdk.base.AMediationAdBanner
import com.velsavio.madsandroidsdk.base.AMediationManager
import com.velsavio.madsandroidsdk.base.IMediationAdEventListener
import com.velsavio.madsandroidsdk.base.MediationAdInfo
import com.velsavio.madsandroidsdk.parameters.AdLoadParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Example adapter whose "network" serves a plain coloured View.
 */
class ExampleBannerAd(placementName: String, adEventListener: IMediationAdEventListener?) :
    AMediationAdBanner(placementName, adEventListener) {

    /**
     * Fixed at true, so loads are never refused for an uninitialized manager.
     */
    override val mediationManager: AMediationManager = object : AMediationManager() {
        override val isInitialized: Boolean = true
    }

    override var bannerView: View? = null

    /**
     * Ready exactly while a view exists; destroy sets it back to null.
     */
    override val isAdReady: Boolean
        get() = bannerView != null

    override suspend fun load(loadParameters: AdLoadParameters) {
        // A View has to be created on the main thread; withContext switches there and hands the
        // view back.
        bannerView = withContext(Dispatchers.Main) {
            View(loadParameters.context).apply { setBackgroundColor(Color.GRAY) }
        }
        // The network placement is "example-" followed by the placement name, for example
        // "example-Home".
        onAdLoaded(MediationAdInfo("ExampleNetwork", "example-$placementName"))
    }

    override suspend fun destroy() {
        super.destroy()
        bannerView = null
    }

    override fun setMediationBannerSize() {
        // The size is already in pixels. Each call replaces the view's layout params.
        bannerView?.layoutParams = FrameLayout.LayoutParams(size.width, size.height)
    }

    override fun setMediationBannerBackgroundColor() {
        // With no colour set the view stays gray.
        backgroundColor?.let { bannerView?.setBackgroundColor(it) }
    }

    override fun setMediationBannerRefreshTime() {
        // A null, zero or negative refresh time stops the timer; any positive value starts it.
        if ((refreshTime ?: 0) > 0) startAutoRefresh() else invalidRefreshTimer()
    }

    // The example network serves one view and has no refresh of its own.
    override fun startAutoRefresh() {}

    override fun stopAutoRefresh() {}
}
