/*
 * Starts the system package installer for an APK file, extracts zip archives into a directory, and
 * deletes single files or whole directory trees. installApk builds a view intent for the file and
 * starts it from MainActivity.activity. When asked, it then removes the Android folder,
 * manifest.json and icon.png under MainActivity.installDir. That cleanup runs as soon as
 * startActivity returns, without waiting for the installer. Both MainActivity.activity and
 * MainActivity.installDir must be set before installApk is called.
 */
package apkinstaller.install.apk.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import apkinstaller.install.apk.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

object FileHelper {
    fun installApk(apk: String, delete: Boolean = false){
        val apkFile = File(apk)

        val install = Intent(Intent.ACTION_VIEW)
        // From Android N on, the file is passed as a content URI built from the FileProvider
        // authority; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentUri = FileProvider.getUriForFile(MainActivity.activity,
                    "apkinstaller.install.apk.provider", apkFile)
            install.setDataAndType(contentUri, "application/vnd.android.package-archive")
            // Without this grant the installer app could not open the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        }
        MainActivity.activity.startActivity(install)
        if (delete) {
            deleteDirectory("${MainActivity.installDir}/Android")
            deleteFile("${MainActivity.installDir}/manifest.json")
            deleteFile("${MainActivity.installDir}/icon.png")
        }
    }

    fun deleteDirectory(path: String): Boolean{
        val folder = File(path)
        if (folder.exists()) {
            // A null listing returns true at once, and the folder's own delete below is then
            // skipped.
            val files = folder.listFiles() ?: return true
            for (i in files.indices) {
                if (files[i].isDirectory)
                    // Subdirectories are emptied first, because File.delete only removes empty
                    // directories; the results of the child deletes are ignored.
                    deleteDirectory(files[i].absolutePath)
                else
                    files[i].delete()
            }
        }
        // The result is false if the path is missing or if any child survived.
        return folder.delete()
    }

    fun unzip(zipFile: String, targetPath: String): Boolean {
        // An empty archive path fails before the target directory is touched.
        if (zipFile.isEmpty()) {
            return false
        }
        try {
            val dest = File(targetPath)
            // mkdir creates only the last path level, and its result is ignored.
            dest.mkdir()
            System.out.println("$targetPath created")
            val zip = ZipFile(zipFile)
            // use closes the archive even when an exception is thrown; the catch below then
            // returns false, and entries written so far stay on disk.
            zip.use { zip.entries().iterator().forEach {
                val entryPath = it.name
                val destFile = File(targetPath, entryPath)
                // skip entries that would land outside the target directory
                if (!destFile.canonicalPath.startsWith(dest.canonicalPath + File.separator)) return@forEach
                // Directory entries get only their parents created here, so an empty directory in
                // the archive is not created.
                destFile.parentFile.mkdirs()

                if (!it.isDirectory) {
                    BufferedInputStream(zip.getInputStream(it)).use { bufIn ->
                        BufferedOutputStream(FileOutputStream(destFile), 1024).use { bufOut ->
                            bufIn.copyTo(bufOut)
                            bufOut.flush()
                        }
                    }
                }
            } }
            return true
        } catch (e: Exception) {
            System.out.println("IOError :$e")
            return false
        }

    }

    /**
     * False when the file is missing or is a non-empty directory.
     */
    fun deleteFile(path: String): Boolean {
        return File(path).delete()
    }
}
