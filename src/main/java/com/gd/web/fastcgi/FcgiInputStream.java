package com.gd.web.fastcgi;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content of the records of one type (the reader type: 4 params, 5 stdin) of one
 * request; an empty record of that type ends the stream. fill reads the begin-request record.
 */
public class FcgiInputStream extends InputStream {
	InputStream in;
	FcgiRequest request;
	int type;
	/** content bytes left in the current record, and its padding */
	int contentLen;
	int paddingLen;
	boolean eof;

	public FcgiInputStream(InputStream in, int bufLen, int type, FcgiRequest request) {
		this.in = new BufferedInputStream(in, bufLen);
		this.type = type;
		this.request = request;
	}

	/**
	 * Reads the next record. A begin-request record sets the request's id, role and keep-alive
	 * flag; records of other types than the reader type are skipped.
	 */
	public void fill() throws IOException {
		int[] h = FcgiParser.readHeader(in);
		if (h[0] == 1 /* FCGI_BEGIN_REQUEST */) {
			byte[] b = new byte[h[2] + h[3]];
			FcgiParser.readFully(in, b, b.length);
			request.requestID = h[1];
			request.role = ((b[0] & 0xff) << 8) | (b[1] & 0xff);
			request.keepConnection = (b[2] & 1) != 0;
			request.isBeginProcessed = true;
		} else if (h[0] == 2 /* FCGI_ABORT_REQUEST */) {
			throw new IOException("FastCGI request aborted");
		} else if (h[0] == type && (request.isBeginProcessed && h[1] == request.requestID)) {
			if (h[2] == 0) {
				eof = true;
				skip(in, h[3]);
			} else {
				contentLen = h[2];
				paddingLen = h[3];
			}
		} else {
			skip(in, h[2] + h[3]);
		}
	}

	private static void skip(InputStream in, int n) throws IOException {
		FcgiParser.readFully(in, new byte[n], n);
	}

	/**
	 * A new reader type starts a new stream.
	 */
	public void setReaderType(int type) {
		this.type = type;
		this.eof = false;
		this.contentLen = 0;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (contentLen == 0) {
			if (eof) {
				return -1;
			}
			fill();
		}
		int n = in.read(b, off, Math.min(len, contentLen));
		if (n < 0) {
			throw new EOFException();
		}
		contentLen -= n;
		if (contentLen == 0) {
			skip(in, paddingLen);
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
