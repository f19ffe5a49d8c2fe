package apkinstaller.install.apk

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start, with Robolectric as the host (README: mvn test -Dtest=StartApp -Dapks=<folder>).
 * Copies the folder's files into the emulated external storage, starts the manifest's launcher
 * activity, allows the storage permission prompt as a user would, waits for the scan and prints
 * the rows of the main screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val storage = Environment.getExternalStorageDirectory()
        File(requireNotNull(System.getProperty("apks")) { "-Dapks=<folder> is missing" }).listFiles()!!.forEach { it.copyRecursively(File(storage, it.name), true) }

        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val request = waitFor { shadowOf(activity).lastRequestedPermission }
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })

        val list = activity.findViewById<RecyclerView>(ViewIds.recyclerView)
        waitFor { list.adapter?.takeIf { activity.findViewById<View>(ViewIds.progressLayout).visibility == View.GONE } }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        println("${list.childCount} file(s):")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val text = { id: Int -> row.findViewById<TextView>(id).text }
            println("${text(R.id.tvTitle)} | ${text(R.id.tvName)} | ${text(R.id.tvSize)}")
        }
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
