package com.velsavio.madsandroidsdk.parameters

import android.content.Context

/**
 * Parameters handed to an adapter's load. Banners need an Activity as the context.
 */
open class AdLoadParameters(val context: Context)
