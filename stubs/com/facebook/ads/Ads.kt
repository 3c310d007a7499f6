/*
 * Stand-in for the Facebook Audience Network ad SDK (com.facebook.ads), which no registry here serves.
 * The ad service is not rebuilt: with only the members MainActivity calls,
 * the banner and the interstitial show plain placeholders instead of ads.
 */
package com.facebook.ads

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button

interface Ad

class AdError

interface AdListener {
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad?)
    fun onLoggingImpression(ad: Ad?)
    fun onError(ad: Ad?, error: AdError)
}

interface InterstitialAdListener : AdListener {
    fun onInterstitialDismissed(ad: Ad)
    fun onInterstitialDisplayed(ad: Ad)
}

class AdSize private constructor(val height: Int) {
    companion object {
        val BANNER_HEIGHT_50 = AdSize(50)
    }
}

class AdView(context: Context, val placementId: String, private val size: AdSize) : View(context), Ad {
    /** Loads the banner: a solid bar of the banner's height. */
    fun loadAd() {
        // Only sizes and paints the view, while the real SDK fetches an ad over the network.
        layoutParams = layoutParams.apply { height = (size.height * resources.displayMetrics.density).toInt() }
        setBackgroundColor(Color.LTGRAY)
    }
}

class InterstitialAd(private val context: Context, val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    /** Loads the ad and tells the listener on the main thread, as the SDK does. */
    fun loadAd() {
        // Always reports a load without fetching anything, whereas the real SDK can call onError
        // instead.
        Handler(Looper.getMainLooper()).post { listener?.onAdLoaded(this) }
    }

    /** Shows the ad: a full-screen placeholder that closes when tapped. */
    fun show() {
        val dialog = Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen)
        val close = Button(context)
        close.text = "Close ad"
        close.setTextColor(Color.WHITE)
        close.setBackgroundColor(Color.DKGRAY)
        close.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(close)
        dialog.setOnDismissListener { listener?.onInterstitialDismissed(this) }
        dialog.show()
        listener?.onInterstitialDisplayed(this)
    }
}
