package com.gd.web.fastcgi;

import com.gd.magic.MagicException;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

/**
 * Writes go straight to FcgiOutputStream, bypassing PrintWriter's own buffering. Text is encoded
 * with the request's encoding, the charset the header line declares.
 */
public class FcgiWriter extends PrintWriter {

	FcgiOutputStream stream;
	static final Logger logger = Logger.getLogger(FcgiWriter.class);
	public FcgiWriter(FcgiOutputStream stream) {
		super(stream);
		this.stream = stream;
	}

	
	@Override
	public void close() {

		try {
			super.flush();
			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * FcgiOutputStream.flush does nothing: output leaves only when its buffer fills or when the
	 * stream is closed.
	 */
	@Override
	public void flush() {
		super.flush();
	}

	@Override
	public void print(String s) {
		if (s == null) {
			s = "";
		}
		try {
			stream.write(s.getBytes(stream.request.getEncoding()));
		} catch (IOException ioe) {
			// PrintWriter methods cannot throw IOException, so it is wrapped in a MagicException.
			throw new MagicException(ioe);
		}

	}

	@Override
	public void println(String x) {
		this.print(x);
		try {
			// Each line ends with "\r\n".
			stream.write('\r');
			stream.write('\n');
		} catch (IOException ioe) {
			throw new MagicException(ioe);
		}
	}

	/**
	 * PrintWriter hands print(char) to write(int) and the line end of its other println calls to
	 * println(). Both go to the stream like print(String), so they keep their place in the output.
	 */
	@Override
	public void println() {
		this.println("");
	}

	@Override
	public void write(int c) {
		this.print(String.valueOf((char) c));
	}

	/**
	 * Unlike the other write methods, this one lets IOException propagate.
	 */
	public void write(byte[] b) throws IOException {
		stream.write(b);
	}

	public void write(byte[] b,int off,int len){
		try{
			stream.write(b,off,len);
		}catch (IOException e){
			throw new MagicException(e);
		}
	}
	@Override
	public void write(char[] cbuf, int off, int len) {
		this.print(new String(cbuf,off,len));
	}

	@Override
	public void write(String s) {
		if (s == null) {
			s = "";
		}
		try {
			stream.write(s.getBytes(stream.request.getEncoding()));
		} catch (IOException ioe) {
			throw new MagicException(ioe);
		}
	}

	@Override
	public void write(String s, int off, int len) {
		if (s == null) {
			s = "";
		}
		s=s.substring(off,off+len);
		try {
			stream.write(s.getBytes(stream.request.getEncoding()));
		} catch (IOException ioe) {
			throw new MagicException(ioe);
		}
	}

	
}
