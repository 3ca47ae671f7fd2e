package com.movie.effect.videoeditor.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows fragment in the container on the back stack, so Back (or popBackStack) takes it away again.
 */
fun addFragment(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction()
        .replace(containerId, fragment)
        .addToBackStack(null)
        .commit()
}

fun addFragmentNoBackStack(activity: FragmentActivity, containerId: Int, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction()
        .replace(containerId, fragment)
        .commit()
}

fun removeFragment(activity: FragmentActivity, fragment: Fragment) {
    activity.supportFragmentManager.beginTransaction()
        .remove(fragment)
        .commit()
}
