/*
 * Exposes Android features to Tauri commands: sensor fault notifications and their permission,
 * Bluetooth LE scan, connect and write, Modbus command and patch handling, evidence and export
 * publishing, and process exit history. Most commands read typed arguments with invoke.parseArgs,
 * validate them, and pass a result map to invoke.resolve; on failure they pass the exception
 * message, or a fixed code when it is null, to invoke.reject. State shared across commands lives
 * outside the class: one process-wide BleSensorManager, the TransportController state object with
 * its locks, and a private preferences file. Commands gated on permissions hand
 * requestPermissionForAliases an alias and the name of a @PermissionCallback method, and that
 * method re-checks the status itself.
 */
package tms.zipptork.usb

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat

import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

import tms.zipptork.ble.BleAddressArgs
import tms.zipptork.ble.BleScanArgs
import tms.zipptork.ble.BleWriteArgs
import tms.zipptork.diagnostics.DiagnosticEvidencePublisher
import tms.zipptork.diagnostics.EvidencePublishArgs
import tms.zipptork.diagnostics.ExportPublishArgs
import tms.zipptork.modbus.ApplyRegisterPatchesArgs
import tms.zipptork.modbus.ConfigureModbusArgs
import tms.zipptork.modbus.FinishModbusCommandArgs
import tms.zipptork.modbus.ModbusForegroundService

import unnamed.ActivityHolder
import unnamed.BleSensorManager
import unnamed.CommandSnapshot
import unnamed.ExportCompletionHandler
import unnamed.ExportFailureHandler
import unnamed.ExportPickerCallback
import unnamed.SensorFaultNotifier
import unnamed.TransportController
import unnamed.UiExportRunnable

private const val SENSOR_FAULT_NOTIFICATION_ALIAS = "sensorFaultNotifications"
private const val BLUETOOTH_ALIAS = "bluetooth"
private const val BLUETOOTH_LEGACY_ALIAS = "bluetoothLegacy"
/**
 * Preference key that stays true once a notification permission request has been issued; later it
 * turns a non-granted state into "denied" rather than another request.
 */
private const val PERMISSION_REQUESTED_KEY = "requested"

@TauriPlugin(
    permissions = [
        Permission(
            alias = SENSOR_FAULT_NOTIFICATION_ALIAS,
            strings = [Manifest.permission.POST_NOTIFICATIONS]
        ),
        Permission(
            alias = BLUETOOTH_ALIAS,
            strings = [
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ]
        ),
        Permission(
            alias = BLUETOOTH_LEGACY_ALIAS,
            strings = [Manifest.permission.ACCESS_FINE_LOCATION]
        )
    ]
)
/**
 * Builds its notifier and preferences from the activity when constructed, and reuses the BLE
 * manager if one already exists in the process.
 */
class TmsUsbPlugin(private val activity: Activity) : Plugin(activity) {
    /**
     * Built from the application context, not the activity.
     */
    private val sensorFaultNotifier = SensorFaultNotifier(activity.applicationContext)
    private val permissionPrefs =
        activity.getSharedPreferences("tms_sensor_fault_permission", Context.MODE_PRIVATE)

    // Process-wide BLE manager, created once under the companion lock.
    private val bleManager: BleSensorManager = BleSensorManager.instance ?: synchronized(BleSensorManager) {
        // Second null check inside the lock covers another thread that set the instance between
        // the first read and acquiring the lock.
        BleSensorManager.instance
            ?: BleSensorManager(activity.applicationContext).also { BleSensorManager.instance = it }
    }

    init {
        // Runs on every construction, before any command calls TransportController.supplier.
        TransportController.init(activity.applicationContext)
    }

