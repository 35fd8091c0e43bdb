/*
 * Caps reads from a wrapped buffered stream at a fixed byte count, returning -1 once that many
 * bytes have been consumed even if the source still has more. All three read methods update the
 * same totalRead counter, so mixing them never reads past totalExpected.
 */
package com.gd.web.multipart;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream
{

    public LimitedInputStream(BufferedInputStream in, int totalExpected)
    {
        totalRead = 0;
        this.in = in;
        this.totalExpected = totalExpected;
    }

    public int read() throws IOException
    {
        if (totalRead >= totalExpected)
            return -1;
        int result = in.read();
        if (result != -1)
            totalRead++;
        return result;
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        // Each request is shrunk to the bytes remaining: with 10 expected and 8 already read, a
        // 100-byte request asks the source for only 2.
        int left = totalExpected - totalRead;
        if (left <= 0)
            return -1;
        int result = in.read(b, off, Math.min(left, len));
        if (result > 0)
            totalRead += result;
        return result;
    }

    public int readLine(byte b[], int off, int len) throws IOException
    {
        int left = totalExpected - totalRead;
        if (left <= 0)
            return -1;
        int result = in.readLine(b, off, Math.min(left, len));
        if (result > 0)
            totalRead += result;
        return result;
    }

    private BufferedInputStream in;
    private int totalExpected;
    private int totalRead;
}
