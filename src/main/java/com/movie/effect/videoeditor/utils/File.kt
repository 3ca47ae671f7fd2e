/*
 * Builds share and view intents for media files and keeps the device media store in step with file
 * deletions and renames. Both intents grant the receiving app read access to the URI. remove
 * deletes the file and its MediaStore video row matched by path, and rename starts a media scan of
 * the new path.
 */
package com.movie.effect.videoeditor.utils

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

fun Uri.share(mime: String, type: String): Intent {
    val intent = Intent(Intent.ACTION_SEND)
    intent.putExtra(Intent.EXTRA_STREAM, this)
    intent.type = mime
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(intent, "Share $type File")
}

/**
 * Opens this video in a player app, through the app's provider (see the manifest), with read
 * access granted.
 */
fun File.viewVideo(context: Context): Intent {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", this)
    return Intent(Intent.ACTION_VIEW, uri)
        .setDataAndType(uri, "video/mp4")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

fun File.remove(contentResolver: ContentResolver): Boolean {
    val deleted = delete()
    // delete file in content provider
    contentResolver.delete(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        MediaStore.Video.Media.DATA + "=?",
        arrayOf(path)
    )
    // Reports only whether the file itself was deleted; the row count from the media store delete
    // is discarded.
    return deleted
}

fun File.rename(context: Context, name: String): String {
    // The renameTo result is not checked, so the new path is scanned and returned whether or not
    // the move succeeded.
    renameTo(File(parent, name))
    context.updateContentProvider(File(parent, name).absolutePath)
    // return path of renamed file
    return File(parent, name).absolutePath
}

fun Context.updateContentProvider(vararg path: String) =
    MediaScannerConnection.scanFile(this, path, null) { _, _ ->

    }
