/*
 * The barcode scanner plug-in: scan posts a ScanTask that starts a scan on the single visible
 * WebView, cancel posts the ScanTask that ends it, and the permission commands report and request
 * the camera permission. One scan runs at a time; f is the id of the running session.
 */
package app.tauri.barcodescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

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

import unnamed.HostActivity;

@TauriPlugin(permissions = {@Permission(alias = "camera", strings = {Manifest.permission.CAMERA})})
public final class BarcodeScannerPlugin extends Plugin {
  /** The activity that hosts the scan. */
  public final Context d;
  public final ScanSession e = new ScanSession();
  /** Id of the running session. */
  public int f;
  public ScanHost g;
  /** Frames of the open camera, or null. */
  public CameraFrames.Camera camera;
  public Invoke q;
  /** Format name to the decoder's format code. */
  public final Map<String, Integer> p = new HashMap<>();

  public static final class ScanHost {
    public final HostActivity a;
    public final WebView b;

    public ScanHost(HostActivity activity, WebView webView) {
      this.a = activity;
      this.b = webView;
    }
  }

  public BarcodeScannerPlugin(Activity activity) {
    super(activity);
    this.d = activity;
    for (BarcodeFormat format : BarcodeFormat.values()) {
      p.put(format.name(), format.ordinal());
    }
  }

  @Command
  public void scan(Invoke invoke) {
    HostActivity activity = (HostActivity) d;
    activity.runOnUiThread(new ScanTask(this, invoke, activity));
  }

  @Command
  public void cancel(Invoke invoke) {
    HostActivity activity = (HostActivity) d;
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
  public void k(ScanHost host, String direction, boolean windowed) {
    camera = CameraFrames.open(direction);
  }

  /** Ends session id if it is still the running one. */
  public void j(int id) {
    if (id != f || !e.b) {
      return;
    }
    e.b = false;
    if (camera != null) {
      camera.close();
    }
    camera = null;
    g = null;
    q = null;
  }

  /** Ends the running session. */
  public void h() {
    j(f);
  }
}
