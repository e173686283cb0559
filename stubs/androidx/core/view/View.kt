/*
 * Stand-in for androidx.core:core-ktx, which Maven Central does not serve: only the View
 * extension this SDK uses.
 */
package androidx.core.view

import android.view.View

/**
 * True when the view is VISIBLE; setting true makes it VISIBLE, false makes it GONE.
 */
inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
