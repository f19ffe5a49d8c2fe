package apkinstaller.install.apk

import android.os.Environment
import java.io.File
import java.util.HashMap

class FilePicker : b.b.a.e()
{
    override fun a(path: String?, type: Int, showHidden: Boolean, folderMode: Boolean, showThumbnails: Boolean, enableImageSearch: Boolean): b.b.a.b_2<File> {
        val header: b.b.a.b_2<File> = XapkFilter()
        header.a(
            path ?: Environment.getExternalStorageDirectory().path,
            type, showHidden, folderMode, showThumbnails, enableImageSearch)
        return header
    }

    class XapkFilter : b.b.a.f()
    {
        private fun isXapkFile(file: File): Boolean
        {
            val path = file.path
            // The first dot anywhere in the path is used, so a dot in a folder name makes the file
            // fail the .xapk test.
            val dotIndex = path.indexOf(".")
            return if (dotIndex < 0) false else path.substring(dotIndex).toLowerCase() == ".xapk"
        }

        /**
         * The cache is emptied every time the base N() runs.
         */
        override fun N()
        {
            super.N()
            clearCache()
        }

        /**
         * Directories pass through unchanged, and only files already visible to the base filter
         * are narrowed further.
         */
        override fun g_3(source: File): Boolean
        {
            var visible = super.g_3(source)
            // In modes 0 and 2, files other than .xapk are hidden
            if (visible && !a(source) && (Z == 0 || Z == 2))
            {
                visible = isXapkFile(source)
            }
            return visible
        }

        private var cache: HashMap<String,HashMap<String,Int>>? = null
        fun clearCache()
        {
            cache?.clear()
        }
    }
}
