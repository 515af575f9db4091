/*
 * The sensor-fault notification role of SensorAlertHub: the sensor kinds, the validated settings
 * and requests that the plug-in's Args build, the per-sensor store and the notification builder.
 */
package unnamed

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import tms.zipptork.bt.R

/** The plug-in's notifier is the hub built in its notification layout (kind 7). */
fun SensorFaultNotifier(context: Context): SensorAlertHub = SensorAlertHub(context, 7.toByte())

/** saveSettings takes the settings that ConfigureSensorFaultNotificationsArgs validates. */
typealias Settings = AlertSettings

/** One monitored sensor: its key, the id of its notification and its default message. */
class AlertKind(@JvmField val key: String, val notificationId: Int, val messageRes: Int)

object AlertKinds {
    private val kinds = listOf(
        AlertKind("front", 1001, R.string.sensor_fault_front),
        AlertKind("rear", 1002, R.string.sensor_fault_rear)
    )

    @JvmStatic
    fun parse(name: String?): AlertKind =
        kinds.firstOrNull { it.key == name?.trim()?.lowercase() }
            ?: throw IllegalArgumentException("SENSOR_FAULT_KIND_INVALID")
}

class AlertSettings(val title: String, val messages: Map<String, String>, val locale: String?) {
    fun validate() {
        if (title.length > NotificationBuilder.MAX_LENGTH) throw IllegalArgumentException("SENSOR_FAULT_TITLE_INVALID")
        for ((key, message) in messages) {
            if (AlertKinds.parse(key).key != key) throw IllegalArgumentException("SENSOR_FAULT_KIND_INVALID")
            if (message.length > NotificationBuilder.MAX_LENGTH) throw IllegalArgumentException("SENSOR_FAULT_MESSAGE_INVALID")
        }
    }
}

class AlertRequest(val kind: String, val severity: String, val eventId: String) {
    class Sensor(val key: String, val notificationId: Int, val severity: String, val messageRes: Int)
    class Resolved(val sensor: Sensor, val message: String)

    fun validate() {
        AlertKinds.parse(kind)
        if (severity != "warning" && severity != "critical") throw IllegalArgumentException("SENSOR_FAULT_SEVERITY_INVALID")
        if (StringUtils.isBlank(eventId)) throw IllegalArgumentException("SENSOR_FAULT_EVENT_INVALID")
    }

    fun resolve(): Resolved {
        validate()
        val alertKind = AlertKinds.parse(kind)
        return Resolved(Sensor(alertKind.key, alertKind.notificationId, severity, alertKind.messageRes), eventId)
    }
}

/** Notifications posted and not yet cleared, by sensor key; callers lock on the store. */
class NotificationStore(kind: Byte) {
    val entries: MutableMap<String, Any?> = LinkedHashMap()
}

class StoredNotification(val id: Int, val key: String, val message: String, val channelId: String)

/** Collects a notification's fields and builds it on the given channel. */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    @JvmField val notification = Notification()
    @JvmField var contentTitle: CharSequence? = null
    @JvmField var contentText: CharSequence? = null
    @JvmField var contentIntent: PendingIntent? = null
    @JvmField var category: String? = null
    @JvmField var priority: Int = 0

    fun setFlag(mask: Int, value: Boolean) {
        notification.flags = if (value) notification.flags or mask else notification.flags and mask.inv()
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val built = Notification.Builder(context, channelId)
            .setSmallIcon(if (notification.icon != 0) notification.icon else android.R.drawable.stat_notify_error)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setCategory(category)
            .setPriority(priority)
            .setVibrate(notification.vibrate)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        const val MAX_LENGTH = 5 * 1024

        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text

        @JvmStatic
        fun limitText(text: CharSequence?): CharSequence? = limitLength(text)
    }
}
