/*
 * Installs an XAPK archive in three stages that share MainActivity's activity, install folder and
 * menu flag. onPreExecute shows progress and disables the menu. doInBackground empties the install
 * folder, unzips the archive into it, merges its Android folder into external storage and returns
 * a status string. onPostExecute reads the app name from manifest.json, picks the first APK file
 * it finds and shows a dialog that offers to install it or reports an error. It then re-enables
 * the menu.
 */
package apkinstaller.install.apk.storage

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Environment
import apkinstaller.install.apk.MainActivity
import apkinstaller.install.apk.R
import apkinstaller.install.apk.mapping.ApkFile
import org.json.JSONObject
import java.io.File

class XApkInstallTask(private val xApkFile: ApkFile) : AsyncTask<String, String, String>()
{
    private val apkFile = xApkFile.file

    private fun copyToAndroidDir(source: File, target: File)
    {
        // The canonical check skips package names that resolve outside obb; for example, "../x" is
        // left untouched.
        val obbDir = File("$target/obb/${xApkFile.packageName}")
        if (obbDir.exists() && isInsideDir(File(target, "obb"), obbDir))
        {
            // Move the old obb folder aside before deleting it
            val renamedObbDir = File("$obbDir${System.currentTimeMillis()}")
            obbDir.renameTo(renamedObbDir)
            FileHelper.deleteDirectory(renamedObbDir.toString())
        }
        // With the default overwrite of false, any file already in the target makes this throw. A
        // missing source throws too, so doInBackground counts either case as a failure.
        source.copyRecursively(target)
    }

    private fun isInsideDir(base: File, file: File): Boolean
    {
        // The trailing separator keeps siblings out. For example, "/sd/Android/obb2/p" does not
        // start with "/sd/Android/obb/".
        val basePath = base.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }

    private fun readTextFile(filePath: String): String
    {
        return File(filePath).readText()
    }

    /**
     * onPostExecute compares results only with successCode, so any other string means failure.
     */
    private val successCode = "200"
    private val failureCode = "77777"

    override fun doInBackground(vararg params: String): String
    {
        // This method runs off the main thread, so every progress update goes through
        // runOnUiThread.
        MainActivity.activity.runOnUiThread {
            MainActivity.activity.showProgress(true, textRes = R.string.cleaning)
        }

        // Removing leftovers from an earlier install keeps stale files out of the APK search in
        // onPostExecute.
        FileHelper.deleteDirectory(MainActivity.installDir)
        val outputFolder = File(MainActivity.installDir)
        if (!outputFolder.exists())
        {
            outputFolder.mkdir()
        }

        MainActivity.activity.runOnUiThread {
            MainActivity.activity.showProgress(true, textRes = R.string.unziping)
        }

        // Copying happens only if unzipping reports success.
        var success: Boolean = FileHelper.unzip(
            zipFile = apkFile.toString(),
            targetPath = outputFolder.toString()
        )

        if (success)
        {
            MainActivity.activity.runOnUiThread {
                MainActivity.activity.showProgress(true, textRes = R.string.copying)
            }
            try
            {
                val sourceDir = File(MainActivity.installDir + "/Android")
                copyToAndroidDir(sourceDir,
                    File(Environment.getExternalStorageDirectory().path + "/Android")
                )
                success = true
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                success = false
            }
        }
        return if (success) successCode else failureCode
    }

    override fun onPostExecute(result: String)
    {
        super.onPostExecute(result)

        // onPostExecute runs on the main thread, so the UI is called directly here.
        MainActivity.activity.showProgress(true, textRes = R.string.reading)

        val success: Boolean = (result == successCode)
        var validApk = ""
        var apkName = "Unknown"
        if (success)
        {
            try
            {
                // If reading fails, validApk stays empty and the error message is shown.
                val manifest = JSONObject(readTextFile(MainActivity.installDir + "/manifest.json"))
                apkName = manifest.getString("name")

                val files = File(MainActivity.installDir).listFiles()
                for (file: File in files)
                {
                    // The first listed entry whose lowercased name contains ".apk" anywhere is
                    // chosen.
                    if (file.name.toLowerCase().contains(".apk"))
                    {
                        validApk = file.toString()
                        break
                    }
                }
            }
            catch (e: Exception) {}
        }
        MainActivity.activity.showProgress(false)

        val alert: AlertDialog.Builder = AlertDialog.Builder(MainActivity.activity)
        alert.setMessage(
            if (success && validApk.isNotEmpty())
            {
                String.format(MainActivity.activity.getString(R.string.install_message), apkName)
            } else MainActivity.activity.getString(R.string.get_name_or_apk_file_error))
        if (success && validApk.isNotEmpty())
        {
            alert.setPositiveButton(MainActivity.activity.getString(R.string.install)) { dialog, whichButton -> FileHelper.installApk(validApk, true) }
        }
        else
        {
            alert.setNegativeButton(MainActivity.activity.getString(android.R.string.ok), null)
        }

        alert.create().show()

        // This restores the menu that onPreExecute disabled.
        MainActivity.menuDisabled = false
    }

    override fun onPreExecute()
    {
        super.onPreExecute()
        MainActivity.activity.showProgress(true)
        MainActivity.menuDisabled = true
    }
}
