/*
 * Declares static native hooks for BLE connection changes and incoming bytes. Because they are
 * synchronized, calls to them serialize on the NativeBle class.
 */
package tms.zipptork.ble;

public abstract class NativeBle {
    public static synchronized native int nativeBleConnectionChanged(String address, boolean connected);

    public static synchronized native int nativePushBleBytes(String address, byte[] bytes);
}
