/*
 * Callbacks for an ad after it has loaded: shown or failed to show, dismissed, clicked, and
 * impression revenue. Error strings may be null.
 */
package com.velsavio.madsandroidsdk.base

import com.velsavio.madsandroidsdk.mediation.ImpressionData

interface IMediationAdEventListener {
    fun onAdShown(adInfo: MediationAdInfo)
    fun onAdShowFailed(adInfo: MediationAdInfo, error: String?)
    fun onAdDismissed(adInfo: MediationAdInfo)
    fun onAdClicked(adInfo: MediationAdInfo)
    fun onAdImpressionRegistered(adInfo: MediationAdInfo, impressionData: ImpressionData)
}
