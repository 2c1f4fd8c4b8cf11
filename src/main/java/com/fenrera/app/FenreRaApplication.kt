package com.fenrera.app

import android.app.Application

// Simple application class to hold a token callback
class FenreRaApplication : Application() {
    /**
     * Null until something registers, so tokens that arrive before then are not passed on.
     */
    var tokenCallback: TokenCallback? = null
}
