// Stand-in for the app's ad banner service (an ad network is not rebuilt here): no ad network is
// reachable, so every banner request reports onError and the caller hides the banner's space.
package com.movie.effect.videoeditor

import android.app.Activity
import android.widget.RelativeLayout

object Ads {
    fun initBanner(activity: Activity, container: RelativeLayout, listener: OnAdsListener) {
        listener.onError()
    }

    interface OnAdsListener {
        fun onAdLoaded()
        fun onAdOpened()
        fun onAdClose()
        fun onError()
    }
}
