/*
 * Wraps a socket's input as a FrameInputStream. When transport tracing is on, it copies the bytes
 * it reads into a capture buffer created as FrameCapture(254), up to the buffer's limit. Calling
 * flushFrameLog after a frame's reads logs the captured bytes as hex and resets the capture for
 * the next frame. Read timeouts are set directly on the underlying socket.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

public final class SocketConnection extends FrameInputStream
{
    public final FrameCapture captureBuffer;
    public final SocketInput input;
    public ViewModelKeys keys;
    
    public SocketConnection(final Socket socket) throws IOException {
        this.keys = new ViewModelKeys((byte)16);
        this.captureBuffer = new FrameCapture(254);
        this.input = new SocketInput(socket);
    }
    
    public final void flushFrameLog() {
        // Nothing is logged when tracing is off or when no bytes were captured.
        if (TransportLog.isTraceEnabled() && this.captureBuffer.buffer.size() > 0) {
            final byte[] frame = this.captureBuffer.buffer.toByteArray();
            TransportLog.logger.info("Frame recv: " + ByteStrings.toHex(frame));
            final Iterator iterator = ((ArrayList)this.keys.value).iterator();
            // Both buffers are reset only when keys holds no entries. With any entry,
            // ErrorReporter.raise is called and the captured bytes are kept.
            if (!iterator.hasNext()) {
                this.captureBuffer.buffer.reset();
                this.captureBuffer.mirror.reset();
            }
            else {
                iterator.next();
                ErrorReporter.raise();
            }
        }
    }
    
    public final void setReadTimeout(final int timeoutMs) {
        try {
            this.input.socket.setSoTimeout(timeoutMs);
        }
        catch (final SocketException ex) {
            // A failure to set the timeout is only logged, so the call returns normally without
            // the new timeout.
            TransportLog.logger.warning(ex.getLocalizedMessage());
        }
    }
    
    @Override
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        final int read = this.input.read(b, off, len);
        if (TransportLog.isTraceEnabled()) {
            final FrameCapture captureBuffer = this.captureBuffer;
            final CaptureStream buffer = captureBuffer.buffer;
            // Copies at most the remaining room. With a limit of 254, 250 bytes held and a 10-byte
            // read, room is 4, so only 4 bytes are kept, while the caller still gets all 10.
            final int room = captureBuffer.limit - buffer.size();
            // End of stream (-1) captures nothing.
            if (room > 0 && read > 0) {
                buffer.write(b, off, (read < room) ? read : room);
            }
        }
        return read;
    }
    
    @Override
    public final int read() throws IOException {
        final int read = this.input.read();
        if (TransportLog.isTraceEnabled()) {
            final FrameCapture captureBuffer = this.captureBuffer;
            final CaptureStream buffer = captureBuffer.buffer;
            // Appends only while the buffer holds fewer bytes than its limit. Once the buffer is
            // full, further single-byte reads are returned but not captured.
            if (buffer.size() < captureBuffer.limit) {
                buffer.write(read);
            }
        }
        return read;
    }
}
