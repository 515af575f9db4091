/*
 * Stand-in for the app's Rust core as the Android side sees it: its natives live in the small
 * library built from stubs/native/rust_core.c, which records every call it receives.
 */
package tms.zipptork;

public final class Rust {
    private Rust() {}

    public static native void handleReceivedTitle(int webViewId, String title);

    /** The calls the Rust core stand-in received since the last read, one line each. */
    public static native String[] recordedCalls();
}
