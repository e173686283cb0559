package com.velsavio.madsandroidsdk.base

/**
 * Mediation manager of an ad network. Adapters hand theirs in; no ad loads until it is initialized.
 */
abstract class AMediationManager {
    abstract val isInitialized: Boolean
}
