/*
 * Adapts a servlet container's HttpServletResponse to the framework's Response interface, so
 * framework code can answer a request without using the servlet API directly. Each method passes
 * its arguments to the wrapped response and returns its result as it is, with no state or checks
 * of its own, so null arguments, a committed response or repeated calls behave as the container
 * decides.
 */
package com.gd.web.servlet;

import com.gd.magic.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Response over a servlet response; every call goes to it.
 */
public class ServletResponse implements Response
{
	/**
	 * The wrapped response, set by the constructor; every method delegates to it, so it must be
	 * non-null before any call.
	 */
	HttpServletResponse sres;

	public ServletResponse(HttpServletResponse sres)
	{
		this.sres = sres;
	}

	public void addCookie(Cookie cookie)
	{
		sres.addCookie(cookie);
	}

	public void addHeader(String name, String value)
	{
		sres.addHeader(name, value);
	}

	public boolean containsHeader(String name)
	{
		return sres.containsHeader(name);
	}

	public String getCharacterEncoding()
	{
		return sres.getCharacterEncoding();
	}

	public String getContentType()
	{
		return sres.getContentType();
	}

	public Locale getLocale()
	{
		return sres.getLocale();
	}

	/**
	 * Comes straight from the container, and the servlet API lets a response use either this
	 * stream or getWriter, not both.
	 */
	public OutputStream getOutputStream() throws IOException
	{
		return sres.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException
	{
		return sres.getWriter();
	}

	public boolean isCommitted()
	{
		return sres.isCommitted();
	}

	public void setCharacterEncoding(String encoding)
	{
		sres.setCharacterEncoding(encoding);
	}

	public void setContentLength(int length)
	{
		sres.setContentLength(length);
	}

	public void setContentType(String contentType)
	{
		sres.setContentType(contentType);
	}

	public void setHeader(String name, String value)
	{
		sres.setHeader(name, value);
	}

	public void setLocale(Locale locale)
	{
		sres.setLocale(locale);
	}

	public void setStatus(int status)
	{
		sres.setStatus(status);
	}
}
