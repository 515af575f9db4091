/* Reports a failure of RustWebChromeClient's file mapping: logs the value after its message. */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import java.io.File
import org.xmlpull.v1.XmlPullParser

object Failures {
    @JvmStatic
    fun report(value: Any?, message: String) {
        // The value is appended directly after the message, with no separator, at error level
        // under the TmsFailures tag.
        Log.e("TmsFailures", message + value)
    }

    /**
     * Declared as Unit but never returns normally: each call throws with the message.
     */
    @JvmStatic fun raise(message: String): Unit = throw IllegalArgumentException(message)

    @JvmStatic fun raiseCheck(message: String): Unit = throw IllegalStateException(message)
}

/**
 * The roots that a FileProvider's paths xml names for an authority: the authority and the canonical
 * root directory by name.
 */
class ProviderPaths(@JvmField val authority: String) {
    /**
     * Keyed by the name attribute. A later entry with the same name replaces the earlier one.
     */
    @JvmField val roots = HashMap<String, File>()

    companion object {
        /** Reads the roots from the provider's android.support.FILE_PROVIDER_PATHS meta-data. */
        @JvmStatic
        fun forAuthority(context: Context, authority: String): ProviderPaths {
            val paths = ProviderPaths(authority)
            // Both lookups throw IllegalArgumentException when the provider or its paths meta-data
            // cannot be found.
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags are examined. Each tag kind maps to its base directory, and for
                // the external directory lists only the first directory is used.
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val base = when (parser.name) {
                    "root-path" -> File("/")
                    "files-path" -> context.filesDir
                    "cache-path" -> context.cacheDir
                    @Suppress("DEPRECATION")
                    "external-path" -> Environment.getExternalStorageDirectory()
                    "external-files-path" -> context.getExternalFilesDirs(null).firstOrNull()
                    "external-cache-path" -> context.externalCacheDirs.firstOrNull()
                    "external-media-path" -> context.externalMediaDirs.firstOrNull()
                    else -> null
                } ?: continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                val path = parser.getAttributeValue(null, "path")
                // Without a path attribute the base itself is the root. The result is
                // canonicalized, so files-path with path images/../docs resolves to filesDir/docs.
                paths.roots[name] = (if (path == null) base else File(base, path)).canonicalFile
            }
            return paths
        }

        /** The path without its trailing slash. */
        @JvmStatic
        fun removeTrailingSlash(path: String): String = if (path.length > 1 && path.endsWith("/")) path.dropLast(1) else path
    }
}
