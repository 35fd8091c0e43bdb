/*
 * Server-independent answer to a Request: status, headers, cookies, content type, encoding, locale
 * and length. The body is written through either a byte stream or a PrintWriter, and cookies use
 * the servlet Cookie type.
 */
package com.gd.magic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;

/**
 * The answer to a Request.
 */
public interface Response
{
	public void addCookie(Cookie cookie);

	public void addHeader(String name, String value);

	public boolean containsHeader(String name);

	public String getCharacterEncoding();

	public String getContentType();

	public Locale getLocale();

	public OutputStream getOutputStream() throws IOException;

	public PrintWriter getWriter() throws IOException;

	public boolean isCommitted();

	public void setCharacterEncoding(String encoding);

	public void setContentLength(int length);

	public void setContentType(String contentType);

	public void setHeader(String name, String value);

	public void setLocale(Locale locale);

	public void setStatus(int status);
}
