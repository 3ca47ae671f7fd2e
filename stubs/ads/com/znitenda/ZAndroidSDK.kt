// Stand-in for the ad SDK's set-up calls (an ad service is not rebuilt here): does nothing.
package com.znitenda

import android.app.Activity

object ZAndroidSDK {
    fun init(activity: Activity) {}
    fun onPermissionGranted(activity: Activity) {}
}
