/*
 * Collects a notification title, a map of messages and an optional locale from a Tauri command and
 * packs them into AlertSettings. The title and messages default to empty values, while the locale
 * stays null unless set.
 */
package tms.zipptork.usb;

import app.tauri.annotation.InvokeArg;

import java.util.Map;

import kotlin.collections.MapsKt;

import unnamed.AlertSettings;

@InvokeArg
public final class ConfigureSensorFaultNotificationsArgs {
    private String title = "";

    private Map<String, String> messages = MapsKt.emptyMap();

    private String locale;

    public String getLocale() {
        return locale;
    }

    public Map<String, String> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }

    public void setLocale(String value) {
        locale = value;
    }

    public void setMessages(Map<String, String> value) {
        messages = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    /**
     * Builds the settings from the fields as they stand, then calls validate on them. This method
     * adds no checks of its own.
     */
    public AlertSettings validated() {
        AlertSettings settings = new AlertSettings(title, messages, locale);
        settings.validate();
        return settings;
    }
}
