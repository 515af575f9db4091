/*
 * The barcode scanner plug-in: scan posts a ScanTask that starts a scan on the single visible
 * WebView, cancel posts the ScanTask that ends it, and the permission commands report and request
 * the camera permission. One scan runs at a time; sessionId is the id of the running session.
 */
package app.tauri.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import com.google.zxing.BarcodeFormat;

import java.util.HashMap;
import java.util.Map;


@TauriPlugin(permissions = {@Permission(alias = "camera", strings = {Manifest.permission.CAMERA})})
public final class BarcodeScannerPlugin extends Plugin {
  /** The activity that hosts the scan. */
  public final Context activity;
  public final ScanSession session = new ScanSession();
  /** Id of the running session. */
  public int sessionId;
  public ScanHost scanHost;
  /** Frames of the open camera, or null. */
  public CameraFrames.Camera camera;
  public Invoke pendingInvoke;
  /** Format name to the decoder's format code. */
  public final Map<String, Integer> formatCodes = new HashMap<>();

  public static final class ScanHost {
    public final ComponentActivity activity;
    public final WebView webView;

    public ScanHost(ComponentActivity activity, WebView webView) {
      this.activity = activity;
      this.webView = webView;
    }
  }

  public BarcodeScannerPlugin(Activity activity) {
    super(activity);
    this.activity = activity;
    for (BarcodeFormat format : BarcodeFormat.values()) {
      formatCodes.put(format.name(), format.ordinal());
    }
  }

  @Command
  public void scan(Invoke invoke) {
    ComponentActivity activity = (ComponentActivity) this.activity;
    activity.runOnUiThread(new ScanTask(this, invoke, activity));
  }

  @Command
  public void cancel(Invoke invoke) {
    ComponentActivity activity = (ComponentActivity) this.activity;
    activity.runOnUiThread(new ScanTask(this, activity, invoke));
  }

  @Command
  public void checkPermissions(Invoke invoke) {
    Map<String, Object> states = new HashMap<>();
    states.put("camera", getPermissionStates().get("camera").toString().toLowerCase());
    invoke.resolve(states);
  }

  @Command
  public void requestPermissions(Invoke invoke) {
    if (getPermissionStates().get("camera") == PermissionState.GRANTED) {
      checkPermissions(invoke);
    } else {
      requestPermissionForAliases(new String[] {"camera"}, invoke, "onCameraPermissionResult");
    }
  }

  @PermissionCallback
  private void onCameraPermissionResult(Invoke invoke) {
    checkPermissions(invoke);
  }

  /** Opens the camera facing the given direction for the session. */
  public void openCamera(ScanHost host, String direction, boolean windowed) {
    camera = CameraFrames.open(direction);
  }

  /** Ends session id if it is still the running one. */
  public void endSession(int id) {
    if (id != sessionId || !session.busy) {
      return;
    }
    session.busy = false;
    if (camera != null) {
      camera.close();
    }
    camera = null;
    scanHost = null;
    pendingInvoke = null;
  }

  /** Ends the running session. */
  public void endSession() {
    endSession(sessionId);
  }
}
