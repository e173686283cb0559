package com.velsavio.madsandroidsdk.base

/**
 * The network that served an ad, and its own placement when it has one.
 */
data class MediationAdInfo(
    val networkName: String = AMediationAd.UNKNOWN_NETWORK,
    val networkPlacement: String? = null
)
