/*
 * Shows a full-screen splash with the logo centred on a background that matches the status bar
 * colour, then opens MainActivity and closes. The logo fades and scales in over 500 ms. Meanwhile
 * a main-looper handler waits 900 ms before switching screens. onDestroy clears that handler, so a
 * splash closed early never launches MainActivity.
 */
package com.fenrera.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Atur warna status bar biar nyatu dengan splash
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.parseColor("#4F46E5")
        // Clearing the light-status-bar flag makes the system draw light status bar icons.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and 
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()

        // Bikin root layout nya
        val layout = FrameLayout(this)
        layout.setBackgroundColor(Color.parseColor("#4F46E5"))

        // Tambahin logo FenreRa di tengah
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.logo)
        // The size is in pixels, so the logo's physical size changes with screen density.
        val params = FrameLayout.LayoutParams(300, 300)
        params.gravity = Gravity.CENTER
        logo.layoutParams = params
        layout.addView(logo)

        setContentView(layout)

        // Efek animasi sedikit biar keren (Fade In + Zoom In pelan)
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 500
        // Scales from 85% to full size around the logo's centre, with the pivot at 0.5, 0.5
        // relative to the logo itself.
        val zoomIn = ScaleAnimation(
            0.85f, 1f, 0.85f, 1f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        zoomIn.duration = 500
        // Jalankan keduanya bersamaan
        val animSet = AnimationSet(false)
        animSet.addAnimation(fadeIn)
        animSet.addAnimation(zoomIn)
        logo.startAnimation(animSet)

        // Jeda sebentar trus pindah ke MainActivity
        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // finish() takes the splash off the back stack, so Back does not return to it.
            finish()
        }, 900) // 900ms durasinya
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
