/*
 * The export picker's session: the current activity, the activity that a pending export is bound
 * to, and the handlers that publishExport hands to the UI thread.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import app.tauri.plugin.Invoke
import tms.zipptork.WryActivity
import tms.zipptork.diagnostics.DiagnosticEvidencePublisher
import tms.zipptork.diagnostics.ExportPublishArgs
import tms.zipptork.usb.TmsUsbPlugin

/** An export waiting for the picker; callback fails it with a code. */
class PendingExport(val callback: (String) -> Unit)

class ExportBinding {
    var activity: Activity? = null
    var pending: PendingExport? = null
}

object ExportSession {
    @Volatile var activity: Activity? = null
    val binding = ExportBinding()
}

object ActivityHolder {
    val current: Activity? get() = ExportSession.activity
}

class ExportFailureHandler(private val plugin: TmsUsbPlugin, private val invoke: Invoke) {
    fun invoke(code: String) {
        plugin.logExportStage(invoke, "picker_failed")
        invoke.reject(code, null)
    }
}

class ExportCompletionHandler(private val plugin: TmsUsbPlugin, private val invoke: Invoke) {
    fun invoke(receipt: Map<String, Any>) {
        plugin.logExportStage(invoke, "picker_completed")
        invoke.resolve(receipt)
    }
}

/** Writes the export to the picked document; a cancelled picker fails with EXPORT_CANCELLED. */
class ExportPickerCallback(private val plugin: TmsUsbPlugin, private val invoke: Invoke) {
    fun onResult(activity: Activity, result: ActivityResult?, onPicked: ExportCompletionHandler, onFailure: ExportFailureHandler) {
        try {
            val uri = result?.takeIf { it.resultCode == Activity.RESULT_OK }?.data?.data
                ?: return onFailure.invoke("EXPORT_CANCELLED")
            val input = invoke.parseArgs(ExportPublishArgs::class.java).validatedInput()
            onPicked.invoke(DiagnosticEvidencePublisher(activity).publishToSaf(uri, input))
        } catch (exception: Exception) {
            onFailure.invoke(exception.message ?: "EXPORT_PUBLISH_FAILED")
        }
    }

    fun pickerIntent(): Intent {
        val input = invoke.parseArgs(ExportPublishArgs::class.java).validatedInput()
        return Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mimeType)
            .putExtra(Intent.EXTRA_TITLE, input.displayName)
    }
}

/**
 * Runs on the UI thread: binds the export to the activity, so that its destruction fails it, and
 * opens the document picker.
 */
class UiExportRunnable(
    private val activity: Activity,
    private val onFailure: ExportFailureHandler,
    private val onPicked: ExportCompletionHandler,
    private val picker: ExportPickerCallback
) : Runnable {
    override fun run() {
        val binding = ExportSession.binding
        if (binding.pending != null) return onFailure.invoke("EXPORT_ALREADY_PENDING")
        val host = activity as? WryActivity ?: return onFailure.invoke("EXPORT_ACTIVITY_UNAVAILABLE")
        val pending = PendingExport { onFailure.invoke(it) }
        binding.activity = activity
        binding.pending = pending
        try {
            host.launchForResult(picker.pickerIntent()) { result ->
                if (binding.pending !== pending) return@launchForResult
                binding.pending = null
                picker.onResult(activity, result, onPicked, onFailure)
            }
        } catch (exception: Exception) {
            binding.pending = null
            onFailure.invoke(exception.message ?: "EXPORT_PICKER_FAILED")
        }
    }
}
