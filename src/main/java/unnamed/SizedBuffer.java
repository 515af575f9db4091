/*
 * Adds no behavior; its constructor passes the size straight to SizedStore.
 */
package unnamed;

public final class SizedBuffer extends SizedStore {
    public SizedBuffer(final int size) {
        super(size);
    }
}
