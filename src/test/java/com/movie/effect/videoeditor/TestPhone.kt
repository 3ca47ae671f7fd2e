package com.movie.effect.videoeditor

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.movie.effect.videoeditor.utils.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import phone.Phone
import java.io.File
import java.nio.file.Files

/** The stand-in phone with storage granted and the app's folders made, as after the first start. */
fun startPhone() {
    startPhoneUngranted()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    Utils.creatFolder()
}

// Constants fixes the app folder once per class loader, so every test uses this external storage.
private val storage = Files.createTempDirectory("external-storage").toFile()

/** Phone and codecs, with an emptied external storage and nothing granted yet. */
fun startPhoneUngranted() {
    storage.deleteRecursively()
    storage.mkdirs()
    ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
    Phone.start()
}

fun clip(name: String, folder: File = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES),
         lengthMs: Int = 3000, width: Int = 64, height: Int = 36, rotation: Int = 0): String {
    val file = File(folder, name)
    Phone.addClip(file, lengthMs, width, height, rotation)
    return file.absolutePath
}

/** Runs the main looper, letting background tasks post back, until done holds. */
fun idleUntil(done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("condition not reached")
}

/** The player intent opens file through the app's provider, with read access granted. */
fun assertPlays(file: File, play: Intent) {
    assertEquals(Intent.ACTION_VIEW to "video/mp4", play.action to play.type)
    assertTrue(play.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    assertArrayEquals(file.readBytes(), resolver.openInputStream(play.data!!)!!.use { it.readBytes() })
}
