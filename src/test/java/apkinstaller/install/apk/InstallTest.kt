/*
 * Drives installing both from the main list and from intents sent by other apps. Each test builds
 * real sample files in the emulated storage, then presses a row's install button or starts
 * MainActivity with an intent. It then checks the dialog message, the toast, the started activity
 * or the files left behind. XAPK work runs off the main thread, so those tests wait until
 * MainActivity.menuDisabled drops back to false before checking.
 */
package apkinstaller.install.apk

import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

/** Installing: APK and XAPK, the checks before, a damaged file, a handed-over file, and the broadcast after. */
class InstallTest : AppTestBase() {
    /**
     * Clicks the install view of the single row with that file name.
     */
    private fun install(activity: MainActivity, name: String) =
        row(activity, name).findViewById<View>(R.id.install).performClick()

    private fun installMessage(label: String) = app.getString(R.string.install_message, label)

    @Test
    fun apkInstallHandsTheFileToTheInstallerThroughTheProvider() {
        apk(File(storage, "sample.apk"))
        val activity = start()

        install(activity, "sample.apk")
        assertEquals(installMessage("Sample App"), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("apkinstaller.install.apk.provider", intent.data!!.authority)
    }

    @Test
    fun xapkInstallCopiesObbDataFirstThenInstallsAndCleansUp() {
        xapk(File(storage, "game.xapk"))
        // A leftover OBB in the game's folder, which the install has to remove before it copies
        // the new data.
        val oldObb = File(storage, "Android/obb/com.example.game/old.obb").apply { parentFile!!.mkdirs(); writeText("old") }
        val installDir = File(MainActivity.installDir)
        val activity = start()

        install(activity, "game.xapk")
        // XAPK installs run in the background, so the test waits for the menu flag to clear before
        // checking.
        waitFor { !MainActivity.menuDisabled }

        assertEquals(installMessage("Example Game"), dialog().message())
        // Old OBB data is gone, the new OBB is copied, and the archive is unpacked into installDir
        // before the question is shown.
        assertFalse(oldObb.exists())
        assertEquals("obb", File(storage, "Android/obb/com.example.game/main.obb").readText())
        assertTrue(File(installDir, "manifest.json").exists())
        dialog().press(DialogInterface.BUTTON_POSITIVE)

        // After confirming, the installer gets the inner APK from the XAPK_Installer folder, named
        // <package>.apk.
        assertTrue(shadowOf(activity).nextStartedActivity.data!!.path!!.endsWith("/XAPK_Installer/com.example.game.apk"))
        // Only the APK is left in the folder afterwards, so manifest.json and the other unpacked
        // files have been cleaned up.
        assertEquals(listOf("com.example.game.apk"), installDir.list()!!.toList())
    }

    @Test
    fun xapkWithoutApkGivesTheNameOrApkError() {
        xapk(File(storage, "game.xapk"), withApk = false)
        val activity = start()

        install(activity, "game.xapk")
        waitFor { !MainActivity.menuDisabled }

        // An archive without an inner APK ends in this error dialog rather than in an install.
        assertEquals(app.getString(R.string.get_name_or_apk_file_error), dialog().message())
    }

    @Test
    fun checksBeforeInstalling() {
        // A min SDK of 99 is above the device SDK, so the SDK warning comes first. Pressing
        // positive on it lets the install go on.
        xapk(File(storage, "new.xapk"), minSdk = 99)
        val big = File(storage, "big.xapk")
        // Seeking to storage.freeSpace makes the file longer than the free space reported, with
        // the zip bytes at its end. The zip itself is built in the cache folder, outside storage.
        RandomAccessFile(big, "rw").use { it.seek(storage.freeSpace); it.write(xapk(File(app.cacheDir, "b.xapk")).readBytes()) }
        xapk(File(storage, "installed.xapk"), pkg = "com.example.installed")
        // The package is registered with the shadow package manager so the app sees it as already
        // installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.installed"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.installed" }
        })
        val activity = start()

        install(activity, "new.xapk")
        assertEquals(app.getString(R.string.sdk_version_error, android.os.Build.VERSION.SDK_INT, 99), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        waitFor { !MainActivity.menuDisabled }
        assertEquals(installMessage("Example Game"), dialog().message())

        install(activity, "big.xapk")
        // Only the text before the first placeholder is compared, because the rest is filled in at
        // runtime.
        assertTrue(dialog().message().startsWith(app.getString(R.string.no_enough_space).substringBefore("%")))

        install(activity, "installed.xapk")
        assertEquals(app.getString(R.string.package_already_exist), dialog().message())
    }

    @Test
    fun damagedFileGivesTheUnknownFileToast() {
        // A .xapk name with non-zip content makes ZipFile throw, so ApkFile falls back to UNKNOWN.
        // Installing it then gives a toast instead of a dialog.
        File(storage, "broken.xapk").writeText("not a zip")
        val activity = start()

        install(activity, "broken.xapk")

        assertEquals(app.getString(R.string.unknown_xapk_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileOpenedOrSharedByAnotherAppIsOffered() {
        val apk = apk(File(storage, "sample.apk"))
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
        // Checks that the manifest's intent filter routes this view intent to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        start(view)
        // A handed-over file is first offered with the "installing" question. Confirming it leads
        // to the same install message as installing from the list.
        assertEquals(app.getString(R.string.installing, "Sample App"), dialog().message())
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(installMessage("Sample App"), dialog().message())

        val xapk = xapk(File(storage, "game.xapk"))
        // A share carries the file in EXTRA_STREAM with a generic type, and must still reach
        // MainActivity.
        val send = Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(xapk))
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(send, 0)!!.activityInfo.name)
        start(send)
        assertEquals(app.getString(R.string.installing, "Example Game"), dialog().message())

        // A file that is neither APK nor XAPK, opened by view intent, gets the unknown-file toast.
        start(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(storage, "notes.txt").apply { writeText("text") })))
        assertEquals(app.getString(R.string.unknown_xapk_file), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun packageAddedBroadcastShowsTheToastAndRemovesTheInstallFolder() {
        xapk(File(storage, "game.xapk"))
        start()
        // The folder is created so the test can see the receiver delete it.
        File(MainActivity.installDir).mkdirs()

        val intent = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))
        // Finds the one receiver the manifest declares for this broadcast, then calls onReceive on
        // a new instance, as the system would. single fails unless exactly one receiver matches.
        val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)

        // The Uri carries only the package name, yet the toast must show the XAPK's label.
        assertEquals(app.getString(R.string.xapk_installed, "Example Game"), ShadowToast.getTextOfLatestToast())
        assertFalse(File(MainActivity.installDir).exists())
    }
}
