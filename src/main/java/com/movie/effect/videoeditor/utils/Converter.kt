/*
 * Turns millisecond times, byte counts, epoch dates, floats and names into short display values.
 */
package com.movie.effect.videoeditor.utils

import java.text.SimpleDateFormat

fun Long.formatTime(): String {
    val max = this / 1000
    val hour = (max / 3600).toInt()
    val minute = ((max % 3600) / 60).toInt()
    val second = (max % 3600 % 60).toInt()
    // Hours fold into the minutes, so 3,725,000 ms gives 3725 s, hour 1, minute 2, second 5,
    // printed as "62:05".
    val time1 = "%02d".format(minute + hour * 60)
    val time2 = "%02d".format(second)
    return "$time1:$time2"
}

fun Long.formatSize(): String {
    return String.format("%.1f MB", this.toFloat() / (1024 * 1000)).replace(",", ".")
}

fun Long.formatDate(): String {
    val pattern = "dd-MM-yyyy"
    val simpleDateFormat = SimpleDateFormat(pattern)
    return simpleDateFormat.format(this)
}

fun Float.format(digits: Int): Float {
    // Commas become dots so toFloat can parse output from locales that write decimal commas.
    return String.format("%.${digits}f", this).replace(",", ".").toFloat()
}

fun String.formatName(): String {
    val newName = this.replace("\n", "")
    if (newName.length < 15) {
        return newName
    }
    // Names of 15 or more characters keep their first 10 and last 5 around an ellipsis.
    return "${newName.substring(0, 10)}...${newName.substring(newName.length - 5)}"
}

/**
 * Milliseconds as mm:ss, for Int and Long times alike.
 */
fun formatTime(time: Number): String = time.toLong().formatTime()