    /**
     * Never throws, since every Throwable is dropped, so export commands can call it at any point.
     */
    fun logExportStage(invoke: Invoke, stage: String) {
        try {
            // API 33 and above use the PackageInfoFlags overload; older levels use the int-flag
            // form.
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getPackageInfo(
                    activity.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getPackageInfo(activity.packageName, 0)
            }
            val versionName = pkg.versionName
            // Logs only when versionName ends in "-benchmark"; a null versionName gives false
            // here, so nothing is logged.
            if (versionName?.endsWith("-benchmark") == true) {
                Log.i(
                    "TMS_EXPORT_DIAG",
                    "[DEBUG-export-20261010] invoke=${invoke.id} stage=$stage elapsedMs=${SystemClock.elapsedRealtime()}"
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Shared by bleScan and the Bluetooth permission callback, so both validate the duration the
     * same way.
     */
    fun startBleScan(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(BleScanArgs::class.java)
            // The range is inclusive: 1 and 30000 pass, while 0 or 30001 throws
            // IllegalArgumentException with this message, which the catch below hands to
            // invoke.reject.
            require(args.durationMs in 1..30_000) { "BLE_SCAN_DURATION_INVALID" }
            // A scan error arriving later through errorCallback takes the same path as a
            // synchronous failure, with "BLE_SCAN_FAILED" when the message is null.
            bleManager.startScan(
                durationMs = args.durationMs,
                scanCallback = { invoke.resolve(mapOf("devices" to it)) },
                errorCallback = { invoke.reject(it.message ?: "BLE_SCAN_FAILED", null) }
            )
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "BLE_SCAN_FAILED", null)
        }
    }

    /**
     * The API 31 split matches the two Bluetooth aliases declared on the class and the alias
     * choice in bleScan.
     */
    fun hasBluetoothPermissions(): Boolean {
        val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Every listed permission must be granted; one mismatch makes the whole check false.
        return requiredPermissions.all { permission ->
            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        }
    }

    @PermissionCallback
    private fun onBluetoothPermissionResult(invoke: Invoke) {
        // Re-checks the permissions instead of reading a result, then starts the scan with the
        // original invoke.
        if (hasBluetoothPermissions()) {
            startBleScan(invoke)
        } else {
            invoke.reject("BLUETOOTH_PERMISSION_DENIED", null)
        }
    }

    @PermissionCallback
    private fun onSensorFaultNotificationPermissionResult(invoke: Invoke) {
        // Below API 33 the status is always "granted", with no call to checkSelfPermission.
        val status = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            "granted"
        } else {
            "denied"
        }
        invoke.resolve(mapOf("status" to status))
    }

    @ActivityCallback
    fun onEvidenceDocumentSelected(invoke: Invoke, result: ActivityResult) {
        try {
            // A cancelled picker and a result without a URI both end up at invoke.reject with their
            // own message.
            if (result.resultCode != Activity.RESULT_OK) throw IllegalStateException("EVIDENCE_EXPORT_CANCELLED")
            val uri = result.data?.data ?: throw IllegalStateException("EVIDENCE_DOCUMENT_URI_MISSING")
            val args = invoke.parseArgs(EvidencePublishArgs::class.java).validatedInput()
            invoke.resolve(DiagnosticEvidencePublisher(activity).publishToSaf(uri, args))
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "EVIDENCE_PUBLISH_FAILED", null)
        }
    }

