/*
 * Takes an optional list of alert kind names and normalizes each name to the key that
 * AlertKinds.parse returns for it, with duplicates removed.
 */
package tms.zipptork.usb;

import app.tauri.annotation.InvokeArg;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import unnamed.AlertKinds;

@InvokeArg
public final class ClearSensorFaultNotificationsArgs {
    private List<String> kinds;

    public List<String> getKinds() {
        return kinds;
    }

    public void setKinds(List<String> value) {
        kinds = value;
    }

    public List<String> validated() {
        List<String> values = kinds;
        // A null list yields null rather than an empty list.
        if (values == null) {
            return null;
        }
        List<String> parsed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
        for (String value : values) {
            // Every name goes through AlertKinds.parse first, so two inputs that parse to the same
            // key become one entry after distinct.
            parsed.add(AlertKinds.parse(value).key);
        }
        return CollectionsKt.distinct(parsed);
    }
}
