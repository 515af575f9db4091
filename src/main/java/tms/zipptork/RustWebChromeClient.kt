/*
 * Links a Rust-hosted WebView's browser requests to the page, the native side and Android. File
 * chooser requests enter at onShowFileChooser, which may ask for the camera permission and then
 * calls launchFileChooserWithCapture or launchFileChooser. Results arrive through
 * activity.launchForResult, and each path ends in one onReceiveValue call, where null means
 * nothing was picked. Geolocation and media requests first consult the native hooks with
 * windowLabel, then fall back to Android runtime permissions through
 * activity.requestPermissionsForResult. JavaScript alert, confirm and prompt become AlertDialogs,
 * console noise is swallowed and page titles go to Rust.
 */
package tms.zipptork

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import androidx.activity.result.ActivityResult
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import unnamed.Failures
import unnamed.ProviderPaths

class RustWebChromeClient(private val activity: WryActivity, private val windowLabel: String) : WebChromeClient() {
    /**
     * Creates an empty temp file named JPEG_ plus a yyyyMMdd_HHmmss stamp, an underscore, random
     * digits and .jpg in the app's external Pictures directory, then maps it to a content Uri for
     * the camera to write into. It returns null, after reporting, when the canonical path fails or
     * no configured root contains the file. An IOException from createTempFile propagates to the
     * caller.
     */
    @Throws(IOException::class)
    fun createImageFileUri(): Uri? {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val file: File =
            File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */,
            )
        val paths = ProviderPaths.forAuthority(activity, "${activity.packageName}.fileprovider")
        val filePath =
            try {
                file.canonicalPath
            } catch (e: IOException) {
                Failures.report(file, "Failed to resolve canonical path for ")
                return null
            }

        /* Start loop through all the roots to find the one which contains this path */
        var rootName: String? = null
        var rootFile: File? = null

        // Longest match wins: if roots /x and /x/Pictures both contain /x/Pictures/a.jpg, the
        // second is kept. The appended slash stops a root /x/Pic from matching /x/Pictures/a.jpg.
        for ((key, value) in paths.roots.entries) {
            val rootPath = value.path

            val rootFilePath = ProviderPaths.removeTrailingSlash(rootPath) + "/"
            if (ProviderPaths.removeTrailingSlash(filePath).startsWith(rootFilePath)) {
                /* If we've already found a root, replace it if we found a better match */
                if (rootName == null || rootPath.length > rootFile!!.path.length) {
                    rootName = key
                    rootFile = value
                }
            }
        }

        if (rootName != null) {
            val rootPath = rootFile!!.path
            // Skips the separator after the root: root /x/Pictures and file /x/Pictures/a.jpg give
            // a.jpg, and with root key pics the path becomes pics/a.jpg, with slashes inside the
            // sub-path left unencoded.
            val subPath =
                if (rootPath.endsWith("/")) {
                    filePath.substring(rootPath.length)
                } else {
                    filePath.substring(rootPath.length + 1)
                }

            val uriPath = Uri.encode(rootName) + "/" + Uri.encode(subPath, "/")
            return Uri.Builder().scheme("content").authority(paths.authority).encodedPath(uriPath).build()
        }

