/*
 * Turns a content or file Uri into a filesystem path string. On KitKat and newer, getPath first
 * maps document URIs by their provider authority. External storage ids become a path directly.
 * Download ids become a public_downloads content URI. Media ids select a MediaStore table and
 * filter it on _id. After that, content URIs are queried for the DATA column and file URIs return
 * their own path. Any other case returns an empty string.
 */
package apkinstaller.install.apk.storage;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

object UriHelper {
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    fun getPath(context: Context, uri: Uri): String {
        var mUri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context.applicationContext, mUri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(mUri)) {
                // For an id like "primary:Download/a.apk", split[1] is "Download/a.apk"; the
                // volume part before the colon is not used.
                val split = DocumentsContract.getDocumentId(mUri).split(":")
                return "${Environment.getExternalStorageDirectory()}/${split[1]}"
            } else if (isDownloadsDocument(mUri)) {
                val id = DocumentsContract.getDocumentId(mUri)
                // A non-numeric id makes toLong throw here, outside the try below.
                mUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLong())
            } else if (isMediaDocument(mUri)) {
                val split = DocumentsContract.getDocumentId(mUri).split(":")
                // For an unknown type, mUri stays the document URI but the _id selection is still
                // set.
                when (split[0]) {
                    "image" ->  mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> mUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // Only media uris get a selection and its single argument; other uris are queried
                // without one.
                selection = "_id=?"
                // the row id comes from the original document id
                selectionArgs = arrayOf(DocumentsContract.getDocumentId(uri).split(":")[1])
            }
        }
        if ("content".equals(mUri.scheme, ignoreCase = true)) {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            try {
                val cursor = context.contentResolver.query(mUri, proj, selection, selectionArgs, null)
                // If query returns null, the !! throws; the catch turns that into an empty string.
                cursor!!.use {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    // An empty result falls through to return an empty string.
                    if (cursor.moveToFirst()) {
                        return cursor.getString(columnIndex)
                    }
                }
            } catch (e: Exception) {
                return ""
            }

        } else if ("file".equals(mUri.scheme, ignoreCase = true)) {
            return mUri.path
        }
        // Reached for other schemes and for content queries with no rows.
        return ""
    }
}
