/*
 * Passes Bluetooth discovery broadcasts on to the WebView page. Each device that is found goes to
 * window.onBTDeviceFound as a JSON object with a name and an address. When discovery ends,
 * window.onBTScanFinished is called.
 */
package com.fenrera.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

internal class BluetoothScanReceiver(
    private val webAppInterface: MainActivity.WebAppInterface,
    private val mainActivity: MainActivity
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == BluetoothDevice.ACTION_FOUND) {
            // A broadcast with no device extra is ignored.
            val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
            var name = "Unknown"
            try {
                // If reading the name throws, or the name is null, it stays "Unknown".
                name = device.name ?: "Unknown"
            } catch (e: Exception) {}
            val addr = device.address ?: return
            
            // Push the found device to JS
            val js = "window.onBTDeviceFound && window.onBTDeviceFound(" + 
                     JSONObject().put("name", name).put("address", addr) + ")"
            
            // evaluateJavascript must run on the UI thread, so the call is posted there.
            webAppInterface.activity.runOnUiThread {
                mainActivity.webView.evaluateJavascript(js, null)
            }
        } else if (intent?.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) {
            val js = "window.onBTScanFinished && window.onBTScanFinished()"
            webAppInterface.activity.runOnUiThread {
                mainActivity.webView.evaluateJavascript(js, null)
            }
        }
    }
}
