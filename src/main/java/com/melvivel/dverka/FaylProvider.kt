/*
 * Serves files read-only through content URIs from the folder that Installer.papkaPolucheno
 * returns. uri() builds a link from a file's name under the authority packageName + ".fayly".
 * openFile and query resolve that name back through fayl, which rejects anything that is not a
 * regular file lying directly in that folder. getType labels .apk names as Android package
 * archives, and insert, delete and update change nothing.
 */
package com.melvivel.dverka

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * Отдаёт установщику скачанный APK.
 *
 * Наружу выставлена ровно одна папка — Installer.papkaPolucheno — и только для
 * чтения.
 */
class FaylProvider : ContentProvider() {

    private fun fayl(uri: Uri): File {
        val papka = Installer.papkaPolucheno(context!!)
        val f = File(papka, uri.lastPathSegment ?: "")
        // Нельзя отпустить наружу то, что оказалось не здесь: если в ссылке
        // встретится `../`, имя всё равно не выберется за пределы папки.
        if (f.parentFile?.canonicalPath != papka.canonicalPath || !f.isFile) {
            throw IllegalArgumentException("нет такого файла")
        }
        return f
    }

    /**
     * mode is ignored, and the descriptor is always opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fayl(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        if (uri.lastPathSegment?.endsWith(".apk", true) == true)
            "application/vnd.android.package-archive"
        else "application/octet-stream"

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val f = fayl(uri)
        val kolonki = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(kolonki, 1)
        // Builds one row with values in the order of kolonki, so unknown columns get null.
        cursor.addRow(kolonki.map { k ->
            when (k) {
                OpenableColumns.DISPLAY_NAME -> f.name
                OpenableColumns.SIZE -> f.length()
                else -> null
            }
        })
        return cursor
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        fun avtoritet(context: Context) = "${context.packageName}.fayly"

        fun uri(context: Context, f: File): Uri =
            Uri.Builder().scheme("content").authority(avtoritet(context))
                .appendPath(f.name).build()
    }
}