    @Command
    fun publishEvidence(invoke: Invoke) {
        try {
            // Validation runs before any publishing on either path, so bad input fails before any
            // further work starts.
            val input = invoke.parseArgs(EvidencePublishArgs::class.java).validatedInput()
            val publisher = DiagnosticEvidencePublisher(activity)
            // API 29 and above publish straight to MediaStore and answer at once; only older
            // levels build a document intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                invoke.resolve(publisher.publishToMediaStore(input))
                return
            }
            // Older platforms let the user pick the destination document instead.
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "application/zip"
            // Titles the file from the ticket, so a ticket "T1" proposes "T1.zip".
            intent.putExtra(Intent.EXTRA_TITLE, input.ticket + ".zip")
            // The string names the @ActivityCallback method above, so the two must stay in step.
            startActivityForResult(invoke, intent, "onEvidenceDocumentSelected")
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "EVIDENCE_PUBLISH_FAILED", null)
        }
    }

    @Command
    fun publishExport(invoke: Invoke) {
        // Stages are logged before work starts and on both sides of the rejection, so a log shows
        // how far the command got.
        logExportStage(invoke, "picker_requested")
        try {
            // The parsed value is discarded; the call only throws on invalid input, which sends
            // the command to the catch.
            invoke.parseArgs(ExportPublishArgs::class.java).validatedInput()
            val onPicked = ExportCompletionHandler(this, invoke)
            val onFailure = ExportFailureHandler(this, invoke)
            val pickerCallback = ExportPickerCallback(this, invoke)
            // With no current activity the failure handler reports the error instead of invoke.reject,
            // so the reply goes the same way as other export failures.
            val exportActivity = ActivityHolder.current
            if (exportActivity == null) {
                onFailure.invoke("EXPORT_ACTIVITY_UNAVAILABLE")
                return
            }
            // The picker work is posted to the UI thread, so this method returns before any reply
            // exists; the handlers built above carry this plugin and invoke to answer later.
            exportActivity.runOnUiThread(UiExportRunnable(exportActivity, onFailure, onPicked, pickerCallback))
        } catch (exception: Exception) {
            Log.e("TmsUsbPlugin", "publishExport failed", exception)
            val message = exception.message ?: "EXPORT_PUBLISH_FAILED"
            logExportStage(invoke, "picker_rejecting")
            invoke.reject(message, null)
            logExportStage(invoke, "picker_rejected")
        }
    }

    @Command
    fun configureSensorFaultNotifications(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(ConfigureSensorFaultNotificationsArgs::class.java).validated()
            // Settings are saved only after validated() succeeds; a failure leaves earlier
            // settings unchanged.
            sensorFaultNotifier.saveSettings(args)
            invoke.resolve(mapOf("configured" to true))
        } catch (exception: Exception) {
            invoke.reject(
                exception.message ?: "SENSOR_FAULT_NOTIFICATION_CONFIGURE_FAILED",
                null
            )
        }
    }

    @Command
    fun requestSensorFaultNotificationPermission(invoke: Invoke) {
        // Below API 33 this is true without calling checkSelfPermission, matching the "not_required" case.
        val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val requestedBefore = permissionPrefs.getBoolean(PERMISSION_REQUESTED_KEY, false)
        // Cases are checked in order, so on API 33 a status that passes the check wins over an
        // earlier request, and "request" is reached only on the first attempt.
        val state = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "not_required"
            granted -> "granted"
            requestedBefore -> "denied"
            else -> "request"
        }
        when (state) {
            "not_required" -> {
                invoke.resolve(mapOf("status" to "not_required"))
            }
            "granted" -> {
                invoke.resolve(mapOf("status" to "granted"))
            }
            "request" -> {
                // The flag is written before the request, so even a dismissed prompt makes the
                // next call return "denied" without asking again.
                permissionPrefs.edit().putBoolean(PERMISSION_REQUESTED_KEY, true).apply()
                // The method name must match the @PermissionCallback above.
                requestPermissionForAliases(arrayOf(SENSOR_FAULT_NOTIFICATION_ALIAS), invoke, "onSensorFaultNotificationPermissionResult")
            }
            "denied" -> {
                invoke.resolve(mapOf("status" to "denied"))
            }
        }
    }

    @Command
    fun openSensorFaultNotificationSettings(invoke: Invoke) {
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            // Reports "opened" only once startActivity has returned without throwing.
            activity.startActivity(intent)
            invoke.resolve(mapOf("status" to "opened"))
        } catch (exception: Exception) {
            invoke.reject(
                exception.message ?: "SENSOR_FAULT_NOTIFICATION_SETTINGS_FAILED",
                null
            )
        }
    }

    @Command
    fun showSensorFaultNotification(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(ShowSensorFaultNotificationArgs::class.java).validated()
            // The reply carries whatever showSensorNotification returns under "shown".
            invoke.resolve(mapOf("shown" to sensorFaultNotifier.showSensorNotification(args)))
        } catch (exception: Exception) {
            invoke.reject(
                exception.message ?: "SENSOR_FAULT_NOTIFICATION_SHOW_FAILED",
                null
            )
        }
    }

    @Command
    fun clearSensorFaultNotifications(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(ClearSensorFaultNotificationsArgs::class.java).validated()
            sensorFaultNotifier.cancelNotifications(args)
            invoke.resolve(mapOf("cleared" to true))
        } catch (exception: Exception) {
            invoke.reject(
                exception.message ?: "SENSOR_FAULT_NOTIFICATION_CLEAR_FAILED",
                null
            )
        }
    }

    @Command
    fun takeModbusCommand(invoke: Invoke) {
        // Locks nest in this order: the shared state object first, then modbus.lock inside it.
        val state = TransportController.supplier()
        val command = synchronized(state) {
            val modbus = state.modbusState
            if (modbus != null) {
                synchronized(modbus.lock) {
                    val ticket = modbus.pendingTicket
                    val values = modbus.pendingValues
                    // A command is offered only when ticket and values are both present; either
                    // missing, or no Modbus state at all, replies with a null command.
                    if (ticket != null && values != null) {
                        // copyOf gives the snapshot its own array, so later changes to
                        // pendingValues after the locks are released do not reach the reply.
                        CommandSnapshot(ticket, values.copyOf())
                    } else {
                        null
                    }
                }
            } else {
                null
            }
        }
        invoke.resolve(mapOf("command" to command?.let { mapOf("commandTicket" to it.commandTicket, "values" to it.values.toList()) }))
    }

    @Command
    fun applyRegisterPatches(invoke: Invoke) {
        try {
            // Every patch is validated before the lock is taken, so one bad patch rejects the
            // whole batch and none are applied.
            val patches = invoke.parseArgs(ApplyRegisterPatchesArgs::class.java).patches
                .map { it.validated() }
            val state = TransportController.supplier()
            synchronized(state) {
                // Even an empty patch list fails here when Modbus has not been configured.
                val modbus = state.modbusState ?: error("MODBUS_NOT_CONFIGURED")
                modbus.applyPatches(patches)
            }
            // The reply counts patches sent, so three valid patches reply applied = 3.
            invoke.resolve(mapOf("applied" to patches.size))
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "MODBUS_PATCH_FAILED", null)
        }
    }

    @Command
    fun configureModbus(invoke: Invoke) {
        // Assigned only inside the first try; the early return in its catch means the second block
        // always sees a value.
        val runInForeground: Boolean
        try {
            // A parse, validation or configure failure replies once and returns before the
            // foreground service is started or stopped.
            val config = invoke.parseArgs(ConfigureModbusArgs::class.java).validated()
            TransportController.configure(config)
            runInForeground = config.service.foregroundEnabled
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "MODBUS_CONFIGURE_FAILED", null)
            return
        }
        try {
            // The flag decides whether the service is started or stopped, so turning it off stops
            // a service left running by an earlier configuration.
            if (runInForeground) {
                activity.startForegroundService(Intent(activity, ModbusForegroundService::class.java))
            } else {
                activity.stopService(Intent(activity, ModbusForegroundService::class.java))
            }
            invoke.resolve(diagnosticsSnapshot())
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "MODBUS_CONFIGURE_FAILED", null)
        }
    }

    @Command
    fun finishModbusCommand(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(FinishModbusCommandArgs::class.java)
            // The result is built from validated(), while the ticket is read straight from the raw
            // args.
            val result = args.validated()
            invoke.resolve(mapOf("finished" to TransportController.completeCommand(args.commandTicket, result)))
        } catch (exception: Exception) {
            invoke.reject(
                exception.message ?: "MODBUS_COMMAND_REPLY_FAILED",
                null
            )
        }
    }

    /**
     * Same map that configureModbus returns on success.
     */
    @Command
    fun modbusStatus(invoke: Invoke) {
        invoke.resolve(diagnosticsSnapshot())
    }

    @Command
    fun bleScan(invoke: Invoke) {
        if (hasBluetoothPermissions()) {
            startBleScan(invoke)
        } else {
            // Uses the same API 31 threshold as hasBluetoothPermissions, so the requested alias
            // matches the permissions checked there.
            val alias = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) BLUETOOTH_ALIAS else BLUETOOTH_LEGACY_ALIAS
            requestPermissionForAliases(arrayOf(alias), invoke, "onBluetoothPermissionResult")
        }
    }

    @Command
    fun bleConnect(invoke: Invoke) {
        try {
            if (!hasBluetoothPermissions()) throw IllegalStateException("BLUETOOTH_PERMISSION_REQUIRED")
            bleManager.connect(invoke.parseArgs(BleAddressArgs::class.java).address)
            invoke.resolve(mapOf("ok" to true))
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "BLE_CONNECT_FAILED", null)
        }
    }

    @Command
    fun bleDisconnect(invoke: Invoke) {
        try {
            if (!hasBluetoothPermissions()) throw IllegalStateException("BLUETOOTH_PERMISSION_REQUIRED")
            val address = invoke.parseArgs(BleAddressArgs::class.java).address
            synchronized(bleManager) {
                // An address with no connection is a no-op that still replies ok = true.
                bleManager.connections[address]?.close()
            }
            invoke.resolve(mapOf("ok" to true))
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "BLE_DISCONNECT_FAILED", null)
        }
    }

    @Command
    fun bleWrite(invoke: Invoke) {
        try {
            if (!hasBluetoothPermissions()) throw IllegalStateException("BLUETOOTH_PERMISSION_REQUIRED")
            val args = invoke.parseArgs(BleWriteArgs::class.java)
            val address = args.address
            val frame = args.frame()
            val connection = bleManager.connections[address] ?: throw IllegalStateException("BLE_NOT_CONNECTED")
            // Passes 0L and null, and replies ok = true as soon as write returns.
            connection.write(frame, 0L, null)
            invoke.resolve(mapOf("ok" to true))
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "BLE_WRITE_FAILED", null)
        }
    }

    @Command
    fun bleWriteConfirmed(invoke: Invoke) {
        try {
            if (!hasBluetoothPermissions()) throw IllegalStateException("BLUETOOTH_PERMISSION_REQUIRED")
            val args = invoke.parseArgs(BleWriteArgs::class.java)
            val address = args.address
            val frame = args.frame()
            val requestedAtNs = args.requestedAtNs
            val connection = bleManager.connections[address] ?: throw IllegalStateException("BLE_NOT_CONNECTED")
            // The success reply is whatever map write passes to this lambda, so invoke.resolve runs only
            // if that callback fires; only a synchronous exception reaches the catch.
            connection.write(frame, requestedAtNs) { invoke.resolve(it) }
        } catch (exception: Exception) {
            invoke.reject(exception.message ?: "BLE_WRITE_FAILED", null)
        }
    }

    @Command
    fun getApplicationExitReasons(invoke: Invoke) {
        // The exit-info API exists only from API 30, so older levels reply with this code at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            invoke.reject("EXIT_REASONS_UNSUPPORTED", null)
            return
        }
        try {
            val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // pid 0 covers every process of this package, and at most 8 records are returned.
            val reasons = manager.getHistoricalProcessExitReasons(activity.packageName, 0, 8)
                .map { info ->
                    mapOf(
                        "timestampEpochMs" to info.timestamp,
                        "pid" to info.pid,
                        "reasonCode" to info.reason,
                        "description" to info.description
                    )
                }
            invoke.resolve(
                mapOf(
                    "collectedAtEpochMs" to System.currentTimeMillis(),
                    "reasons" to reasons
                )
            )
        } catch (_: Exception) {
            invoke.reject("EXIT_REASONS_UNAVAILABLE", null)
        }
    }

    fun diagnosticsSnapshot(): Map<String, Any?> {
        // The TCP state enum name is lowercased, so a constant named CONNECTED would appear as
        // "connected".
        val status = TransportController.supplier().status()
        return mapOf(
            "tcp" to mapOf(
                "state" to status.tcp.state.name.lowercase(),
                "error" to status.tcp.error
            ),
            "localIpAddresses" to status.localIpAddresses
        )
    }
}
