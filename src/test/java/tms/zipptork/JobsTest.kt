package tms.zipptork

import android.Manifest
import android.app.AlertDialog
import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import app.tauri.barcodescanner.CameraFrames
import app.tauri.host.SensorDevice
import androidx.startup.InitializationProvider
import java.io.DataInputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowWebView
import tms.zipptork.modbus.ModbusForegroundService
import unnamed.ExportSession
import unnamed.PendingExport
import unnamed.SocketConnection

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private fun start(webViewVersion: String? = "120.0.6099.43"): ActivityController<MainActivity> {
        ShadowWebView.setCurrentWebViewPackage(webViewVersion?.let { PackageInfo().apply { packageName = "com.google.android.webview"; versionName = it } })
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun grant(vararg permissions: String) =
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun MainActivity.webView() = findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as RustWebView

    private fun MainActivity.run(plugin: String, command: String, args: String = "{}"): String {
        val invoke = invoke(plugin, command, args)
        shadowOf(Looper.getMainLooper()).idle()
        return invoke.answer ?: "pending"
    }

    @Test
    fun startBindsExportSessionAndFailsAnEarlierPendingExport() {
        // As at process start, the manifest's startup provider sets up the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tms.zipptork.androidx-startup")
        Rust.recordedCalls()
        val first = start()
        val lifecycle = { Rust.recordedCalls().filter { it.startsWith("nativeAppLifecycleChanged") } }
        assertEquals(listOf("nativeAppLifecycleChanged true", "nativeAppLifecycleChanged true"), lifecycle())
        var failure: String? = null
        ExportSession.binding.pending = PendingExport { failure = it }
        val second = start()
        assertEquals("EXPORT_ACTIVITY_DESTROYED", failure)
        assertTrue(ExportSession.activity === second.get())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, second.get().requestedOrientation)
        first.pause().stop().destroy()
        assertTrue(ExportSession.activity === second.get())
        second.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals("nativeAppLifecycleChanged false", lifecycle().last())
        second.destroy()
        assertEquals(null, ExportSession.activity)
    }

    @Test
    fun webViewCheckInstallsBridgesOrAsksForAnUpdate() {
        val activity = start().get()
        val webView = activity.webView()
        assertNotNull(shadowOf(webView).getJavascriptInterface("TmsPerfClock"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("TmsSystemUi"))

        val old = start("100.0.1").get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.toString().contains("107"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(old.isFinishing)
        start(null)
        val unknown = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("WebView update required", shadowOf(unknown).title)
        assertTrue(shadowOf(unknown).message.toString().contains("Installed version: unknown"))
        assertEquals("Close app", unknown.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test
    fun chromeClientPassesTitlesAndShowsAlerts() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webChromeClient!!
        client.onReceivedTitle(webView, "Dashboard")
        assertTrue(Rust.recordedCalls().any { it.contains("Dashboard") })
        var confirmed = false
        val result = android.webkit.JsResult { confirmed = it.result }
        client.onJsAlert(webView, "https://app", "hello", result)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(confirmed)
        client.onJsConfirm(webView, "https://app", "sure?", result)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(result).wasCancelled())
    }

    private fun chooser(capture: Boolean, vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types[0])
    }

    @Test
    fun chromeClientFileChooserAnswersPickedUrisNullOrTheCameraPhoto() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webChromeClient!!
        val answers = mutableListOf<List<Uri?>?>()
        val callback = ValueCallback<Array<Uri?>?> { answers.add(it?.toList()) }
        val shadow = shadowOf(activity)

        client.onShowFileChooser(webView, callback, chooser(false, ".png", "image/jpeg"))
        val pick = shadow.nextStartedActivityForResult
        assertEquals(listOf("image/png", "image/jpeg"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        client.onShowFileChooser(webView, callback, chooser(false, "image/png"))
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // An extension nothing knows opens the picker for any file; a multi-select keeps every Uri.
        client.onShowFileChooser(webView, callback, chooser(false, ".tmsunknown"))
        val any = shadow.nextStartedActivityForResult
        assertEquals("*/*", any.intent.type)
        val docs = (1..3).map { Uri.parse("content://docs/$it") }
        shadow.receiveResult(any.intent, Activity.RESULT_OK, Intent().setData(docs[1])
            .apply { clipData = ClipData.newRawUri(null, docs[1]).apply { addItem(ClipData.Item(docs[2])) } })
        assertEquals(listOf(listOf(docs[0]), null, docs.drop(1)), answers)

        grant(Manifest.permission.CAMERA)
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        client.onShowFileChooser(webView, callback, chooser(true, "image/*"))
        val capture = shadow.nextStartedActivityForResult
        val photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("tms.zipptork.fileprovider", photo.authority)
        assertTrue(photo.path!!.startsWith("/pictures/JPEG_"))
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last())
        client.onShowFileChooser(webView, callback, chooser(true, "image/*"))
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(null, answers.last())
    }

    @Test
    fun chromeClientPermissionRequestsFollowAndroidsAnswer() {
        val activity = start().get()
        val webView = activity.webView()
        val client = shadowOf(webView).webChromeClient!!
        var outcome = ""
        fun request(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://app")
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<String>) { outcome = "grant " + granted.joinToString() }
            override fun deny() { outcome = "deny" }
        }
        fun answer(result: Int) {
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { result })
        }
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("deny", outcome)
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE, outcome)
        client.onPermissionRequest(request("android.webkit.resource.UNKNOWN"))
        assertEquals("deny", outcome)
        client.onPermissionRequest(request(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
        assertEquals("grant " + PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, outcome)

        client.onGeolocationPermissionsShowPrompt("https://app") { origin, allow, _ -> outcome = "$origin $allow" }
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals("https://app true", outcome)
    }

    @Test
    fun sensorFaultNotificationsPostOncePerSensorAndClear() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start().get()
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertEquals("resolve {\"configured\":true}",
            activity.run("tms", "configureSensorFaultNotifications", """{"title":"TMS","messages":{"front":"Front!"}}"""))
        activity.run("tms", "showSensorFaultNotification", """{"kind":"front","severity":"warning","eventId":"e1"}""")
        activity.run("tms", "showSensorFaultNotification", """{"kind":"rear","severity":"critical","eventId":"e2"}""")
        assertEquals(2, shadowOf(manager).allNotifications.size)
        assertEquals("resolve {\"shown\":false}",
            activity.run("tms", "showSensorFaultNotification", """{"kind":"front","severity":"warning","eventId":"e3"}"""))
        assertEquals("reject SENSOR_FAULT_KIND_INVALID",
            activity.run("tms", "showSensorFaultNotification", """{"kind":"middle","severity":"warning","eventId":"e4"}"""))
        activity.run("tms", "clearSensorFaultNotifications", "{}")
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun notificationPermissionIsAskedOnceAndSettingsOpen() {
        val activity = start().get()
        val asking = activity.invoke("tms", "requestSensorFaultNotificationPermission", "{}")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("resolve {\"status\":\"denied\"}", asking.answer)
        assertEquals("resolve {\"status\":\"denied\"}", activity.run("tms", "requestSensorFaultNotificationPermission"))
        grant(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("resolve {\"status\":\"granted\"}", activity.run("tms", "requestSensorFaultNotificationPermission"))
        assertEquals("resolve {\"status\":\"opened\"}", activity.run("tms", "openSensorFaultNotificationSettings"))
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun bleRejectsBadScanDurationsAndAddresses() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val activity = start().get()
        assertEquals("reject BLE_SCAN_DURATION_INVALID", activity.run("tms", "bleScan", """{"durationMs":30001}"""))
        assertEquals("reject BLE_ADDRESS_INVALID", activity.run("tms", "bleConnect", """{"address":"nope"}"""))
    }

    @Test
    fun bleScansConnectsWritesAndDisconnectsTheSensor() {
        grant(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        SensorDevice.install(RuntimeEnvironment.getApplication())
        val activity = start().get()
        val looper = shadowOf(Looper.getMainLooper())
        val scan = activity.invoke("tms", "bleScan", """{"durationMs":100}""")
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(scan.answer!!.contains(SensorDevice.ADDRESS))
        val address = "\"address\":\"${SensorDevice.ADDRESS}\""
        activity.run("tms", "bleConnect", "{$address}")
        assertTrue(Rust.recordedCalls().contains("nativeBleConnectionChanged ${SensorDevice.ADDRESS} true"))
        SensorDevice.notify(byteArrayOf(1, 2))
        assertTrue(Rust.recordedCalls().contains("nativePushBleBytes ${SensorDevice.ADDRESS} 0102"))

        val frame = "\"bytes\":[${(1..19).joinToString(",")}]"
        assertEquals("resolve {\"ok\":true}", activity.run("tms", "bleWrite", "{$address,$frame}"))
        assertEquals((1..19).map { it.toByte() }, SensorDevice.lastWritten!!.toList())
        val now = SystemClock.elapsedRealtimeNanos()
        assertTrue(activity.run("tms", "bleWriteConfirmed", "{$address,$frame,\"requestedAtNs\":$now}").startsWith("resolve {\"ok\":true"))
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals("reject BLE_WRITE_TIMEOUT", activity.run("tms", "bleWriteConfirmed", "{$address,$frame,\"requestedAtNs\":$now}"))
        assertEquals("reject BLE_NOT_CONNECTED",
            activity.run("tms", "bleWriteConfirmed", "{$address,$frame,\"requestedAtNs\":${now - 1_000_000_000L}}"))

        // The link drops and the stack fails the first reconnect; the next, a second later, connects.
        val sensor = shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!
            .adapter.getRemoteDevice(SensorDevice.ADDRESS))
        sensor.setGattConnectionInterceptor { throw IllegalStateException("stack busy") }
        sensor.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Rust.recordedCalls().contains("nativeBleConnectionChanged ${SensorDevice.ADDRESS} false"))
        SensorDevice.install(RuntimeEnvironment.getApplication())
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(Rust.recordedCalls().contains("nativeBleConnectionChanged ${SensorDevice.ADDRESS} true"))

        assertEquals("resolve {\"ok\":true}", activity.run("tms", "bleDisconnect", "{$address}"))
        assertTrue(Rust.recordedCalls().contains("nativeBleConnectionChanged ${SensorDevice.ADDRESS} false"))
        assertEquals("reject BLE_NOT_CONNECTED", activity.run("tms", "bleWrite", "{$address,$frame}"))
    }

    @Test
    fun modbusWriteWaitsForThePageAndReadsServeThePatchedRegisters() {
        val activity = start().get()
        val port = ServerSocket(0).use { it.localPort }
        assertEquals("reject MODBUS_PORT_INVALID", activity.run("tms", "configureModbus", """{"bindAddress":"127.0.0.1","port":0}"""))
        assertTrue(activity.run("tms", "configureModbus",
            """{"bindAddress":"127.0.0.1","port":$port,"service":{"foregroundEnabled":true,"keepAwake":true}}""").contains("listening"))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        val service = Robolectric.buildService(ModbusForegroundService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(activity.run("tms", "configureModbus", """{"bindAddress":"127.0.0.1","port":$port}""").contains("listening"))
        assertEquals("resolve {\"applied\":1}",
            activity.run("tms", "applyRegisterPatches", """{"patches":[{"bank":"holding","address":10,"values":[7,8]}]}"""))
        Socket("127.0.0.1", port).use { socket ->
            val out = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            out.write(byteArrayOf(0, 1, 0, 0, 0, 6, 1, 3, 0, 10, 0, 2))
            val read = ByteArray(13).also { input.readFully(it) }
            assertEquals(listOf<Byte>(3, 4, 0, 7, 0, 8), read.copyOfRange(7, 13).toList())
            out.write(byteArrayOf(0, 2, 0, 0, 0, 6, 1, 6, 0, 20, 0, 99))
            fun take(): String {
                var command = "pending"
                for (i in 0 until 50) {
                    command = activity.run("tms", "takeModbusCommand")
                    if (command.contains("commandTicket")) break
                    Thread.sleep(20)
                }
                return command
            }
            val command = take()
            val ticket = Regex("\"commandTicket\":\"([^\"]+)\"").find(command)!!.groupValues[1]
            assertTrue(command.contains("[20,99]"))
            assertEquals("reject MODBUS_COMMAND_ERROR_INVALID", activity.run("tms", "finishModbusCommand",
                """{"commandTicket":"$ticket","sequence":1,"success":false,"error":9}"""))
            assertEquals("resolve {\"finished\":true}", activity.run("tms", "finishModbusCommand",
                """{"commandTicket":"$ticket","sequence":1,"success":false,"error":2}"""))
            val reply = ByteArray(9).also { input.readFully(it) }
            assertEquals(listOf<Byte>(0x86.toByte(), 2), reply.copyOfRange(7, 9).toList())
            assertEquals("resolve {\"finished\":false}", activity.run("tms", "finishModbusCommand",
                """{"commandTicket":"$ticket","sequence":1,"success":true}"""))

            val write = byteArrayOf(0, 3, 0, 0, 0, 6, 1, 6, 0, 21, 0, 5)
            out.write(write)
            val nextTicket = Regex("\"commandTicket\":\"([^\"]+)\"").find(take())!!.groupValues[1]
            activity.run("tms", "finishModbusCommand", """{"commandTicket":"$nextTicket","sequence":2,"success":true}""")
            assertEquals(write.toList(), ByteArray(12).also { input.readFully(it) }.toList())
        }
        // With frame tracing on, a client that hangs up is end of stream, not an error.
        val trace = java.util.logging.Logger.getLogger("TmsModbus").apply { level = java.util.logging.Level.FINE }
        ServerSocket(0).use { server ->
            Socket("127.0.0.1", server.localPort).use { client ->
                server.accept().close()
                assertEquals(-1, SocketConnection(client).read(ByteArray(8), 0, 8))
            }
        }
        trace.level = null
    }

    @Test
    fun exportsWriteThePickedDocumentAndEvidenceReceiptsMatchTheBytes() {
        val controller = start()
        val activity = controller.get()
        val source = File(activity.cacheDir, "evidence.zip").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val sha = MessageDigest.getInstance("SHA-256").digest(source.readBytes()).joinToString("") { "%02x".format(it) }
        val export = """{"fileName":"report.csv","format":"csv","sourcePath":"${source.path}"}"""
        val picked = File(activity.filesDir, "picked.csv")
        val invoke = activity.invoke("tms", "publishExport", export)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals("report.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(invoke.answer!!, invoke.answer!!.contains("\"size\":1000,\"sha256\":\"$sha\""))
        assertTrue(source.readBytes().contentEquals(picked.readBytes()))

        val cancelled = activity.invoke("tms", "publishExport", export)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("reject EXPORT_CANCELLED", cancelled.answer)
        assertEquals("reject EXPORT_FILE_NAME_INVALID", activity.run("tms", "publishExport",
            """{"fileName":"report.CSV","format":"csv","sourcePath":"${source.path}"}"""))
        assertEquals("reject EXPORT_FORMAT_INVALID", activity.run("tms", "publishExport",
            """{"fileName":"report.txt","format":"txt","sourcePath":"${source.path}"}"""))

        val answer = activity.run("tms", "publishEvidence", """{"ticket":"T1","sourcePath":"${source.path}"}""")
        assertTrue(answer, answer.contains("\"displayName\":\"T1.zip\",\"size\":1000,\"sha256\":\"$sha\""))
        controller.pause().stop().destroy()
        assertEquals("reject EXPORT_ACTIVITY_UNAVAILABLE", activity.run("tms", "publishExport", export))
    }

    @Test
    fun exitReasonsAreListed() {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        for ((pid, reason, description) in listOf(Triple(4101, 10, "user swiped"), Triple(4102, 4, "crash"))) {
            manager.addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName("tms.zipptork")
                    .setPid(pid).setReason(reason).setDescription(description).setTimestamp(1_000L + pid).build()
            )
        }
        val answer = start().get().run("tms", "getApplicationExitReasons")
        assertTrue(answer, answer.contains(""""reasons":[{"timestampEpochMs":5102,"pid":4102,"reasonCode":4,"description":"crash"},""" +
            """{"timestampEpochMs":5101,"pid":4101,"reasonCode":10,"description":"user swiped"}]"""))
    }

    @Test
    fun barcodeScanDecodesTheCameraImageRefusesASecondScanAndCancels() {
        val unavailable = start().get()
        assertEquals("reject camera unavailable", unavailable.run("barcode-scanner", "scan", "{}"))
        grant(Manifest.permission.CAMERA)
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = start().get()
        CameraFrames.imagePath = null
        val waiting = activity.invoke("barcode-scanner", "scan", "{}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("reject scan busy", activity.run("barcode-scanner", "scan", "{}"))
        CameraFrames.imagePath = javaClass.getResource("/barcodes/code128-sensor-0007.png")!!.path
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals("resolve {\"content\":\"SENSOR-0007\",\"format\":\"CODE_128\"}", waiting.answer)

        CameraFrames.imagePath = null
        val cancelled = activity.invoke("barcode-scanner", "scan", "{}")
        assertEquals("resolve {}", activity.run("barcode-scanner", "cancel", "{}"))
        assertEquals("reject cancelled", cancelled.answer)
    }
}
