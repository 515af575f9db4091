/*
 * Presents capture result info that forwards each query to a delegate when one exists and
 * otherwise returns fixed defaults. The tag is always this object's own, never the delegate's. The
 * timestamp falls back to a stored value before giving up.
 */
package unnamed;

public final class FallbackFrameInfo implements CaptureResultInfo
{
    public final CaptureResultInfo delegate;
    /**
     * A value of -1 means that no fallback timestamp is available.
     */
    public final long fallbackTimestampNs;
    public final CaptureTag tag;
    
    public FallbackFrameInfo(final CaptureResultInfo delegate, final CaptureTag tag, final long fallbackTimestampNs) {
        this.delegate = delegate;
        this.tag = tag;
        this.fallbackTimestampNs = fallbackTimestampNs;
    }
    
    @Override
    public final CaptureTag getTag() {
        return this.tag;
    }
    
    @Override
    public final int getCaptureMode() {
        final CaptureResultInfo delegate = this.delegate;
        if (delegate != null) {
            return delegate.getCaptureMode();
        }
        // Without a delegate the capture mode defaults to 1.
        return 1;
    }
    
    @Override
    public final long getTimestamp() {
        final CaptureResultInfo delegate = this.delegate;
        if (delegate != null) {
            return delegate.getTimestamp();
        }
        final long fallbackTimestampNs = this.fallbackTimestampNs;
        // The delegate's timestamp wins, then this fallback. For example, with no delegate and a
        // fallback of 5000 the result is 5000.
        if (fallbackTimestampNs != -1L) {
            return fallbackTimestampNs;
        }
        // With neither a delegate nor a fallback, the failure is reported through Errors and
        // 0 is returned, so a caller cannot tell 0 from a missing timestamp.
        Errors.reportFailure("No timestamp is available.");
        return 0L;
    }
    
    @Override
    public final AfState getAfState() {
        final CaptureResultInfo delegate = this.delegate;
        if (delegate != null) {
            return delegate.getAfState();
        }
        // Without a delegate the AF, AWB and AE states each report UNKNOWN.
        return AfState.UNKNOWN;
    }
    
    @Override
    public final AwbState getAwbState() {
        final CaptureResultInfo delegate = this.delegate;
        if (delegate != null) {
            return delegate.getAwbState();
        }
        return AwbState.UNKNOWN;
    }
    
    @Override
    public final AeState getAeState() {
        final CaptureResultInfo delegate = this.delegate;
        if (delegate != null) {
            return delegate.getAeState();
        }
        return AeState.UNKNOWN;
    }
}
