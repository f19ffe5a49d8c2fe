package apkinstaller.install.apk.callback;

/**
 * Implementers must handle onFailure; onSuccess defaults to doing nothing, so overriding it is
 * optional.
 */
interface InstallListener{
    fun onSuccess(pkg: String) {}
    fun onFailure(pkg: String)
}
