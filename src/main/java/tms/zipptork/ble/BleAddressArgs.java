/*
 * Holds the Bluetooth LE device address that a Tauri command passes in; it stays an empty string
 * until set.
 */
package tms.zipptork.ble;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class BleAddressArgs {
    private String address = "";

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
