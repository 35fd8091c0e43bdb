package com.gd.web.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream that can also read line by line, as the multipart parser needs.
 */
public class BufferedInputStream extends InputStream
{
    public BufferedInputStream(InputStream in, int bufSize)
    {
        this.in = in;
        buf = new byte[bufSize];
    }

    /**
     * Refills the buffer; false at the end of the stream.
     */
    private boolean fill() throws IOException
    {
        pos = 0;
        count = in.read(buf, 0, buf.length);
        if (count < 0)
        {
            count = 0;
            return false;
        }
        return true;
    }

    public int read() throws IOException
    {
        if (pos >= count && !fill())
            return -1;
        return buf[pos++] & 0xff;
    }

    public int read(byte b[], int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        if (pos >= count && !fill())
            return -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /**
     * Reads up to len bytes, stopping after the first '\n', which is kept. Returns the count, or
     * -1 at the end of the stream.
     */
    public int readLine(byte b[], int off, int len) throws IOException
    {
        int total = 0;
        while (total < len)
        {
            if (pos >= count && !fill())
                break;
            byte c = buf[pos++];
            b[off + total++] = c;
            if (c == '\n')
                break;
        }
        return total == 0 && len > 0 ? -1 : total;
    }

    public void close() throws IOException
    {
        in.close();
    }

    private InputStream in;
    private byte[] buf;
    private int pos;
    private int count;
}
