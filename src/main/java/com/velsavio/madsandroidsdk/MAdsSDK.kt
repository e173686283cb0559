package com.velsavio.madsandroidsdk

import java.util.UUID

object MAdsSDK {

    /**
     * Random id made once and kept for the process.
     */
    private val userId: String = UUID.randomUUID().toString()

    fun getUserId(): String {
        return userId
    }
}
