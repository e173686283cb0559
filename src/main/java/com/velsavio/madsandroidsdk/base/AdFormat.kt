/*
 * Ad formats the SDK knows about; Banner is the only one.
 */
package com.velsavio.madsandroidsdk.base

enum class AdFormat {
    Banner
}
