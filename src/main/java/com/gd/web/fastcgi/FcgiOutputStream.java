/*
 * Turns bytes written for one request into FastCGI STDOUT records and sends them through a MINA
 * session. The first write of any kind first emits the header lines: an optional Set-Cookie, a
 * Content-type naming the request's encoding, and a blank line. Each buffer leaves room at its
 * start for a record header; flushBuff fills that header in and hands the buffer to the session,
 * and the next write starts a new one. close appends the closing records once and waits until that
 * last write completes. newSession only has an effect when it is called before the first write.
 */
package com.gd.web.fastcgi;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class  FcgiOutputStream extends OutputStream {
	static final Logger logger = Logger.getLogger(FcgiOutputStream.class);
	public boolean isClosed;
	public IoBuffer buff;
	public int buffLen;
	public FcgiRequest request;
	public IoSession session;
	private boolean headerWrited = false;
	String sessionId;

	public FcgiOutputStream(IoSession session, int bufLen, FcgiRequest inReq) {
		this.session =session;
		// A FastCGI record's content length is a 16-bit field, so it is capped at 65535.
		this.buffLen =Math.min(bufLen,65535);
		this.isClosed = false;
		this.request=inReq;
	}

	private IoBuffer allocateBuffer() {
		// Writes stop at position buffLen, so the extra 24 bytes are always free for the three
		// 8-byte pieces that writeCloseRecords appends.
		IoBuffer buff =  IoBuffer.allocate(buffLen + 24/* FCGI_HEADER_LEN+16 */);
		// Content starts after the reserved header so that makeHeader can later fill offset 0.
		buff.position(FcgiParser.HEADER_LEN);
		return buff;
	}

	private void checkWriteHeader() throws IOException {
		if (!headerWrited) {
			// The flag is set before the header writes because they call write, which calls this
			// method again and would otherwise recurse without end.
			headerWrited = true;
			if (sessionId != null) {
				write(("Set-Cookie: session_id=" + sessionId + ";path=/\r\n").getBytes());
			}
			write(("Content-type: text/html;charset=" + request.getEncoding() + "\r\n").getBytes());
			write('\r');
			write('\n');
		}
	}

	@Override
	public void close() throws IOException {
		if (isClosed)
			return;
		writeCloseRecords();
		isClosed = true;
	}

	@Override
	public void flush() {
	}

	public void flushBuff() throws IOException {
		// This counts only content bytes, not the reserved header space.
		int cLen = buff.position() - FcgiParser.HEADER_LEN;
		if (cLen > 0) {
			FcgiParser.makeHeader(buff, 0, 6/* FCGI_STDOUT */, request.requestID, cLen, 0);
			buff.flip();
			session.write(buff);
			// The buffer now belongs to the session, and the next write allocates a fresh one.
			buff = null;
		}
	}

	void newSession(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkWriteHeader();
		if (buff == null) {
			buff = allocateBuffer();
		}

		// This is the fast path when the whole slice fits before position buffLen.
		if (len <= buffLen - buff.position()) {
			buff.put(b, off, len);
			return;
		}

		int bytesMoved = 0;
		while (true) {
			if (buff == null) {
				buff = allocateBuffer();
			}
			if (buff.position() < buffLen) {
				// Example: buffLen 8192, position 8000 and len 500 copy 192 bytes, flush, then
				// copy the remaining 308 bytes into a new buffer.
				int m = Math.min(len - bytesMoved, buffLen - buff.position());
				buff.put(b, off, m);
				bytesMoved += m;
				if (bytesMoved == len) {
					return;
				}
				off += m;
			}
			// Once the stream is closed a full buffer can no longer be sent, so the write fails
			// instead of flushing.
			if(isClosed){
				throw new EOFException();
			}
			flushBuff();
		}

	}

	@Override
	public void write(int c) throws IOException {
		checkWriteHeader();
		if (buff == null) {
			buff = allocateBuffer();
		}
		if (buff.position() != buffLen) {
			buff.put((byte) c);
			return;
		}

		if(isClosed){
			throw new EOFException();
		}
		flushBuff();
		// flushBuff hands the buffer to the session, so start a fresh one
		if (buff == null) {
			buff = allocateBuffer();
		}
		if (buff.position() != buffLen) {
			buff.put((byte) c);
			return;
		}
		throw new EOFException();
	}

	public void writeCloseRecords() throws IOException {
		checkWriteHeader();
		if (buff == null) {
			// With nothing pending, this buffer only has to hold the 24 bytes of closing records.
			buff = IoBuffer.allocate(24);
		} else {
			// Pending content gets its STDOUT header, and the closing records go into the same
			// buffer's spare 24 bytes.
			FcgiParser.makeHeader(buff, 0, 6/* FCGI_STDOUT */, 
					request.requestID, buff.position() - FcgiParser.HEADER_LEN, 0);
		}

		buff.skip(24);
		// An empty STDOUT record marks the end of the stdout stream, followed by END_REQUEST with
		// its 8-byte body carrying appStatus.
		FcgiParser.makeHeader(buff, buff.position() - 24, 6/* FCGI_STDOUT */, request.requestID, 0, 0);
		FcgiParser.makeHeader(buff, buff.position() - 16, 3/* FCGI_END_REQUEST */, request.requestID, 8, 0);
		FcgiParser.makeEndrequestBody(buff, buff.position() - 8, request.appStatus, 0);

		buff.flip();
		WriteFuture lastWriteFuture = session.write(buff);
		if (lastWriteFuture == null) {
			return;
		}
		// This blocks until the last write completes, so close returns only after the response has
		// been sent.
		lastWriteFuture.join();
	}
}
