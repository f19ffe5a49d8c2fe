/*
 * Checks the browse path from end to end. The Browse menu item starts FilePicker for a result, and
 * the picker lists folders, XAPK files and a parent entry. A picked file's content Uri, from the
 * app's FileProvider, is then either offered for install or rejected with a toast.
 */
package apkinstaller.install.apk

import android.app.Activity
import android.content.Intent
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class FilePickerTest : AppTestBase() {
    @Test
    fun browseListsFoldersAndXapkFilesAndOffersThePickedOne() {
        val xapk = xapk(File(storage, "my.game.xapk"))
        apk(File(storage, "sample.apk"))
        File(storage, "games").mkdirs()
        val notes = File(storage, "notes.txt").apply { writeText("text") }
        val activity = start()

        shadowOf(activity).clickMenuItem(R.id.browse)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilePicker::class.java.name, started.intent.component!!.className)

        val picker = Robolectric.buildActivity(FilePicker::class.java, started.intent).setup().get()
        val list = picker.findViewById<RecyclerView>(android.R.id.list)!!
        val names = { rows(list).mapNotNull { it.findViewById<TextView>(android.R.id.text1)?.text?.toString() }.toSet() }
        // The picker's list is not filled at once, so the test keeps flushing the looper until the
        // XAPK appears.
        waitFor { "my.game.xapk" in names() }
        // Apart from any "Android" entry the set must match exactly, so sample.apk and notes.txt
        // must not be listed.
        assertEquals(setOf("..", "games", "my.game.xapk"), names() - "Android")

        // Builds content Uris through the provider authority, the way a picker result carries
        // them.
        val uri = { file: File -> Intent().setData(FileProvider.getUriForFile(app, "apkinstaller.install.apk.provider", file)) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, uri(xapk))
        assertEquals(app.getString(R.string.installing, "Example Game"), dialog().message())

        // An unreadable pick gives the unknown-error toast and no install dialog.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, uri(notes))
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
    }
}