        Failures.report(filePath, "Failed to find configured root that contains ")
        return null
    }

    /**
     * Opens the chooser built from params and reports the picked Uris. It reports null when the
     * user backs out, the result carries no Uri or no app can handle the intent.
     */
    fun launchFileChooser(callback: ValueCallback<Array<Uri?>?>, params: FileChooserParams) {
        val intent = params.createIntent()
        if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        // Example: accept types [".png", "image/png", ".jpg"] yield ["image/png", "image/jpeg"];
        // extensions MimeTypeMap does not know are dropped and duplicates are skipped. An
        // extension used as the intent type is then replaced by the first MIME type, or by */*
        // when none is known.
        if (params.acceptTypes.size > 1 || intent.type!!.startsWith(".")) {
            // Accept types may be file extensions; convert them to MIME types.
            val acceptTypes = params.acceptTypes
            val mimeTypes: MutableList<String?> = ArrayList()

            val singleton = MimeTypeMap.getSingleton()

            for (i in acceptTypes.indices) {
                val acceptType = acceptTypes[i]
                if (acceptType.startsWith(".")) {
                    val mimeType = singleton.getMimeTypeFromExtension(acceptType.substring(1))
                    if (mimeType != null && !mimeTypes.contains(mimeType)) {
                        mimeTypes.add(mimeType)
                    }
                } else if (!mimeTypes.contains(acceptType)) {
                    mimeTypes.add(acceptType)
                }
            }

            val mimeTypesArray = mimeTypes.toTypedArray<String?>()
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesArray)

            if (intent.type!!.startsWith(".")) {
                intent.type = mimeTypesArray.firstOrNull() ?: "*/*"
            }
        }
        try {
            activity.launchForResult(intent) { result: ActivityResult? ->
                if (result!!.resultCode == Activity.RESULT_OK) {
                    val uri = result.data
                    if (uri != null) {
                        var selectedFiles: Array<Uri?>? = null

                        // clipData covers multi-select; a single data Uri is used only when
                        // there is no clipData.
                        uri.clipData?.let { clipData ->
                            selectedFiles = Array(clipData.itemCount) { index ->
                                clipData.getItemAt(index).uri
                            }
                        }

                        if (selectedFiles == null) uri.data?.let { uri ->
                            selectedFiles = arrayOf(uri)
                        }

                        if (selectedFiles != null) {
                            callback.onReceiveValue(selectedFiles)
                            return@launchForResult
                        }
                    }
                }
                // Reached for a non-OK result, an empty intent or no Uris at all.
                callback.onReceiveValue(null)
            }
        } catch (_: ActivityNotFoundException) {
            callback.onReceiveValue(null)
        }
    }

    fun launchFileChooserWithCapture(
        callback: ValueCallback<Array<Uri?>?>,
        params: FileChooserParams,
        isVideo: Boolean,
    ) {
        if (isVideo) {
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            if (intent.resolveActivity(activity.packageManager) != null) {
                // Recorded video is read from the result the same way the plain chooser reads it.
                activity.launchForResult(intent) { result: ActivityResult? ->
                    if (result!!.resultCode == Activity.RESULT_OK) {
                        val uri = result.data
                        if (uri != null) {
                            var selectedFiles: Array<Uri?>? = null

                            uri.clipData?.let { clipData ->
                                selectedFiles = Array(clipData.itemCount) { index ->
                                    clipData.getItemAt(index).uri
                                }
                            }

                            if (selectedFiles == null) uri.data?.let { uri ->
                                selectedFiles = arrayOf(uri)
                            }

                            if (selectedFiles != null) {
                                callback.onReceiveValue(selectedFiles)
                                return@launchForResult
                            }
                        }
                    }
                    callback.onReceiveValue(null)
                }
                return
            }
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(activity.packageManager) != null) {
                var uri: Uri? = null

                // If the output file cannot be prepared, the request falls back to the ordinary
                // chooser instead of capturing.
                try {
                    uri = createImageFileUri()
                } catch (e: Exception) {
                    Logger.log("FileChooser")
                    launchFileChooser(callback, params)
                    return
                }

                // The camera writes into the pre-created file. A data Uri in the result is
                // returned in its place; any other OK result returns the pre-created Uri, and a
                // non-OK result returns null.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                activity.launchForResult(intent) { result: ActivityResult? ->
                    if (result!!.resultCode == Activity.RESULT_OK) {
                        val data = result.data
                        if (data != null && data.data != null) {
                            callback.onReceiveValue(arrayOf(data.data))
                            return@launchForResult
                        }
                    }
                    callback.onReceiveValue(if (result.resultCode == Activity.RESULT_OK) arrayOf(uri) else null)
                }
                return
            }
        }

        // Reached when no app resolves the capture intent.
        Logger.log("FileChooser")
        launchFileChooser(callback, params)
    }

    /**
     * A fresh 50 by 50 ARGB bitmap, all pixels transparent, is the poster for videos that lack
     * one.
     */
    override fun getDefaultVideoPoster(): Bitmap {
        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
    }

    /**
     * Messages that match the listed patterns are dropped, and every path returns true, so each
     * console message counts as handled.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Logger.log("Console")

        if (consoleMessage.message() != null) {
            val msg = consoleMessage.message()
            if (msg.contains("%cresult %c") ||
                msg.contains("%cnative %c") ||
                msg.equals("[object Object]", ignoreCase = true) ||
                msg.equals("console.groupEnd", ignoreCase = true)
            ) {
                return true
            }
        }

        return true
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback,
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)

        if (onGeolocationPermissionRequestNative(windowLabel, origin)) {
            // In every invoke here the last false means the decision is not retained for later
            // requests from the origin.
            callback.invoke(origin, false, false)
            return
        }

        var permissions: Array<String> =
            arrayOf(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            )

        // Keeps only the location permissions PermissionHelper.hasDefinedPermission accepts. If
        // neither remains, the request is denied; otherwise it is granted at once when already
        // held, or after a runtime request in which every permission must come back granted.
        permissions = permissions.filter { permission ->
            PermissionHelper.hasDefinedPermission(activity, permission)
        }.toTypedArray()

        if (permissions.isEmpty()) {
            callback.invoke(origin, false, false)
            return
        }

        if (PermissionHelper.hasPermissions(activity, permissions)) {
            callback.invoke(origin, true, false)
        } else {
            activity.requestPermissionsForResult(permissions, { result ->
                val allGranted = result.values.all { it == true }
                if (allGranted) {
                    callback.invoke(origin, true, false)
                } else {
                    callback.invoke(origin, false, false)
                }
            })
        }
    }

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        if (activity.isFinishing) return true
        // OK confirms and dismissing cancels, so the page's alert call completes either way.
        val builder = AlertDialog.Builder(view.context).apply {
            setMessage(message)
            setPositiveButton("OK") { _, _ -> result.confirm() }
            setOnCancelListener { result.cancel() }
        }

        val dialog = builder.create()
        dialog.show()
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        if (activity.isFinishing) return true
        // OK makes confirm() return true; Cancel or dismissing makes it return false.
        val builder = AlertDialog.Builder(view.context).apply {
            setMessage(message)
            setPositiveButton("OK") { _, _ -> result.confirm() }
            setNegativeButton("Cancel") { _, _ -> result.cancel() }
            setOnCancelListener { result.cancel() }
        }

        val dialog = builder.create()
        dialog.show()
        return true
    }

    override fun onJsPrompt(
        view: WebView,
        url: String,
        message: String,
        defaultValue: String,
        result: JsPromptResult,
    ): Boolean {
        if (activity.isFinishing) return true
        val builder = AlertDialog.Builder(view.context)
        val input = EditText(view.context)
        // OK returns the typed text to the page's prompt call; Cancel or dismissing returns null.
        builder.apply {
            setMessage(message)
            setView(input)
            setPositiveButton("OK") { _, _ -> result.confirm(input.text.toString()) }
            setNegativeButton("Cancel") { _, _ -> result.cancel() }
            setOnCancelListener { result.cancel() }
        }
        val dialog = builder.create()
        dialog.show()
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        val requestedResources = request.resources

        // An empty resource list is denied without consulting native code.
        if (requestedResources.isEmpty()) {
            request.deny()
            return
        }

        val grantedFromNative = mutableListOf<String>()
        val needingRuntimePermission = mutableListOf<String>()

        // A resource the native hook answers with neither 0 nor 1 lands in neither list, so it is
        // never granted.
        for (resource in requestedResources) {
            when (onPermissionRequestNative(windowLabel, resource)) {
                0 -> needingRuntimePermission.add(resource)
                1 -> grantedFromNative.add(resource)
            }
        }

        // Only audio capture, video capture, protected media ID and MIDI sysex move on from the
        // runtime list; other resources needing a check are dropped.
        val perms = needingRuntimePermission.filter { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID,
                PermissionRequest.RESOURCE_MIDI_SYSEX,
                -> true
                else -> false
            }
        }
        val allResources = grantedFromNative + perms

        if (allResources.isEmpty()) {
            request.deny()
            return
        }

        // Android permissions come from all kept resources, native-granted ones included. Example:
        // VIDEO_CAPTURE plus AUDIO_CAPTURE asks for CAMERA, MODIFY_AUDIO_SETTINGS and
        // RECORD_AUDIO, and one refusal denies the whole request. PROTECTED_MEDIA_ID or MIDI_SYSEX
        // alone asks for nothing and is granted directly.
        val permissionsToRequest = mutableListOf<String>()
        val resourcesToGrant = allResources.toTypedArray()

        if (allResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            permissionsToRequest.add(android.Manifest.permission.CAMERA)
        }
        if (allResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
            permissionsToRequest.add(android.Manifest.permission.MODIFY_AUDIO_SETTINGS)
            permissionsToRequest.add(android.Manifest.permission.RECORD_AUDIO)
        }

        if (permissionsToRequest.isNotEmpty()) {
            activity.requestPermissionsForResult(permissionsToRequest.toTypedArray(), { perms ->
                if (perms.containsValue(false)) {
                    request.deny()
                } else {
                    request.grant(resourcesToGrant)
                }
            })
        } else {
            request.grant(resourcesToGrant)
        }
    }

    override fun onReceivedTitle(view: WebView, title: String) {
        // The cast fails with ClassCastException for a view that is not a RustWebView; otherwise
        // the title goes to Rust, keyed by that view's id.
        Rust.handleReceivedTitle((view as RustWebView).id, title)
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Reports the custom view as hidden right away, before the base class gets it.
        callback.onCustomViewHidden()
        super.onShowCustomView(view, callback)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri?>?>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        val acceptTypes = fileChooserParams.acceptTypes.toList()
        val acceptsImages = fileChooserParams.isCaptureEnabled && acceptTypes.contains("image/*")
        val acceptsVideo = fileChooserParams.isCaptureEnabled && acceptTypes.contains("video/*")

        if (acceptsImages || acceptsVideo) {
            val permissionRequested =
                arrayOf(
                    android.Manifest.permission.CAMERA,
                )

            // Without the CAMERA permission: if PermissionHelper.hasDefinedPermission accepts it,
            // the permission is requested and a refusal falls back to the plain chooser; otherwise
            // capture is launched without asking.
            if (!PermissionHelper.hasPermissions(activity, permissionRequested)) {
                if (PermissionHelper.hasDefinedPermission(activity, android.Manifest.permission.CAMERA)) {
                    activity.requestPermissionsForResult(arrayOf(android.Manifest.permission.CAMERA), { permissions ->
                        if (permissions.values.contains(false)) {
                            launchFileChooser(filePathCallback, fileChooserParams)
                        } else {
                            launchFileChooserWithCapture(
                                filePathCallback,
                                fileChooserParams,
                                acceptsVideo,
                            )
                        }
                    })
                } else {
                    launchFileChooserWithCapture(
                        filePathCallback,
                        fileChooserParams,
                        acceptsVideo,
                    )
                }
            } else {
                launchFileChooserWithCapture(filePathCallback, fileChooserParams, acceptsVideo)
            }
        } else {
            launchFileChooser(filePathCallback, fileChooserParams)
        }
        // Returning true keeps filePathCallback owned here until one of the launchers reports a
        // value.
        return true
    }

    /// check if requested resource can be granted by the native OS implementation without runtime permission checks.
    /// - 0 = default, requires android permissions checks.
    /// - 1 = grant the request.
    /// - any other value = the resource is not granted.
    private external fun onPermissionRequestNative(label: String, resource: String): Int

    /// check if geolocation can be provided by the native OS implementation without runtime permission checks.
    /// - returning false will trigger runtime android checks to see if geolocation should be given, true will always deny the request.
    private external fun onGeolocationPermissionRequestNative(label: String, origin: String): Boolean
}
