/*
 * Declares one native hook that reports whether the app is in the foreground and returns an int.
 */
package tms.zipptork.usb;

public abstract class NativeIngress {
    public static final native int nativeAppLifecycleChanged(boolean foreground);
}
