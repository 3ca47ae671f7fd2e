// Stand-in phone's MediaStore (see Phone.kt), for the "media" authority: lists the video files in the
// external storage as a media scanner would, skipping hidden folders, with their length read through
// MediaMetadataRetriever; sorts by "column [ASC|DESC]"; deleting a row by its _data deletes the file.
package phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Video.Media
import java.io.File

class MediaStoreProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The uri, selection and selectionArgs are ignored here, so every listed mp4 is returned,
     * unlike MediaStore, which filters rows by the selection.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val root = Environment.getExternalStorageDirectory()
        val files = root.walk().onEnter { it == root || !it.name.startsWith(".") }
            .filter { it.isFile && it.extension == "mp4" }.toList()
        var rows = files.mapIndexed { index, file -> row(file, index + 1L) }
        if (sortOrder != null) {
            val (column, order) = (sortOrder.trim() + " ASC").split(" ")
            rows = rows.sortedBy { it[column] as Comparable<Any> }
            if (order.equals("DESC", true)) rows = rows.reversed()
        }
        val columns = projection ?: rows.firstOrNull()?.keys?.toTypedArray() ?: arrayOf(Media._ID)
        val cursor = MatrixCursor(columns)
        rows.forEach { row -> cursor.addRow(columns.map { row[it] }) }
        return cursor
    }

    private fun row(file: File, id: Long): Map<String, Any> {
        val retriever = MediaMetadataRetriever()
        val duration = try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        } catch (e: Exception) {
            null
        } finally {
            retriever.release()
        }
        return mapOf(Media._ID to id, Media.DATA to file.absolutePath, Media.DISPLAY_NAME to file.name,
            Media.DURATION to (duration ?: 0L), Media.DATE_MODIFIED to file.lastModified() / 1000)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (selection == "${Media.DATA}=?") selectionArgs.orEmpty().count { File(it).delete() } else 0

    override fun getType(uri: Uri): String? = null

    /**
     * Here an insert adds nothing and gives null, unlike MediaStore, which adds a row and returns
     * its uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
