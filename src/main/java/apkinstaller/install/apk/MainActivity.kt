/*
 * Scans external storage for APK and XAPK files on a background thread, lists them in a
 * RecyclerView, and takes a chosen file through SDK, free-space and already-installed checks
 * before it installs. A file can also arrive through a VIEW or SEND intent, the file picker, or a
 * tap on a list item, and every route goes through checkSdkAndSpace and then startInstallTask. The
 * companion object holds state shared across threads: the activity reference, the file list that
 * backs the adapter, and a listener that reacts to newly added packages. onResume starts the first
 * scan, asking for storage permission if needed. onRequestPermissionsResult starts the scan once
 * permission is granted. Many user actions also reload an interstitial ad, which is shown as soon
 * as it loads.
 */
package apkinstaller.install.apk

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.os.EnvironmentCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.format.Formatter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog
import apkinstaller.install.apk.adapter.XapkAdapter
import apkinstaller.install.apk.callback.InstallListener
import apkinstaller.install.apk.mapping.ApkFile
import apkinstaller.install.apk.mapping.ApkFile.ApkFileCompanion.ApkFileType
import apkinstaller.install.apk.storage.FileHelper
import apkinstaller.install.apk.storage.UriHelper
import apkinstaller.install.apk.storage.XApkInstallTask
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import org.jetbrains.anko.alert
import com.nononsenseapps.filepicker.Utils
import java.io.File
import java.util.EnumSet

/**
 * The activity is its own interstitial listener, so loads started in loadInterstitialAd report to
 * the onAd and onInterstitial overrides below.
 */
class MainActivity : AppCompatActivity(),InterstitialAdListener {

    private val logTag = "ApkInstaller"
    /**
     * Request code that onRequestPermissionsResult matches to recognise this activity's storage
     * permission request.
     */
    private val permissionRequestCode = 9527
    /**
     * Request code for the file picker launched from the browse menu item; onActivityResult acts
     * only on results carrying it.
     */
    private val fileRequestCode = 41671

    /**
     * onResume starts a scan only while this is null, so after the first scan a resume does not
     * rescan; the refresh menu item goes through startScan instead.
     */
    private var scanThread: Thread? = null

    /**
     * refreshList checks whether this is initialised to choose between building the RecyclerView
     * and only notifying it.
     */
    private lateinit var adapter: XapkAdapter

    private var bannerAd: AdView? = null
    private var interstitialAd: InterstitialAd? = null


