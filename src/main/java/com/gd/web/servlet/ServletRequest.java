/*
 * Adapts an HttpServletRequest to the WebRequest base. Most getters delegate to the wrapped
 * request, while parameters, servlet path and path info are held here. setRequest must run before
 * any delegating call. prepareParameters fills parameterMap from the container, and setServletPath
 * splits the inner URI into servlet path and path info. The framework session id is a servlet
 * session attribute, created on demand.
 */
package com.gd.web.servlet;

import com.gd.magic.MagicException;
import com.gd.magic.Response;
import com.gd.web.WebRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Request over a servlet request. The framework's session id is kept in the servlet session
 * under "session_id".
 */
public class ServletRequest extends WebRequest
{
	static final String SESSION_ID = "session_id";

	HttpServletRequest sreq;
	ServletResponse response;
	String servletPath;
	String pathInfo;

	public void setRequest(HttpServletRequest sreq, ServletResponse response)
	{
		this.sreq = sreq;
		this.response = response;
	}

	public String getHeader(String name)
	{
		return sreq.getHeader(name);
	}

	/**
	 * The request URI without the web application's context path.
	 */
	public String getInnerContextPath()
	{
		// The context path is dropped by its length, so URI /app/user/list with context /app gives
		// /user/list.
		return sreq.getRequestURI().substring(sreq.getContextPath().length());
	}

	public int getContentLength()
	{
		return sreq.getContentLength();
	}

	public String getContentType()
	{
		return sreq.getContentType();
	}

	public String getCookie(String key)
	{
		Cookie[] cookies = sreq.getCookies();
		if (cookies == null)
			return null;
		for (Cookie cookie : cookies)
		{
			if (key.equals(cookie.getName()))
			{
				try
				{
					// The first cookie with a matching name wins, and its value is URL-decoded
					// with the request encoding.
					return URLDecoder.decode(cookie.getValue(), getEncoding());
				}
				catch (UnsupportedEncodingException uee)
				{
					throw new MagicException(uee);
				}
			}
		}
		return null;
	}

	public String getEncoding()
	{
		String encoding = sreq.getCharacterEncoding();
		// UTF-8 is used when the request declares no character encoding.
		return encoding == null ? "UTF-8" : encoding;
	}

	public InputStream getInputStream() throws IOException
	{
		return sreq.getInputStream();
	}

	public String getMethod()
	{
		return sreq.getMethod();
	}

	public String getServletPath()
	{
		return servletPath;
	}

	public Map getParameterMap()
	{
		return parameterMap;
	}

	public String getPathInfo()
	{
		return pathInfo;
	}

	public String getRemoteAddr()
	{
		return sreq.getRemoteAddr();
	}

	public String getRequestURI()
	{
		return sreq.getRequestURI();
	}

	public Response getResponse()
	{
		return response;
	}

	public String getSessionId()
	{
		// getSession(true) creates a servlet session if none exists. The result is null until
		// newSession stores an id.
		return (String) sreq.getSession(true).getAttribute(SESSION_ID);
	}

	public void newSession(String sessionId)
	{
		if (sessionId == null)
			sreq.getSession(true).removeAttribute(SESSION_ID);
		else
			sreq.getSession(true).setAttribute(SESSION_ID, sessionId);
	}

	/**
	 * Takes the container's parameters; a multipart body is left for prepareMultiPart.
	 */
	@SuppressWarnings("unchecked")
	public void prepareParameters() throws IOException
	{
		// The container's map is copied into a HashMap, so parameters added later through
		// WebRequest change only this copy.
		parameterMap = new HashMap(sreq.getParameterMap());
	}

	/**
	 * The path of the matching handle; the rest of the inner URI becomes the path info.
	 */
	public void setServletPath(String path)
	{
		String uri = getInnerContextPath();
		// For example, inner URI /svc/user/list with path /svc sets path info /user/list. A path
		// equal to the whole URI leaves path info null.
		if (!uri.startsWith(path))
			throw new MagicException("错误的servletPath:" + path + ",requestURI=" + uri);
		servletPath = path;
		pathInfo = uri.substring(path.length());
		if (pathInfo.length() == 0)
			pathInfo = null;
	}

	public String getContextPath()
	{
		return sreq.getContextPath();
	}
}
