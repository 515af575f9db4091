/*
 * Receives a Bluetooth LE write request and turns it into a raw byte frame. The request is a
 * device address, a list of integers and a request time in nanoseconds. The frame method checks
 * the list's length and each value's range. On a failed check it reports an error code through
 * Errors and returns null instead of a frame.
 */
package tms.zipptork.ble;

import app.tauri.annotation.InvokeArg;

import java.util.List;

import kotlin.collections.CollectionsKt;

import unnamed.Errors;

@InvokeArg
public final class BleWriteArgs {
    private String address = "";

    private List<Integer> bytes = CollectionsKt.emptyList();

    private long requestedAtNs;

    /**
     * Returns null after reporting unless the list has exactly 19 entries, each from 0 to 255
     * inclusive.
     */
    public byte[] frame() {
        if (bytes.size() != 19) {
            Errors.reportInvalid("BLE_FRAME_LENGTH_INVALID");
            return null;
        }
        for (int item : bytes) {
            // Entries are unsigned byte values, so 255 is accepted and 256 or -1 is rejected with
            // its own error code.
            if (item < 0 || item >= 256) {
                Errors.reportInvalid("BLE_FRAME_BYTE_INVALID");
                return null;
            }
        }
        byte[] frame = new byte[bytes.size()];
        for (int i = 0; i < frame.length; i++) {
            // The cast keeps the low eight bits, so the entry 200 becomes the signed byte -56 and
            // 255 becomes -1.
            frame[i] = (byte) bytes.get(i).intValue();
        }
        return frame;
    }

    public String getAddress() {
        return address;
    }

    public List<Integer> getBytes() {
        return bytes;
    }

    public long getRequestedAtNs() {
        return requestedAtNs;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBytes(List<Integer> value) {
        bytes = value;
    }

    public void setRequestedAtNs(long value) {
        requestedAtNs = value;
    }
}
