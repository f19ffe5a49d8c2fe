package apkinstaller.install.apk

import android.os.Environment
import com.nononsenseapps.filepicker.AbstractFilePickerFragment
import com.nononsenseapps.filepicker.FilePickerActivity
import com.nononsenseapps.filepicker.FilePickerFragment
import java.io.File
import java.util.HashMap

class FilePicker : FilePickerActivity()
{
    override fun getFragment(path: String?, type: Int, showHidden: Boolean, folderMode: Boolean, showThumbnails: Boolean, enableImageSearch: Boolean): AbstractFilePickerFragment<File> {
        val fragment: AbstractFilePickerFragment<File> = XapkFilter()
        fragment.setArgs(
            path ?: Environment.getExternalStorageDirectory().path,
            type, showHidden, folderMode, showThumbnails, enableImageSearch)
        return fragment
    }

    class XapkFilter : FilePickerFragment()
    {
        private fun isXapkFile(file: File): Boolean
        {
            val path = file.path
            // The last dot gives the extension, so dots in folder or file names don't matter.
            val dotIndex = path.lastIndexOf(".")
            return if (dotIndex < 0) false else path.substring(dotIndex).toLowerCase() == ".xapk"
        }

        /**
         * The cache is emptied every time the base clearSelections() runs.
         */
        override fun clearSelections()
        {
            super.clearSelections()
            clearCache()
        }

        /**
         * Directories pass through unchanged, and only files already visible to the base filter
         * are narrowed further.
         */
        override fun isItemVisible(source: File): Boolean
        {
            var visible = super.isItemVisible(source)
            // In file and file-and-folder modes, files other than .xapk are hidden
            if (visible && !isDir(source) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR))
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
