/*
 * Places an AdMob banner into a FrameLayout supplied by the caller and starts loading it. The
 * portrait path reuses the one AdView created with the instance. It sizes that view as an anchored
 * adaptive banner from the container or window width, and it can attach a collapsible extra. The
 * landscape path builds a new AdView with a size the caller chooses. Both paths add the view to
 * the container before requesting the ad.
 */
package com.welsabex.dessertrecipes.AdsUtils

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.FrameLayout

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class BannerAdsManager( val context: Context, val adContainerView: FrameLayout){

    private var adView =AdView(context)

    /**
     * Gets the width in dp. On Android 11 and later it takes the container's pixel width, or the
     * window width if the container is still 0 before layout, and divides it by density: 1080 px
     * at density 2.625 gives 411 dp. Older versions use a fixed 320.
     */
    private fun getAdSize(): AdSize {
        val adWidth: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = context.getSystemService(WindowManager::class.java).currentWindowMetrics
            val bounds = windowMetrics.bounds
            var adWidthPixels = adContainerView.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = bounds.width().toFloat()
            }
            val density = context.resources.displayMetrics.density
            adWidth = (adWidthPixels / density).toInt()
        } else {
            adWidth = 320
        }
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
    }


    fun loadPortraitBanner(adUnitId: String, isCollapsible: Boolean=false,direction: String="bottom") {

        adView.adUnitId =adUnitId
        adView.setAdSize(getAdSize())
        adContainerView.addView(adView)

        if (isCollapsible) {
            val extras = Bundle()
            // The AdMob adapter reads this "collapsible" network extra, and the direction defaults
            // to "bottom".
            extras.putString("collapsible", direction)
            val adRequest =
                AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            adView.loadAd(adRequest)
        } else {
            adView.loadAd(AdRequest.Builder().build())
        }
    }


    fun loadLandScapeBanner(adUnitId: String,adSize: AdSize) {

        // Creates a new AdView on every call, separate from the shared adView field that the
        // portrait path uses.
        val adview=AdView(context)
        adview.adUnitId =adUnitId

        adview.setAdSize(adSize)
        adContainerView.addView(adview)

        val adRequest = AdRequest.Builder().build()
        adview.loadAd(adRequest)
    }




}
