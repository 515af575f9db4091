/*
 * Runs the Modbus TCP server inside an Android foreground service with a low-importance
 * notification channel and an optional wake lock. onCreate attaches the shared ModbusRuntime and
 * creates the channel. Each onStartCommand posts the foreground notification and flips the
 * runtime's running flag under its lock. It starts the server only on the change from false to
 * true, then holds the wake lock if the server's options ask to stay awake. onDestroy clears the
 * running state, bumps the generation, queues a FutureCanceller on the runtime executor and
 * releases the wake lock.
 */
package tms.zipptork.modbus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.FutureCanceller;
import unnamed.ModbusRuntime;
import unnamed.ModbusServer;
import unnamed.NotificationBuilder;

public final class ModbusForegroundService extends Service {
    /**
     * Null when no lock has been acquired, and again after a release.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * Creates a new lock only when none is held, so a second acquire request is a no-op. On
     * release it drops the reference even if the lock had already lapsed, so the next acquire
     * always builds a fresh lock.
     */
    public void setWakeLockHeld(boolean held) {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (held) {
            if (wakeLock == null || !wakeLock.isHeld()) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the screen may turn off. The tag
                // is the package name followed by :modbus, and acquire has no timeout.
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":modbus");
                wakeLock.acquire();
            } else {
                return;
            }
        } else if (wakeLock != null) {
            // release() on a reference-counted lock that is not held throws, so an unheld lock is
            // only forgotten, not released.
            if (!wakeLock.isHeld()) {
                wakeLock = null;
            }
            if (wakeLock != null) {
                wakeLock.release();
            }
            wakeLock = null;
        } else {
            wakeLock = null;
        }
        this.wakeLock = wakeLock;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service is driven only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Attaches the application context rather than the service, so the runtime does not hold
        // on to this Service instance.
        ModbusRuntime.INSTANCE.attach(getApplicationContext());
        NotificationManager mgr = getSystemService(NotificationManager.class);
        // Low importance, so the notification appears without sound.
        NotificationChannel channel = new NotificationChannel(
                "tms_modbus_service", "TMS Modbus", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Modbus TCP");
        channel.setShowBadge(false);
        mgr.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        ModbusRuntime runtime = ModbusRuntime.INSTANCE;
        // The reset happens under runtime.lock, the same lock onStartCommand uses to test running,
        // so a start that races with destroy sees either the old state or the cleared one.
        synchronized (runtime.lock) {
            runtime.running = false;
            runtime.generation += 1L;
            runtime.activeCount = 0;
        }
        // The cancel task runs on the runtime executor, so onDestroy does not wait for it.
        runtime.executor.execute(new FutureCanceller(runtime, (byte) 24));
        setWakeLockHeld(false);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tapping the notification opens the app's launch activity. If the package has no launcher
        // entry, the notification has no content intent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        boolean keepAwake = false;
        PendingIntent pendingIntent;
        if (launchIntent != null) {
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = null;
        }
        NotificationBuilder builder = new NotificationBuilder(this, "tms_modbus_service");
        builder.notification.icon = android.R.drawable.stat_notify_sync;
        builder.contentTitle = NotificationBuilder.limitText("TMS Modbus");
        builder.contentText = NotificationBuilder.limitText("TCP");
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.category = "service";
        builder.contentIntent = pendingIntent;
        Notification notification = builder.build();
        // Foreground status is claimed with notification id 2401 on every start command, before
        // the server is touched.
        startForeground(2401, notification);
        ModbusRuntime runtime = ModbusRuntime.INSTANCE;
        boolean started;
        // Only the call that changes running from false to true starts the server; repeated start
        // commands leave the running server as it is.
        synchronized (runtime.lock) {
            if (runtime.running) {
                started = false;
            } else {
                runtime.running = true;
                started = true;
            }
        }
        if (started) {
            runtime.startServer(true);
        }
        synchronized (runtime.lock) {
            ModbusServer server = runtime.server;
            // keepAwake is read under the lock. With no server or with the option off, the wake
            // lock is released.
            if (server != null && server.options.keepAwake) {
                keepAwake = true;
            }
        }
        setWakeLockHeld(keepAwake);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public static final int DEFAULT_FLAGS = 0;
}
