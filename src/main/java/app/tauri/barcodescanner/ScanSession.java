/* A scan session's counter and busy flag. */
package app.tauri.barcodescanner;

public final class ScanSession {
  public int counter;
  public boolean busy;
}
