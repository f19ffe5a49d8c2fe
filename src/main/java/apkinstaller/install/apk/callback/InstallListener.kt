package apkinstaller.install.apk.callback;

/**
 * Implementers must handle onPackageAdded; onPackageRemoved defaults to doing nothing, so
 * overriding it is optional.
 */
interface InstallListener{
    fun onPackageRemoved(pkg: String) {}
    fun onPackageAdded(pkg: String)
}
