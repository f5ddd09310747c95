/*
 * Feeds an upload body to Cronet from a file channel that is obtained lazily from the
 * FileChannelSource. getLength, read and rewind all go through openChannel, where a volatile check
 * plus a lock let concurrent first calls share one channel. close closes the channel only if one
 * was opened.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;

public final class FileUploadProvider extends UploadDataProvider {

    public final FileChannelSource source;
    public final Object lock = new Object();

    public volatile FileChannel channel;

    public FileUploadProvider(FileChannelSource fileSource) {
        this.source = fileSource;
    }

    @Override
    public final void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    public final FileChannel openChannel() throws IOException {
        // Fast return to avoid expensive synchronization.
        if (channel != null) {
            return channel;
        }

        synchronized (lock) {
            // Create the file channel if it does not exist.
            if (channel == null) {
                channel = source.getChannel();
            }
        }

        return channel;
    }

    @Override
    public final long getLength() throws IOException {
        return openChannel().size();
    }

    @Override
    public final void read(UploadDataSink uploadDataSink, ByteBuffer byteBuffer) throws IOException {
        if (!byteBuffer.hasRemaining()) {
            throw new IllegalStateException("Cronet passed a buffer with no bytes remaining");
        }

        FileChannel fileChannel = openChannel();
        int i = 0;
        // A zero-byte read repeats the loop; the loop ends once any bytes arrive or at end of
        // file.
        while (i == 0) {
            int read = fileChannel.read(byteBuffer);
            if (read == -1) {
                break;
            }
            i += read;
        }

        // The chunk is always reported as not final, even at end of file.
        uploadDataSink.onReadSucceeded(false);
    }

    @Override
    public final void rewind(UploadDataSink uploadDataSink) throws IOException {
        // Rewind moves the shared channel back to byte 0, so the next upload attempt resends the
        // body from the start.
        openChannel().position(0);
        uploadDataSink.onRewindSucceeded();
    }
}
