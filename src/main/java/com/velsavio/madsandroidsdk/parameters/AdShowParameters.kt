package com.velsavio.madsandroidsdk.parameters

/**
 * Parameters handed to an adapter's show. Ad networks may subclass it.
 */
open class AdShowParameters
