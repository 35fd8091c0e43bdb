/*
 * The response side of an FcgiRequest. It keeps content type, encoding, length and locale only as
 * stored values. Header, cookie and status calls do nothing, and isCommitted always returns false.
 * FcgiService assigns the output stream and the writer directly.
 */
package com.gd.web.fastcgi;

import com.gd.magic.Response;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;

public class FcgiResponse implements Response {

	/**
	 * This stays null until FcgiService creates it after the parameters are read.
	 */
	FcgiOutputStream outputStream;
	PrintWriter writer;
	FcgiRequest req;
	String contentType;
	/**
	 * This is separate from the request's encoding, which is the one the stream and writer
	 * actually use, so setCharacterEncoding leaves the output bytes unchanged.
	 */
	String encoding="UTF-8";
	int contentLength;
	Locale locale;

	FcgiResponse(FcgiRequest req) {
		this.req = req;
	}
	
	@Override
	public void addCookie(Cookie cookie) {
	}

	@Override
	public void addHeader(String name, String value) {

	}

	@Override
	public boolean containsHeader(String name) {
		return false;
	}

	@Override
	public String getCharacterEncoding() {
		return encoding;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() {
		return writer;
	}

	@Override
	public boolean isCommitted() {
		return false;
	}
	@Override
	public void setCharacterEncoding(String encoding) {
		this.encoding=encoding;
	}

	@Override
	public void setContentLength(int contentLength) {
		// The value is only stored. The header that FcgiOutputStream writes does not include it.
		this.contentLength=contentLength;

	}

	@Override
	public void setContentType(String contentType) {
		this.contentType=contentType;
	}

	@Override
	public void setHeader(String name, String value) {
	}

	@Override
	public void setLocale(Locale locale) {
		this.locale=locale;
	}


	public void setOutputStream(FcgiOutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public void setWriter(PrintWriter writer) {
		this.writer = writer;
	}

	@Override
	public void setStatus(int status) {
	}

}
