/* A scan session's counter (a) and busy flag (b). */
package app.tauri.barcodescanner;

public final class ScanSession {
  public int a;
  public boolean b;
}
