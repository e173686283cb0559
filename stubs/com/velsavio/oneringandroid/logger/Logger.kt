/*
 * Stand-in for the logger of an outside library that no reachable registry serves: only the
 * members this SDK calls, writing through android.util.Log.
 */
package com.velsavio.oneringandroid.logger

import android.util.Log

enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG)
}

class Logger(private val tag: String) {

    /**
     * Writes one line: the property name, then its arguments.
     */
    fun logFromProperty(level: LogLevel, property: String, vararg args: String) {
        Log.println(level.priority, tag, (listOf(property) + args).joinToString(" "))
    }
}
