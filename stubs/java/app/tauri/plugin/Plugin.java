/*
 * Stand-in for the Tauri Android runtime's plug-in base class. requestPermissionForAliases asks
 * for the Android permissions of the given @TauriPlugin aliases and then calls the named
 * @PermissionCallback; startActivityForResult starts an intent for a result and calls the named
 * @ActivityCallback. Both go through the hosting WryActivity.
 */
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tms.zipptork.WryActivity;

public abstract class Plugin {
    private final Activity host;

    public Plugin(Activity activity) {
        this.host = activity;
    }

    private Permission[] declared() {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        return plugin == null ? new Permission[0] : plugin.permissions();
    }

    /** The state of each declared alias: granted when all its permissions are held. */
    public Map<String, PermissionState> getPermissionStates() {
        Map<String, PermissionState> states = new LinkedHashMap<>();
        for (Permission permission : declared()) {
            boolean granted = true;
            for (String name : permission.strings()) {
                granted &= ContextCompat.checkSelfPermission(host, name) == PackageManager.PERMISSION_GRANTED;
            }
            // An alias not held is always PROMPT here, where Tauri's runtime can also report
            // DENIED.
            states.put(permission.alias(), granted ? PermissionState.GRANTED : PermissionState.PROMPT);
        }
        return states;
    }

    public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callbackName) {
        List<String> names = new ArrayList<>();
        for (Permission permission : declared()) {
            if (Arrays.asList(aliases).contains(permission.alias())) {
                names.addAll(Arrays.asList(permission.strings()));
            }
        }
        ((WryActivity) host).requestPermissionsForResult(
                names.toArray(new String[0]), result -> call(callbackName, invoke));
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        ((WryActivity) host).launchForResult(intent, result -> call(callbackName, invoke, result));
    }

    private kotlin.Unit call(String name, Object... args) {
        try {
            Class<?>[] types = args.length == 1
                    ? new Class<?>[] {Invoke.class}
                    : new Class<?>[] {Invoke.class, ActivityResult.class};
            Method method = getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(this, args);
        } catch (ReflectiveOperationException exception) {
            ((Invoke) args[0]).reject(String.valueOf(exception.getCause() != null ? exception.getCause() : exception), null);
        }
        return kotlin.Unit.INSTANCE;
    }
}
