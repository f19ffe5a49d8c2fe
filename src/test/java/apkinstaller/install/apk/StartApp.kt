package apkinstaller.install.apk

import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/**
 * The app's start, with Robolectric as the host (README: mvn test -Dtest=StartApp -Dapks=<folder>).
 * Copies the folder's files into the emulated external storage, starts the manifest's launcher
 * activity, allows the storage permission prompt as a user would, waits for the scan and prints
 * the rows of the main screen.
 */
class StartApp : AppTestBase() {
    @Test
    fun start() {
        val folder = File(requireNotNull(System.getProperty("apks")) { "-Dapks=<folder> is missing" })
        // true overwrites files already in storage with the same name.
        folder.listFiles()!!.forEach { it.copyRecursively(File(storage, it.name), true) }

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass fails at once if the launcher is not MainActivity or a subclass of it.
        val launcher = Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java)
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        // The launcher is started without the permission, so the first scan lists nothing until
        // the prompt is allowed.
        scanned(activity)
        allowStorage(activity)

        val rows = rows(activity)
        println("${rows.size} file(s):")
        rows.forEach { println("${it.text(R.id.tvTitle)} | ${it.text(R.id.tvName)} | ${it.text(R.id.tvSize)}") }
    }
}
