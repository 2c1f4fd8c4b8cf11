package com.fenrera.app

// Interface untuk callback token saat dapet token baru dari Firebase
interface TokenCallback {
    /**
     * Called from MyFirebaseMessagingService.onNewToken with each new Firebase token.
     */
    fun onTokenReceived(token: String)
}
