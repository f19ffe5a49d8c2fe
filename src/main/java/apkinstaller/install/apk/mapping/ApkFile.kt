/*
 * Reads the metadata of one app archive on storage as soon as the object is built. The file
 * extension picks the reader. An APK goes through the platform's package manager, and an XAPK
 * through the manifest.json zipped inside it. The readers fill the fields that only this class can
 * set, and the derived properties format those fields again on every read. Any exception from a
 * reader is printed and turns type into UNKNOWN, keeping whatever fields were already set before
 * the failure.
 */
package apkinstaller.install.apk.mapping

import android.graphics.drawable.Drawable
import android.text.format.Formatter
import apkinstaller.install.apk.App
import org.json.JSONObject
import java.io.File
import java.util.zip.ZipFile

/**
 * One .apk or .xapk file found on storage. Its package name, label, min SDK and icon are read once,
 * here; a file that can't be read as its name says becomes UNKNOWN instead of throwing.
 */
class ApkFile(val file: File)
{
    companion object ApkFileCompanion {
        enum class ApkFileType { APK, XAPK, UNKNOWN }

        fun detectType(name: String): ApkFileType {
            // The empty default means a name with no dot yields an empty extension and so UNKNOWN.
            // For "game.v2.Xapk" only "xapk" is compared, after lowercasing.
            return when (name.substringAfterLast('.', "").toLowerCase()) {
                "apk" -> ApkFileType.APK
                "xapk" -> ApkFileType.XAPK
                else -> ApkFileType.UNKNOWN
            }
        }
    }

    /**
     * This is a var because init downgrades it to UNKNOWN when reading fails.
     */
    var type = detectType(file.name)
        private set
    var packageName = ""
        private set
    var label = ""
        private set
    var minSdk = 0
        private set
    var icon: Drawable? = null
        private set

    val title: String
        get() = label
    val name: String
        get() = file.name
    /**
     * The size is worked out from file.length() on each read, so it follows the file as it is now.
     */
    val size: String
        get() = Formatter.formatFileSize(App.instance, file.length())
    val info: String
        get() = "Package: $packageName\nMin SDK: $minSdk\nPath: ${file.path}\nSize: $size"

    init {
        try {
            when (type) {
                ApkFileType.APK -> readApk()
                ApkFileType.XAPK -> readXapk()
                ApkFileType.UNKNOWN -> {}
            }
        } catch (e: Exception) {
            e.printStackTrace()
            type = ApkFileType.UNKNOWN
        }
    }

    private fun readApk() {
        val pm = App.instance.packageManager
        // These !! make an archive the package manager cannot parse throw here, and init turns
        // that into UNKNOWN.
        val archive = pm.getPackageArchiveInfo(file.path, 0)!!
        val appInfo = archive.applicationInfo!!
        // Label and icon resources are looked up in the archive itself.
        appInfo.sourceDir = file.path
        appInfo.publicSourceDir = file.path
        packageName = archive.packageName
        label = appInfo.loadLabel(pm).toString()
        icon = appInfo.loadIcon(pm)
        minSdk = appInfo.minSdkVersion
    }

    private fun readXapk() {
        // use closes the zip even when a missing entry or a missing JSON key throws.
        ZipFile(file).use { zip ->
            val manifest = JSONObject(zip.getInputStream(zip.getEntry("manifest.json")).reader().readText())
            packageName = manifest.getString("package_name")
            label = manifest.getString("name")
            minSdk = manifest.getInt("min_sdk_version")
            // The icon is optional: without an icon.png entry it stays null and reading still
            // succeeds.
            icon = zip.getEntry("icon.png")?.let { Drawable.createFromStream(zip.getInputStream(it), it.name) }
        }
    }
}
