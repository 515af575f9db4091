/*
 * Exposes a frame's capture tag, rotation, timestamp in nanoseconds and format.
 */
package unnamed;

public interface FrameInfo
{
    CaptureTag tag();
    
    int rotation();
    
    long timestampNs();
    
    int format();
}
