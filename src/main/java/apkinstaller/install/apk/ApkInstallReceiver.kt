/*
 * Forwards package install and removal broadcasts to the listener held by MainActivity, passing
 * only the package name taken from the intent's data URI.
 */
package apkinstaller.install.apk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ApkInstallReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context?, intent: Intent?)
    {
        if (intent == null) return
        // Actions other than these two broadcasts fall through with no effect, and each branch
        // discards any exception it raises.
        when (intent.action)
        {
            Intent.ACTION_PACKAGE_ADDED -> {
                try
                {
                    // Drop the "package:" prefix of the data URI
                    MainActivity.installListener.onPackageAdded(intent.dataString.substring(8))
                }
                catch (e: Exception) {}
            }

            Intent.ACTION_PACKAGE_REMOVED -> {
                try
                {
                    MainActivity.installListener.onPackageRemoved(intent.dataString.substring(8))
                }
                catch (e: Exception) {}
            }
        }
    }
}
