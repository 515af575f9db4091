/*
 * Carries a scan duration in milliseconds for a Tauri command; the duration stays zero unless the
 * caller sets it.
 */
package tms.zipptork.ble;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class BleScanArgs {
    private int durationMs;

    public int getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(int value) {
        durationMs = value;
    }
}
