/*
 * Checks the main screen against real files in the emulated storage. Each test starts MainActivity
 * through AppTestBase, acts on it with clicks, menu items or the back key, and then reads back
 * rows, dialogs, the progress view or the file system.
 */
package apkinstaller.install.apk

import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The main screen's jobs: the scan, refresh, details, delete, back, and the menu during an install. */
class MainActivityTest : AppTestBase() {
    @Test
    fun scanAsksForStorageThenListsApkAndXapkFilesInAllFolders() {
        val apk = apk(File(storage, "sample.apk"))
        xapk(File(storage, "games/more/game.xapk"))
        File(storage, "notes.txt").writeText("not an app")

        // Without permission the list starts empty, which shows the scan waits for the prompt.
        val activity = start(allow = false)
        assertTrue(rows(activity).isEmpty())

        allowStorage(activity)

        // Rows are compared as "title|name" pairs in a set, so row order does not matter. A file
        // two folders deep is found and notes.txt is left out.
        assertEquals(setOf("Sample App|sample.apk", "Example Game|game.xapk"),
            rows(activity).map { it.text(R.id.tvTitle) + "|" + it.text(R.id.tvName) }.toSet())
        assertEquals(Formatter.formatFileSize(app, apk.length()), row(activity, "sample.apk").text(R.id.tvSize))
        // The progress layout is hidden once the scan has finished.
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.progressLayout)!!.visibility)
    }

    @Test
    fun refreshListsAFileAddedSince() {
        apk(File(storage, "sample.apk"))
        val activity = start()
        // This file is added after the first scan, so only the refresh can list it.
        xapk(File(storage, "game.xapk"))

        shadowOf(activity).clickMenuItem(R.id.refresh)
        scanned(activity, runPosted = false)
        // The scan thread leaves the shown list alone; the UI thread swaps in what it found.
        assertEquals(1, activity.findViewById<RecyclerView>(ViewIds.recyclerView)!!.adapter!!.itemCount)
        // Running the posted UI work swaps in the new list, so both files now show.
        idle()

        assertEquals(2, rows(activity).size)
    }

    @Test
    fun longPressShowsTheFileDetails() {
        val file = xapk(File(storage, "game.xapk"))
        val activity = start()

        // The long press opens the details dialog, whose message must hold the package name and
        // the full path.
        row(activity, "game.xapk").performLongClick()

        assertEquals(app.getString(R.string.detail), shadowOf(dialog()).title)
        assertTrue(dialog().message().contains("com.example.game"))
        assertTrue(dialog().message().contains(file.path))
    }

    @Test
    fun deleteRemovesTheFileAndItsRowAfterTheQuestion() {
        val file = apk(File(storage, "sample.apk"))
        xapk(File(storage, "game.xapk"))
        val activity = start()

        row(activity, "sample.apk").findViewById<View>(R.id.delete).performClick()
        assertEquals(app.getString(R.string.delete_confirm, "sample.apk"), dialog().message())
        // Confirming deletes the file on disk and drops only its row, leaving the other file
        // listed.
        dialog().press(DialogInterface.BUTTON_POSITIVE)

        assertFalse(file.exists())
        assertEquals(listOf("game.xapk"), rows(activity).map { it.text(R.id.tvName) })
    }

    @Test
    fun backAsksBeforeClosing() {
        val activity = start()

        // Back only opens a question. The activity finishes only after the positive button is
        // pressed.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        dialog().press(DialogInterface.BUTTON_POSITIVE)

        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuNeitherBrowsesNorRefreshesWhileAnInstallRuns() {
        xapk(File(storage, "game.xapk"))
        val activity = start()
        // The XAPK install sets menuDisabled while it runs. The APK created afterwards would show
        // up if the refresh went through.
        row(activity, "game.xapk").findViewById<View>(R.id.install).performClick()
        apk(File(storage, "sample.apk"))

        shadowOf(activity).clickMenuItem(R.id.browse)
        shadowOf(activity).clickMenuItem(R.id.refresh)
        scanned(activity)

        // Neither menu item had an effect: no activity was started and the list still has one row.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(1, rows(activity).size)
        // Waiting lets the install finish, so its background thread does not run into the next
        // test.
        waitFor { !MainActivity.menuDisabled }
    }
}
