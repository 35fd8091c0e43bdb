package com.gd.web.fastcgi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * FastCGI record layouts: the 8-byte record header, the end-request body and the name-value pairs
 * of a params stream.
 */
public class FcgiParser {
	public static final int VERSION = 1;
	public static final int HEADER_LEN = 8;

	/**
	 * Writes a record header at pos: version, type, request id, content length, padding length,
	 * reserved.
	 */
	public static void makeHeader(IoBuffer buff, int pos, int type, int requestId, int contentLen, int paddingLen) {
		buff.put(pos, (byte) VERSION);
		buff.put(pos + 1, (byte) type);
		buff.put(pos + 2, (byte) (requestId >> 8));
		buff.put(pos + 3, (byte) requestId);
		buff.put(pos + 4, (byte) (contentLen >> 8));
		buff.put(pos + 5, (byte) contentLen);
		buff.put(pos + 6, (byte) paddingLen);
		buff.put(pos + 7, (byte) 0);
	}

	/**
	 * Writes the 8-byte FCGI_END_REQUEST body at pos: application status (4 bytes), protocol
	 * status, 3 reserved bytes.
	 */
	public static void makeEndrequestBody(IoBuffer buff, int pos, int appStatus, int protocolStatus) {
		buff.put(pos, (byte) (appStatus >> 24));
		buff.put(pos + 1, (byte) (appStatus >> 16));
		buff.put(pos + 2, (byte) (appStatus >> 8));
		buff.put(pos + 3, (byte) appStatus);
		buff.put(pos + 4, (byte) protocolStatus);
		buff.put(pos + 5, (byte) 0);
		buff.put(pos + 6, (byte) 0);
		buff.put(pos + 7, (byte) 0);
	}

	/**
	 * Reads a record header: {type, request id, content length, padding length}.
	 */
	static int[] readHeader(InputStream in) throws IOException {
		byte[] b = new byte[HEADER_LEN];
		readFully(in, b, b.length);
		if (b[0] != VERSION) {
			throw new IOException("FastCGI version " + b[0] + " not supported");
		}
		return new int[] { b[1] & 0xff, ((b[2] & 0xff) << 8) | (b[3] & 0xff),
				((b[4] & 0xff) << 8) | (b[5] & 0xff), b[6] & 0xff };
	}

	static void readFully(InputStream in, byte[] b, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int n = in.read(b, off, len - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}

	/**
	 * Reads name-value pairs until the end of the params stream. A length under 128 takes one
	 * byte, a longer one four with the high bit set. Names and values are UTF-8.
	 */
	public static void readParams(InputStream in, Properties props) throws IOException {
		int nameLen;
		while ((nameLen = readLength(in)) >= 0) {
			int valueLen = readLength(in);
			if (valueLen < 0) {
				throw new EOFException();
			}
			byte[] name = new byte[nameLen];
			readFully(in, name, nameLen);
			byte[] value = new byte[valueLen];
			readFully(in, value, valueLen);
			props.put(new String(name, "UTF-8"), new String(value, "UTF-8"));
		}
	}

	/**
	 * -1 at the end of the stream.
	 */
	private static int readLength(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0 || (b & 0x80) == 0) {
			return b;
		}
		byte[] rest = new byte[3];
		readFully(in, rest, 3);
		return ((b & 0x7f) << 24) | ((rest[0] & 0xff) << 16) | ((rest[1] & 0xff) << 8) | (rest[2] & 0xff);
	}
}
