/*
 * One logger shared across the SDK, writing under the tag MAdsSDK.
 */
package com.velsavio.madsandroidsdk.utils

import com.velsavio.oneringandroid.logger.Logger

object LoggerProvider {
    val logger: Logger = Logger("MAdsSDK")
}
