/*
 * Wraps an InputStream and passes its calls through, counting bytes read and logging the count
 * against the total after each read, skip and reset. total is the wrapped stream's available() at
 * construction, which is an estimate and stays 0 if that call throws.
 */
package com.torvirex.Camly.ui.share;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SimpleStream extends InputStream {

    private InputStream stream;
    private long total;
    private long readed;

    public SimpleStream(InputStream stream) {
        this.stream = stream;
        try {
            total = stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }
        notifyRead();
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read() throws IOException {
        int result = stream.read();
        if (result != -1)
            readed++;
        notifyRead();
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int result = stream.read(buffer);
        // Only positive results are counted, so -1 at end of stream and 0 leave readed unchanged.
        if (result > 0)
            readed += result;
        notifyRead();
        return result;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int result = stream.read(buffer, byteOffset, byteCount);
        if (result > 0)
            readed += result;
        notifyRead();
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        // The count restarts at 0 rather than at the marked position.
        readed = 0;
        stream.reset();
        notifyRead();
    }

    private void notifyRead() {
        Log.e("read", "readed=" + readed + " total=" + total);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        long result = stream.skip(byteCount);
        // The value added is skip's return, the number actually skipped, which can be less than
        // byteCount.
        readed += result;
        notifyRead();
        return result;
    }

}
