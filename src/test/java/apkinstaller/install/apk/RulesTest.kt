/*
 * Checks, under Robolectric, rules the app relies on. These are how ApkFile.detectType reads an
 * extension, how FileHelper.unzip treats entries whose names climb out with "..", and how
 * UriHelper.getPath turns file, content and external-storage document Uris into paths. The content
 * case is answered by a small provider with an in-memory SQLite table, registered under a test
 * authority.
 */
package apkinstaller.install.apk

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.DocumentsContract
import apkinstaller.install.apk.mapping.ApkFile
import apkinstaller.install.apk.mapping.ApkFile.ApkFileCompanion.ApkFileType
import apkinstaller.install.apk.storage.FileHelper
import apkinstaller.install.apk.storage.UriHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class RulesTest : AppTestBase() {
    @Test
    fun detectTypeGoesByTheLastExtensionInAnyCase() {
        // Only the text after the last dot counts and case is ignored, so a trailing ".txt" or a
        // name with no dot gives UNKNOWN.
        assertEquals(ApkFileType.APK, ApkFile.detectType("app.APK"))
        assertEquals(ApkFileType.XAPK, ApkFile.detectType("game.v2.Xapk"))
        assertEquals(ApkFileType.UNKNOWN, ApkFile.detectType("app.apk.txt"))
        assertEquals(ApkFileType.UNKNOWN, ApkFile.detectType("xapk"))
    }

    @Test
    fun unzipSkipsEntriesThatWouldLandOutsideItsTarget() {
        val zip = File(storage, "evil.zip")
        // The zip holds one entry that climbs out through "../" and one ordinary nested entry,
        // each containing its own name as its text.
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("../outside.txt", "inside/ok.txt")) {
                out.putNextEntry(ZipEntry(name))
                out.write(name.toByteArray())
            }
        }

        // unzip still reports success after dropping the bad entry.
        assertTrue(FileHelper.unzip(zip.path, File(storage, "target").path))

        assertEquals("inside/ok.txt", File(storage, "target/inside/ok.txt").readText())
        // "../outside.txt" would have landed directly in storage, one level above target.
        assertFalse(File(storage, "outside.txt").exists())
    }

    /** Answers from an SQLite table, as the media and downloads providers do. */
    class DataProvider : ContentProvider() {
        /**
         * create(null) gives an in-memory database. The single row gets _id 1 and holds the path
         * in the _data column.
         */
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT)")
            insert("files", null, ContentValues().apply { put("_data", "/sdcard/Download/game.xapk") })
        }
        override fun onCreate() = true
        /**
         * Projection, selection and arguments go straight to the table, so whatever column and
         * where clause getPath asks for are answered from this row.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            db.query("files", projection, selection, args, null, null, sort)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun uriHelperResolvesFileContentAndExternalStorageDocumentUris() {
        assertEquals("/sdcard/a.apk", UriHelper.getPath(app, Uri.parse("file:///sdcard/a.apk")))

        Robolectric.setupContentProvider(DataProvider::class.java, "files.example")
        // Row _id 1 backs the Uri ending in /1, so its _data path comes back.
        assertEquals("/sdcard/Download/game.xapk", UriHelper.getPath(app, Uri.parse("content://files.example/1")))
        // An authority with no provider gives an empty string rather than throwing.
        assertEquals("", UriHelper.getPath(app, Uri.parse("content://nobody.example/1")))

        val authority = "com.android.externalstorage.documents"
        // Registering a provider for PROVIDER_INTERFACE under this authority is what lets
        // DocumentsContract treat the Uri as a document Uri.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(DocumentsContract.PROVIDER_INTERFACE),
            ResolveInfo().apply { providerInfo = ProviderInfo().apply { this.authority = authority } })
        val document = DocumentsContract.buildDocumentUri(authority, "primary:Download/game.xapk")
        // The "primary:" document id maps onto the emulated external storage folder, which here is
        // storage.
        assertEquals("$storage/Download/game.xapk", UriHelper.getPath(app, document))
    }
}