    companion object {
        /**
         * Set in onCreate. Background scans post their UI work through this reference, so it must
         * be assigned before onResume starts any thread.
         */
        lateinit var activity: MainActivity
            private set

        /**
         * While true, onOptionsItemSelected ignores browse and refresh and only calls the
         * superclass.
         */
        var menuDisabled = false

        private var installTask: XApkInstallTask? = null
        /**
         * Computed once, when the companion object is first used, under the primary external
         * storage root.
         */
        val installDir: String = Environment.getExternalStorageDirectory().path + "/XAPK_Installer"

        /**
         * The adapter is given this same list instance, so every change to it must be followed by
         * notifyDataSetChanged on the UI thread.
         */
        private val xApkFileList = arrayListOf<ApkFile>()
        /**
         * Checks every listed file against the added package name and shows one toast per match.
         * For an XAPK match it also deletes installDir. No match does nothing. Exceptions are
         * printed and swallowed, so a failure here never reaches the caller.
         */
        val installListener = object : InstallListener {
            override fun onPackageAdded(pkg: String) {
                try {
                    for (apk in xApkFileList) {
                        if (apk.packageName == pkg) {
                            val app = App.instance
                            val msg = String.format(app.getString(R.string.xapk_installed), apk.label)
                            Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()

                            if (apk.type == ApkFileType.XAPK) {
                                FileHelper.deleteDirectory(installDir)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
    }

    /**
     * Chooses the installer by file type. An XAPK goes to an XApkInstallTask that is kept in the
     * companion. A plain APK first asks for confirmation and then hands its path to
     * FileHelper.installApk. Any other type only shows a toast.
     */
    private fun startInstallTask(apkFile: ApkFile) {
        if (apkFile.type == ApkFileType.XAPK) {
            installTask = XApkInstallTask(apkFile)
            installTask?.execute()
        } else if (apkFile.type == ApkFileType.APK) {
            val message = String.format(getString(R.string.install_message), apkFile.label)
            alert(message) {
                negativeButton(android.R.string.no) {}
                positiveButton(R.string.install) {
                    FileHelper.installApk(apkFile.file.toString())
                }
            }.show()
        } else {
            Toast.makeText(this, R.string.unknown_xapk_file, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs the install checks in order: SDK, then space, then already installed. Choosing to go on
     * past the SDK error calls this again with force set, which skips only the SDK check.
     */
    private fun checkSdkAndSpace(apkFile: ApkFile, force: Boolean = false) {
        if(Build.VERSION.SDK_INT < apkFile.minSdk && !force) {
            val message = String.format(getString(R.string.sdk_version_error), Build.VERSION.SDK_INT, apkFile.minSdk)
            alert(message, getString(R.string.error)) {
                negativeButton(android.R.string.no) {}
                positiveButton(R.string.install_persist) {
                    checkSdkAndSpace(apkFile, true)
                }
            }.show()
        } else {
            val sdcard = Environment.getExternalStorageDirectory()
            // Needs more than twice the file size free on primary storage; for example, a 50 MB
            // file needs over 100 MB, and exactly 100 MB fails.
            if (sdcard.freeSpace > apkFile.file.length() * 2) {
                if (!isPackageInstalled(apkFile.packageName)) {
                    startInstallTask(apkFile)
                } else {
                    alert(R.string.package_already_exist) {
                        negativeButton(android.R.string.no) {}
                        positiveButton(R.string.install_persist) {
                            startInstallTask(apkFile)
                        }
                    }.show()
                }
            } else {
                val format = getString(R.string.no_enough_space)
                // The error message shows the doubled size that is needed next to the space
                // actually free, both formatted for display.
                val need = Formatter.formatFileSize(App.instance, apkFile.file.length() * 2)
                val free = Formatter.formatFileSize(App.instance, Environment.getExternalStorageDirectory().freeSpace)
                val message = String.format(format, need, free)
                alert(message, getString(R.string.error)) {
                    negativeButton(android.R.string.no) {}
                }.show()
            }
        }
    }

    /**
     * Recursive depth-first walk that appends every file whose name detectType does not classify
     * as UNKNOWN. Each level has its own try, so an unreadable directory, where listFiles can give
     * null, loses only that subtree and its siblings are still scanned.
     */
    private fun scanDirectory(dir: File, fileList: ArrayList<ApkFile>) {
        try {
            val files = dir.listFiles()
            if (files.isNotEmpty()) {
                for (file in files) {
                    if (file.isDirectory) {
                        scanDirectory(file, fileList)
                    } else if (ApkFile.detectType(file.name) != ApkFileType.UNKNOWN) {
                        fileList.add(ApkFile(file))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Linear search over the full installed-package list, queried with no extra flags.
     */
    private fun isPackageInstalled(pkg: String): Boolean {
        val packages = packageManager.getInstalledPackages(0)
        for (packageInfo in packages) {
            if (packageInfo.packageName == pkg) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true only when both read and write storage permissions are granted. When request is
     * true, it asks for both at once and the answer comes back in onRequestPermissionsResult.
     */
    private fun hasStoragePermission(request: Boolean): Boolean {
        return if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (request) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), permissionRequestCode)
            }
            false
        } else {
            true
        }
    }
    /**
     * Derives the root paths of removable volumes by cutting each app-specific external directory
     * at "/Android"; for example, /storage/1A2B-3C4D/Android/data/x/files becomes
     * /storage/1A2B-3C4D. Before KitKat the list stays empty, and on KitKat the mounted state
     * stands in for the removable flag.
     */
    private val externalStorageDirs: ArrayList<String>
        get() {
            val list = arrayListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val dirs = getExternalFilesDirs(null)
                for (sdcard in dirs) {
                    val newPath = sdcard.path.split("/Android")[0]
                    val isRemovable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Environment.isExternalStorageRemovable(sdcard)
                    } else {
                        Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(sdcard)
                    }
                    if (isRemovable) {
                        list.add(newPath)
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Keep only paths ending in a volume id such as 1A2B-3C4D
                var i = 0
                // After removeAt the index is stepped back, so the element that shifted into slot
                // i is checked on the next pass.
                while ( i < list.size) {
                    val data = list[i].toLowerCase()
                    if (!data.matches(".*[0-9a-f]{4}[-][0-9a-f]{4}".toRegex())) {
                        list.removeAt(i)
                        --i
                    }
                    ++i
                }
            } else {
                var i = 0
                while ( i < list.size) {
                    val data = list[i].toLowerCase()
                    // Before Marshmallow, a path is kept only if its lowercase form contains "ext"
                    // or "sdcard".
                    if (!data.contains("ext") && !data.contains("sdcard")) {
                        list.removeAt(i)
                        --i
                    }
                    ++i
                }
            }
            return list
        }

    /**
     * Runs on a scan thread. It shows the progress overlay, offers any file handed over by a SEND
     * or VIEW intent, and then always rescans through refreshList.
     */
    private fun handleIntent() {
        Log.i(logTag, "Init...")
        showProgress(true, getString(R.string.initlizing))

        val action = intent.action
        // The handed-over file is offered once; a later refresh only rescans.
        intent.action = null
        // The install offer is posted to the UI thread, so its dialog can appear while refreshList
        // is still scanning on this thread.
        if (action != null && (action == Intent.ACTION_SEND || action == Intent.ACTION_VIEW)) runOnUiThread {
            try {
                val intentUri: Uri?
                if (action == Intent.ACTION_SEND) {
                    // SEND carries the file in the EXTRA_STREAM extra, while VIEW carries it as
                    // the intent data.
                    intentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                } else {
                    intentUri = intent.data
                }
                if (intentUri != null) {
                    // The URI is turned into a file path. If building the ApkFile from it throws,
                    // the inner catch shows an error toast and hides the progress overlay.
                    val path = UriHelper.getPath(this, intentUri)
                    try {
                        val apkFile = ApkFile(File(path))
                        if (apkFile.type != ApkFileType.UNKNOWN) {
                            val message = String.format(getString(R.string.installing), apkFile.label)
                            alert(message) {
                                negativeButton(android.R.string.no) {}
                                positiveButton(android.R.string.yes) {
                                    checkSdkAndSpace(apkFile)
                                }
                            }.show()
                        } else {
                            Toast.makeText(this, R.string.unknown_xapk_file, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                        showProgress(false)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                showProgress(false)
            }

        }

        refreshList()
    }

    /**
     * Called once, on the UI thread. The click listeners index xApkFileList by adapter position,
     * which holds only while the list and the adapter stay in step.
     */
    private fun setupRecyclerView() {
        val manager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = manager
        val onItemClickListener = object : XapkAdapter.OnItemClickListener {
            override fun onDeleteClick(holder: XapkAdapter.ViewHolder, position: Int) {
                // The entry is removed from the list only if the file was actually deleted. Both
                // buttons reload the interstitial.
                val message = String.format(getString(R.string.delete_confirm), xApkFileList[position].name)
                this@MainActivity.alert(message) {
                    negativeButton(android.R.string.no){
                        loadInterstitialAd()
                    }
                    positiveButton(android.R.string.ok) {
                        val path = xApkFileList[position].file.absolutePath
                        if (FileHelper.deleteFile(path)) {
                            xApkFileList.removeAt(position)
                            adapter.notifyDataSetChanged()
                        }
                        loadInterstitialAd()
                    }
                }.show()
            }

            // A tap on install goes through the same checks as the other routes. Any exception,
            // such as a stale position, becomes a generic error toast.
            override fun onInstallClick(holder: XapkAdapter.ViewHolder, position: Int) {
                try {
                    val apkFile = xApkFileList[position]

                    checkSdkAndSpace(apkFile)
                    loadInterstitialAd()
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, R.string.unknown_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
        val onItemLongClickListener = object : XapkAdapter.OnItemLongClickListener {
            override fun onItemLongClick(position: Int) {
                // A long press shows the file's info text in a dialog titled with the detail
                // string.
                this@MainActivity.alert(xApkFileList[position].info, getString(R.string.detail)).show()
            }
        }
        adapter = XapkAdapter(xApkFileList, onItemClickListener, onItemLongClickListener)
        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter
        showProgress(false)
    }

    /**
     * Scans the first removable volume, if one is found, and then the primary external storage, on
     * the calling thread.
     */
    private fun refreshList() {
        val dirs = arrayListOf<String>()

        try {
            val sdcards = externalStorageDirs
            if (sdcards.isNotEmpty() && sdcards[0].isNotEmpty()) {
                dirs.add(sdcards[0])
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dirs.add(Environment.getExternalStorageDirectory().absolutePath)

        val scanList = arrayListOf<ApkFile>()

        for (dir in dirs) {
            scanDirectory(File(dir), scanList)
        }

        // The shared list is replaced only when the scan found something, so an empty scan leaves
        // the previous entries on screen.
        if (scanList.isNotEmpty()) activity.runOnUiThread {
            xApkFileList.clear()
            xApkFileList.addAll(scanList)
        }

        // This runs on a scan thread, so the list swap, adapter setup and list updates are posted
        // to the UI thread. The adapter is created once; later refreshes only notify it.
        if (!::adapter.isInitialized) {
            activity.runOnUiThread { setupRecyclerView() }
        } else {
            activity.runOnUiThread {
                adapter.notifyDataSetChanged()
                showProgress(false)
            }
        }
    }

    /**
     * Replaces the scan thread with a new one that runs handleIntent, then starts loading an
     * interstitial.
     */
    private fun startScan() {
        scanThread?.interrupt()
        scanThread = null

        scanThread = Thread(Runnable { handleIntent() })
        scanThread!!.start()

        loadInterstitialAd()
    }

    /**
     * Destroys any earlier interstitial before creating a new one and loading it with video
     * caching. Because this activity is the listener, a successful load leads straight to
     * onAdLoaded.
     */
    private fun loadInterstitialAd(){
        interstitialAd?.destroy()
        interstitialAd = InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID")
        val adConfig = interstitialAd!!
                .buildLoadAdConfig()
                .withAdListener(this)
                .withCacheFlags(EnumSet.of(CacheFlag.VIDEO))
                .build()
        interstitialAd!!.loadAd(adConfig)
    }

    /**
     * Safe to call from a scan thread because the view updates are posted through the activity. A
     * non-zero textRes takes priority over str, and hiding clears the message.
     */
    fun showProgress(show: Boolean, str: String = getString(R.string.loading), textRes: Int = 0) {
        activity.runOnUiThread {
            findViewById<View>(ViewIds.loadingBg).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ConstraintLayout>(ViewIds.progressLayout).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<TextView>(ViewIds.progressMsg).text =
                    if (show) {
                        if (textRes != 0) {
                            getString(textRes)
                        } else {
                            str
                        }
                    } else {
                        ""
                    }
        }
    }

    /**
     * Acts only on an OK file-picker result. It takes the first selected URI and offers the same
     * confirm, then checkSdkAndSpace, flow as an incoming intent. A null intent returns before
     * reaching super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null)  {
            return
        } else if (requestCode == fileRequestCode && resultCode == RESULT_OK) {
            val list = Utils.getSelectedFilesFromResult(data)
            val path = list.first()
            val file = Utils.getFileForUri(path)

            val apkFile = if (file != null) {
                ApkFile(file)
            } else {
                null
            }

            if (apkFile != null && apkFile.type != ApkFileType.UNKNOWN) {
                val message = String.format(getString(R.string.installing), apkFile.label)
                alert(message) {
                    negativeButton(android.R.string.no) {}
                    positiveButton(android.R.string.ok) {
                        checkSdkAndSpace(apkFile)
                    }
                }.show()
            } else {
                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAdClicked(ad: Ad?) {

    }

    /**
     * Shows the interstitial as soon as it loads, so each loadInterstitialAd call that succeeds
     * ends in a display.
     */
    override fun onAdLoaded(ad: Ad?) {
        interstitialAd!!.show()
    }

    /**
     * Asks for confirmation and finishes only on Yes. An interstitial load starts whatever the
     * answer.
     */
    override fun onBackPressed(){
        AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Close APK Installer").setMessage(
            "Are you sure you want to Exit?").setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which -> finish() }).setNegativeButton("No", null).show()
        loadInterstitialAd()

    }

    /**
     * The ad SDK is initialised before the banner is created, added to banner_container and
     * loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        activity = this

        AudienceNetworkAds.initialize(this)
        bannerAd = AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        adContainer.addView(bannerAd)
        bannerAd!!.loadAd()
        // This listener is built but never attached to the banner.
        val adListener = object : AdListener {
            override fun onAdClicked(ad: Ad?) {

            }

            override fun onAdLoaded(ad: Ad?) {

            }

            override fun onError(ad: Ad?, adError: AdError) {
               Toast.makeText(this@MainActivity, "Error: " + adError.errorMessage, Toast.LENGTH_LONG).show()
            }

            override fun onLoggingImpression(ad: Ad?) {

            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onError(ad: Ad?, adError: AdError?) {

    }

    override fun onInterstitialDismissed(ad: Ad?) {

    }

    override fun onInterstitialDisplayed(ad: Ad?) {

    }

    override fun onLoggingImpression(ad: Ad?) {

    }

    /**
     * Browse opens FilePicker for a result under fileRequestCode, and refresh starts a new scan.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (menuDisabled) {
            return super.onOptionsItemSelected(item)
        }
        when (item.itemId) {
            R.id.browse -> {
                val intent = Intent(this, FilePicker::class.java)
                startActivityForResult(intent, fileRequestCode)
            }
            R.id.refresh -> {
                startScan()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts a scan only for this activity's request code, and only when both storage permissions
     * are now granted; a denial starts nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == permissionRequestCode && hasStoragePermission(false)) {
            Log.i(logTag, getString(R.string.scanning))
            scanThread = Thread(Runnable { handleIntent() })
            scanThread!!.start()
        }
    }

    /**
     * Starts the scan thread only when none exists yet. On that thread, if the adapter is not
     * built and permission is missing, it requests permission and stops; otherwise it runs
     * handleIntent.
     */
    override fun onResume() {
        super.onResume()

        if (scanThread == null) {
            scanThread = Thread(Runnable {
                if (!::adapter.isInitialized && !hasStoragePermission(true)) {
                    try {
                        activity.runOnUiThread {}
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    handleIntent()
                }
            })
            scanThread!!.start()
        }
    }

    /**
     * Releases both ad objects before the activity is torn down.
     */
    override fun onDestroy() {
        bannerAd?.destroy()
        interstitialAd?.destroy()


        super.onDestroy()

    }

}
