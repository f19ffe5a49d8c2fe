/*
 * Gives the Robolectric tests shared helpers for driving MainActivity. They wait for its scan
 * thread, flush the main looper, lay out the list, read rows by their text views, and find and
 * press the latest dialog. Sample files are built for real. apk() runs aapt on a generated
 * manifest. xapk() zips a JSON manifest, a PNG icon, an inner APK and OBB data, in the layout that
 * ApkFile.readXapk and the install tests read.
 */
package apkinstaller.install.apk

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Hosts MainActivity as the app does. The app keeps its state in companion objects and fixes
 * MainActivity.installDir when the class loads, so every test gets the same, emptied, storage.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        /**
         * Tests create their files in storage. work holds the generated manifest and inner APKs
         * outside the scanned folder, so they never show up as rows.
         */
        val storage: File = Files.createTempDirectory("storage").toFile()
        private val work: File = Files.createTempDirectory("samples").toFile()
    }

    val app = RuntimeEnvironment.getApplication()!!

    @Before
    fun emptyStorage() {
        // Only the children are deleted, so the folder path fixed when the classes loaded stays
        // valid across tests.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        storage.listFiles()!!.forEach { it.deleteRecursively() }
        // menuDisabled lives in a companion object, so an install still marked as running from one
        // test would otherwise block the menu in the next.
        MainActivity.menuDisabled = false
    }

    /**
     * With allow false no permission is granted, so a test can exercise the prompt. scanned()
     * still runs and simply returns when no scan thread is set.
     */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN), allow: Boolean = true): MainActivity {
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { scanned(it) }
    }

    /** Answers the storage permission prompt with "allow", as a user would, and waits for the scan. */
    fun allowStorage(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission
        // Permissions are granted before the callback, so any check made inside
        // onRequestPermissionsResult sees them as held.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        scanned(activity)
    }

    /** Waits for the activity's scan thread, then (unless told not to) runs what it posted to the UI thread. */
    fun scanned(activity: MainActivity, runPosted: Boolean = true) {
        // The field is read by reflection with access forced. A null value skips the join, and
        // join gives up after 10 seconds without failing the test.
        val field = MainActivity::class.java.getDeclaredField("scanThread").apply { isAccessible = true }
        (field.get(activity) as Thread?)?.join(10000)
        // runPosted false lets a test look at the state after the scan thread ends but before its
        // posted UI work runs.
        if (runPosted) idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), flushing the main looper before each check
     * so that posted results count. It fails the test if the check never passes.
     */
    fun waitFor(check: () -> Boolean) {
        repeat(1000) {
            idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun rows(activity: MainActivity) = rows(activity.findViewById<RecyclerView>(ViewIds.recyclerView)!!)

    /** Lays the list out and returns its rows. */
    fun rows(list: RecyclerView): List<View> {
        // A measure spec of 0 means UNSPECIFIED with size 0. The fixed 1080 by 1920 layout makes
        // the RecyclerView attach rows, and only attached rows are returned.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * single throws unless exactly one laid-out row shows that file name.
     */
    fun row(activity: MainActivity, name: String) = rows(activity).single { it.text(R.id.tvName) == name }

    /**
     * The cast throws if no dialog has been shown yet.
     */
    fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun AlertDialog.message() = shadowOf(this).message.toString()

    fun AlertDialog.press(which: Int) {
        // The looper is flushed so that work posted by the click has run before the next
        // assertion.
        getButton(which).performClick()
        idle()
    }

    /** A tiny APK that aapt makes from a manifest. */
    fun apk(file: File, pkg: String = "com.example.sample", label: String = "Sample App"): File {
        val manifest = File(work, "AndroidManifest.xml")
        // The package and label written here are what ApkFile later reads through the package
        // manager. The min SDK is always 21.
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg">
            <uses-sdk android:minSdkVersion="21" /><application android:label="$label" /></manifest>""")
        file.parentFile!!.mkdirs()
        // This needs aapt on the PATH and the framework resources at that path. A nonzero exit
        // fails the test.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-F", file.path,
            "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start()
        if (aapt.waitFor() != 0) fail("aapt failed")
        return file
    }

    /** An XAPK: manifest.json, icon.png, the app's APK (unless withApk is false) and its OBB data. */
    fun xapk(file: File, pkg: String = "com.example.game", minSdk: Int = 21, withApk: Boolean = true): File {
        file.parentFile!!.mkdirs()
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            // The keys are the three that ApkFile.readXapk reads with getString and getInt.
            zip.write("""{"package_name":"$pkg","name":"Example Game","min_sdk_version":$minSdk}""".toByteArray())
            zip.putNextEntry(ZipEntry("icon.png"))
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip)
            if (withApk) {
                // The inner APK is named after the package and built in work, with the same
                // package and label as the manifest.
                zip.putNextEntry(ZipEntry("$pkg.apk"))
                zip.write(apk(File(work, "$pkg.apk"), pkg, "Example Game").readBytes())
            }
            // The OBB sits under Android/obb/<package>/, the path the install test expects to find
            // copied into storage.
            zip.putNextEntry(ZipEntry("Android/obb/$pkg/main.obb"))
            zip.write("obb".toByteArray())
        }
        return file
    }
}
