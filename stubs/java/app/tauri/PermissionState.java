/* Stand-in for the Tauri Android runtime's permission state of one alias. */
package app.tauri;

public enum PermissionState {
    GRANTED,
    DENIED,
    PROMPT
}
