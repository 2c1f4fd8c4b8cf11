/*
 * Reports the result of a biometric prompt to the page in the activity's WebView by calling
 * window.onBiometricResult, but only if the page defines it.
 */
package com.fenrera.app

import androidx.biometric.BiometricPrompt

internal class BiometricPromptCallback(
    private val storedPin: String,
    private val activity: MainActivity
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Single quotes are stripped so the value cannot end the quoted JavaScript string early.
        val js = "window.onBiometricResult && window.onBiometricResult(true, null, '" + storedPin.replace("'", "") + "')"
        activity.webView.post {
            activity.webView.evaluateJavascript(js, null)
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        val js = "window.onBiometricResult && window.onBiometricResult(false, '" + errString.toString().replace("'", "") + "', null)"
        activity.webView.post {
            activity.webView.evaluateJavascript(js, null)
        }
    }

    override fun onAuthenticationFailed() {}
}
