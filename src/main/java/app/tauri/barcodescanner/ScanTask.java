/*
 * Carries out one of two barcode-scanner actions as a Runnable: starting a scan or cancelling one,
 * chosen by which constructor built it. The start path checks the session flag, camera hardware
 * and permission, the single visible web view under the activity's content view, and the
 * activity's lifecycle. It then claims the session, records the host and the pending invoke on the
 * plugin, and posts the chosen formats to the UI thread. The cancel path acts only when the
 * plugin's recorded host belongs to the same activity, and answers the pending invoke with
 * "cancelled".
 */
package app.tauri.barcodescanner;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.core.view.ViewGroupKt;
import androidx.lifecycle.Lifecycle;

import app.tauri.PermissionState;
import app.tauri.plugin.Invoke;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import unnamed.Errors;
import unnamed.FrameDecodeTask;

public final class ScanTask implements Runnable {
  private final BarcodeScannerPlugin plugin;
  private final ComponentActivity activity;
  private final Invoke invoke;
  // 0 starts a scan, 1 cancels the running one
  private final byte mode;

  /**
   * Passing invoke before activity selects mode 0. The other constructor takes the same three
   * values with activity first and selects mode 1, so argument order alone decides the action.
   */
  public ScanTask(BarcodeScannerPlugin plugin, Invoke invoke, ComponentActivity activity) {
    this.mode = 0;
    this.plugin = plugin;
    this.invoke = invoke;
    this.activity = activity;
  }

  public ScanTask(BarcodeScannerPlugin plugin, ComponentActivity activity, Invoke invoke) {
    this.mode = 1;
    this.plugin = plugin;
    this.activity = activity;
    this.invoke = invoke;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        {
          ScanSession scanSession = plugin.session;
          // A session already flagged in scanSession.busy is answered with "scan busy" at the end
          // of this branch, without checking the camera.
          if (!scanSession.busy) {
            if (plugin
                    .activity.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && (plugin.getPermissionStates().get("camera") == PermissionState.GRANTED)) {
              WebView webView = null;
              // With no content view the web view stays null, and the call fails below with
              // "camera unavailable".
              ViewGroup rootView = activity.findViewById(android.R.id.content);
              if (rootView != null) {
                Sequence<View> webViews =
                    SequencesKt.filter(
                        ViewGroupKt.getDescendants(rootView),
                        element -> element instanceof WebView);
                Iterator<View> iterator = webViews.iterator();
                // only a single attached and visible web view is accepted
                boolean hasExactlyOne = false;
                WebView singleOrNull = null;
                // Example: with visible views A and B, A is taken on the first pass; on B,
                // singleOrNull resets to null and the loop stops, so the scan is refused. Hidden
                // or detached views are skipped and do not count.
                while (iterator.hasNext()) {
                  WebView webview = (WebView) iterator.next();
                  if (!webview.isAttachedToWindow() || !webview.isShown()) {
                    continue;
                  }
                  if (hasExactlyOne) {
                    singleOrNull = null;
                    break;
                  }
                  hasExactlyOne = true;
                  singleOrNull = webview;
                }
                webView = singleOrNull;
              }
              // The activity must be at least STARTED and neither finishing nor destroyed, so this
              // path does not start a scan behind a paused or closing screen.
              if (!activity.isFinishing()
                  && !activity.isDestroyed()
                  && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                if (webView != null) {
                  ScanOptions scanOptions =
                      invoke.parseArgs(ScanOptions.class);
                  BarcodeScannerPlugin.ScanHost scanHost =
                      new BarcodeScannerPlugin.ScanHost(activity, webView);
                  // The flag is checked again before it is claimed. The counter is
                  // pre-incremented, so if scanSession.counter was 3, the value 4 is stored in
                  // plugin.sessionId for this session.
                  if (!scanSession.busy) {
                    scanSession.busy = true;
                    plugin.sessionId = ++scanSession.counter;
                    plugin.scanHost = scanHost;
                    plugin.pendingInvoke = invoke;
                    try {
                      String cameraDirection = scanOptions.getCameraDirection();
                      // A missing direction defaults to "back".
                      if (cameraDirection == null) {
                        cameraDirection = "back";
                      }
                      plugin.openCamera(scanHost, cameraDirection, scanOptions.getWindowed());
                      ArrayList<Integer> barcodeFormats = new ArrayList<>();
                      String[] formats = scanOptions.getFormats();
                      if (formats == null) {
                        formats = new String[0];
                      }
                      // Null formats become an empty list, and names with no entry in
                      // plugin.formatCodes are dropped without error.
                      for (String format : formats) {
                        Integer code = plugin.formatCodes.get(format);
                        if (code != null) {
                          barcodeFormats.add(code);
                        }
                      }
                      activity.runOnUiThread(
                          new FrameDecodeTask(activity, plugin, barcodeFormats, (byte) 1));
                    } catch (Exception e) {
                      plugin.endSession(plugin.sessionId);
                    }
                  } else {
                    Errors.reportFailure("scan busy");
                  }
                } else {
                  invoke.reject("camera unavailable", null);
                }
              } else {
                invoke.reject("camera unavailable", null);
              }
            } else {
              invoke.reject("camera unavailable", null);
            }
          } else {
            invoke.reject("scan busy", null);
          }
          break;
        }

      default:
        {
          BarcodeScannerPlugin.ScanHost scanHost = plugin.scanHost;
          // With no recorded host, or a host owned by another activity, this call completes via
          // invoke.resolve() and the running session is left untouched.
          if ((scanHost != null ? scanHost.activity : null) != activity) {
            invoke.resolve();
            return;
          }
          // Read before plugin.endSession() runs, so the answer goes to the invoke recorded now,
          // whatever plugin.endSession() changes.
          Invoke pendingInvoke = plugin.pendingInvoke;
          try {
            plugin.endSession();
            if (pendingInvoke != null) {
              pendingInvoke.reject("cancelled", null);
            }
            invoke.resolve();
          } catch (Exception ex) {
            if (pendingInvoke != null) {
              pendingInvoke.reject("cleanup failed", null);
            }
            invoke.reject("cleanup failed", null);
          }
          break;
        }
    }
  }
}
