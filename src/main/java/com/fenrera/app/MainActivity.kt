/*
 * Hosts a web app in a WebView and exposes an "Android" JavaScript bridge that the page uses to
 * ask for biometric login, a Bluetooth scan or a native option list. Native results go back to the
 * page as evaluateJavascript calls to window callbacks. The calls made here first check that the
 * page has defined the callback. The activity registers itself with the application as the token
 * callback in onCreate. The Bluetooth receiver is shared state: the bridge creates it, the
 * activity holds it, and onDestroy unregisters it.
 */
package com.fenrera.app

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity(), TokenCallback {
    lateinit var webView: WebView

    // Didaftarkan sekali oleh startBluetoothScan
    private var scanReceiver: BluetoothScanReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Without multiple-window support the WebView never calls onCreateWindow, so the popup
        // handler below would not run.
        webView.settings.setSupportMultipleWindows(true)
        // Link tetap dibuka di dalam app
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            // Popup dari halaman dibuka di Dialog dengan WebView baru
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                val dialog = Dialog(this@MainActivity)
                val popup = WebView(this@MainActivity)
                popup.settings.javaScriptEnabled = true
                popup.webViewClient = PopupWebViewClient()
                // window.close() dari popup menutup Dialog-nya
                popup.webChromeClient = object : WebChromeClient() {
                    override fun onCloseWindow(window: WebView) {
                        dialog.dismiss()
                    }
                }
                dialog.setContentView(popup)
                dialog.show()
                (resultMsg.obj as WebView.WebViewTransport).webView = popup
                resultMsg.sendToTarget()
                return true
            }
        }
        // Bridge methods appear on the page as window.Android.*. They run on a WebView thread
        // rather than the main thread, so each one does its work inside runOnUiThread.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")
        setContentView(webView)

        (application as FenreRaApplication).tokenCallback = this
        // The token callback is set before the page loads, so a token that arrives later goes into
        // this activity's WebView.
        webView.loadUrl(getString(R.string.app_url))
    }

    override fun onTokenReceived(token: String) {
        // post moves the script call onto the view's thread, because messaging-service callbacks
        // can arrive off the main thread. The token is placed inside single quotes as it is.
        webView.post {
            webView.evaluateJavascript("window.onFCMToken && window.onFCMToken('$token')", null)
        }
    }

    override fun onDestroy() {
        // The field is null if no scan ever ran, and then nothing is unregistered.
        scanReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    // Bridge "Android" yang dipanggil dari halaman web
    class WebAppInterface(val activity: MainActivity) {
        private val prefs = activity.getSharedPreferences("fenrera", Context.MODE_PRIVATE)

        @JavascriptInterface
        fun saveBiometricPin(pin: String) {
            prefs.edit().putString("biometric_pin", pin).apply()
        }

        @JavascriptInterface
        fun authenticateBiometric() = activity.runOnUiThread {
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Login FenreRa")
                .setNegativeButtonText("Batal")
                .build()
            // If no PIN has been saved, the callback gets an empty string.
            val callback = BiometricPromptCallback(prefs.getString("biometric_pin", "") ?: "", activity)
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
        }

        @JavascriptInterface
        fun startBluetoothScan() = activity.runOnUiThread {
            // Android 12 ke atas butuh izin runtime untuk scan
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Only permissions not yet granted are requested, with request code 1. The method
                // then returns without scanning, so the page must call it again after the user
                // grants them.
                val missing = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).filter {
                    ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
                }
                if (missing.isNotEmpty()) {
                    ActivityCompat.requestPermissions(activity, missing.toTypedArray(), 1)
                    return@runOnUiThread
                }
            }
            // The receiver is created and registered on the first call only, and later scans reuse
            // it.
            if (activity.scanReceiver == null) {
                val receiver = BluetoothScanReceiver(this, activity)
                val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                activity.registerReceiver(receiver, filter)
                activity.scanReceiver = receiver
            }
            // On a device with no Bluetooth adapter this is null and the scan is skipped.
            BluetoothAdapter.getDefaultAdapter()?.startDiscovery()
        }

        @JavascriptInterface
        fun showOptions(title: String, optionsJson: String) = activity.runOnUiThread {
            val options = JSONArray(optionsJson)
            val dialog = Dialog(activity)
            dialog.setTitle(title)
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            val builder = StringBuilder()
            // Each entry becomes a TextView whose listener holds its own index, while all
            // listeners share one builder and one views array. For ["A","B","C"], tapping the
            // second row gives index 1 and text B.
            val views = Array<View>(options.length()) { i -> TextView(activity).apply { text = options.getString(i) } }
            for (i in views.indices) {
                views[i].setPadding(48, 32, 48, 32)
                views[i].setOnClickListener(OptionClickListener(options.getString(i), builder, views, i, activity, views.size, title, dialog, layout))
                layout.addView(views[i])
            }
            dialog.setContentView(layout)
            dialog.show()
        }
    }

    companion object {
        // Opsi yang dipilih disimpan, ditandai, lalu dikirim ke halaman
        fun onOptionClick(
            text: String, builder: StringBuilder, views: Array<View>, index: Int, activity: MainActivity,
            count: Int, label: String, dialog: Dialog, layout: LinearLayout, view: View
        ) {
            // Clearing first leaves only the latest choice in the shared builder.
            builder.setLength(0)
            builder.append(text)
            // Only the tapped view stays selected, which also clears a mark left by an earlier
            // tap.
            for (i in 0 until count) {
                views[i].isSelected = i == index
            }
            dialog.dismiss()
            // JSONObject.quote turns the text into an escaped, double-quoted string literal, so
            // the page receives onOptionSelected(1, "B").
            activity.webView.evaluateJavascript("window.onOptionSelected && window.onOptionSelected($index, ${JSONObject.quote(text)})", null)
        }
    }
}
