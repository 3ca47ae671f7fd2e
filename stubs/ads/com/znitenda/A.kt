// Stand-in for the ad SDK's interstitial call (an ad service is not rebuilt here): shows nothing.
package com.znitenda

import android.app.Activity

object A {
    fun f(activity: Activity) {}
}
