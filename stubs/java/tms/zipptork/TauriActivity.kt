/* Stand-in for Tauri's generated TauriActivity (the host): the activity the app's MainActivity extends. */
package tms.zipptork

abstract class TauriActivity : WryActivity()
