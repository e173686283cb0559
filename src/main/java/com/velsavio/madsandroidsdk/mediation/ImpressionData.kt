package com.velsavio.madsandroidsdk.mediation

/**
 * Revenue of one ad impression, handed to the event listener.
 */
data class ImpressionData(val currency: String, val revenue: Double)
