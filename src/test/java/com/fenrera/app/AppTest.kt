/*
 * Robolectric tests that drive the launcher screen, MainActivity with its WebView bridge, and the
 * messaging service, and then check what each one produces. The activity, bridge and service are
 * lazy, so each test builds only what it touches. Native work posted to the main thread runs only
 * when the main looper idles, which is why lastJs idles before it reads the WebView's last
 * evaluated script. Most tests call a bridge method, idle, feed in a result or broadcast, and
 * compare the exact JavaScript string that reaches the page.
 */
package com.fenrera.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.widget.ImageView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity by lazy { Robolectric.setupActivity(MainActivity::class.java) }
    private val bridge by lazy { shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface }
    private val service by lazy { Robolectric.setupService(MyFirebaseMessagingService::class.java) }
    private val notifications by lazy { shadowOf(service.getSystemService(NotificationManager::class.java)) }

    /**
     * Returns null when no script has been evaluated in this test.
     */
    private fun lastJs(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.webView).lastEvaluatedJavascript
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun launcherShowsLogoThenStartsMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher activity is found from the package's launch intent, not by naming its
        // class.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val root = splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertEquals(0xFF4F46E5.toInt(), (root.background as ColorDrawable).color)
        assertEquals(R.drawable.logo, shadowOf((root.getChildAt(0) as ImageView).drawable).createdFromResId)
        // Advancing the main looper by 900 ms lets the launcher's delayed step run, after which it
        // has started MainActivity and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenLoadsAppUrlWithBridge() {
        assertEquals("http://localhost:8080/", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.webView.settings.javaScriptEnabled && activity.webView.settings.domStorageEnabled && bridge.activity == activity)
    }

    @Test
    fun popupOpensInDialogAndClosesWithWindow() {
        // This mimics the WebView: a Message carrying an empty transport, which onCreateWindow
        // must fill with the popup.
        val transport = activity.webView.WebViewTransport()
        shadowOf(activity.webView).webChromeClient.onCreateWindow(activity.webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = transport.webView!!
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing && shadowOf(popup).webViewClient is PopupWebViewClient)
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun dataMessageShowsNotificationThatOpensMainActivity() {
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "Halo").addData("message", "Isi").addData("tag", "promo").build())
        // Notifications are keyed by the hash of their tag, so each tag has its own id.
        val notification = notifications.getNotification("promo".hashCode())
        assertEquals("fenrera_channel", notification.channelId)
        assertEquals("Halo Isi", notification.text(Notification.EXTRA_TITLE) + " " + notification.text(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // This message has no message field; sending both content intents checks that neither one
        // throws.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("title", "Dua").addData("tag", "info").build())
        notification.contentIntent.send()
        notifications.getNotification("info".hashCode()).contentIntent.send()
    }

    @Test
    fun messageFallbacksAndEarlyToken() {
        // A data message with only a body field posts no notification.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("body", "Isi").build())
        assertEquals(0, notifications.size())
        for (title in listOf("Satu", "Dua")) {
            // Setting gcm.n.e to 1 makes these notification messages with only a title. Neither
            // has a tag, so both use the general id and the second replaces the first, which
            // leaves one notification with the default text.
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", title) }))
        }
        assertEquals(1, notifications.size())
        val notification = notifications.getNotification("general".hashCode())
        assertEquals("Dua Ada notifikasi baru", notification.text(Notification.EXTRA_TITLE) + " " + notification.text(Notification.EXTRA_TEXT))
        // No activity exists yet, so the callback is still null and the token is dropped.
        service.onNewToken("early")
        assertNull((service.application as FenreRaApplication).tokenCallback)
    }

    @Test
    fun newTokenReachesPage() {
        // Reading the lazy property creates the activity, which registers the token callback
        // before the token arrives.
        activity
        service.onNewToken("tok-1")
        assertEquals("window.onFCMToken && window.onFCMToken('tok-1')", lastJs())
    }

    @Test
    fun biometricResultReachesPageWithoutQuotes() {
        // The PIN contains a quote. The expected scripts show quotes removed from both the PIN and
        // the error message before they are embedded.
        bridge.saveBiometricPin("12'34")
        bridge.authenticateBiometric()
        lastJs()
        // The prompt's callback is read from the BiometricViewModel field by reflection, and a
        // success result is built the same way, because no real sensor is available.
        val model = ViewModelProvider(activity).get(BiometricViewModel::class.java)
        val callback = BiometricViewModel::class.java.getDeclaredField("mClientCallback")
            .apply { isAccessible = true }.get(model) as BiometricPrompt.AuthenticationCallback
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors[0]
            .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        callback.onAuthenticationSucceeded(result as BiometricPrompt.AuthenticationResult)
        assertEquals("window.onBiometricResult && window.onBiometricResult(true, null, '1234')", lastJs())
        callback.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Coba 'lagi'")
        assertEquals("window.onBiometricResult && window.onBiometricResult(false, 'Coba lagi', null)", lastJs())
    }

    @Test
    fun bluetoothScanReportsDevicesThenEnd() {
        // With both permissions granted, the scan starts discovery at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        bridge.startBluetoothScan()
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        for (address in listOf("00:11:22:33:44:55", "66:77:88:99:AA:BB")) {
            val device = ShadowBluetoothDevice.newInstance(address)
            shadowOf(device).setName("HP")
            // Each broadcast device must turn into one onBTDeviceFound call carrying a name and
            // address object.
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            assertEquals("window.onBTDeviceFound && window.onBTDeviceFound({\"name\":\"HP\",\"address\":\"$address\"})", lastJs())
        }
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals("window.onBTScanFinished && window.onBTScanFinished()", lastJs())
    }

    @Test
    fun bluetoothScanAsksMissingPermissionAndIgnoresEventWithoutDevice() {
        // With no permissions granted, the bridge requests both permissions and does not start
        // discovery.
        bridge.startBluetoothScan()
        lastJs()
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        // An ACTION_FOUND intent with no device extra must produce no script at all. Null here
        // means nothing was evaluated in this whole test.
        BluetoothScanReceiver(bridge, activity).onReceive(activity, Intent(BluetoothDevice.ACTION_FOUND))
        assertNull(lastJs())
    }

    @Test
    fun optionClickMarksItClosesDialogAndTellsPage() {
        bridge.showOptions("Pilih", "[\"A\",\"B\",\"C\"]")
        // This idles the looper so the dialog built in runOnUiThread exists before it is looked
        // up.
        lastJs()
        val dialog = ShadowDialog.getLatestDialog()
        // The option layout is the single child of the dialog's content frame, and its rows are in
        // array order.
        val layout = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        layout.getChildAt(1).performClick()
        assertEquals("window.onOptionSelected && window.onOptionSelected(1, \"B\")", lastJs())
        assertTrue(layout.getChildAt(1).isSelected && !layout.getChildAt(0).isSelected && !dialog.isShowing)
    }
}
