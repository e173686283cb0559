/*
 * Receives the outcome of a load: loaded, or failed with an optional error.
 */
package com.velsavio.madsandroidsdk.base

interface IMediationAdLoadListener {
    fun onAdLoaded(adInfo: MediationAdInfo)
    fun onAdLoadFailed(adInfo: MediationAdInfo, error: String?)
}
