/*
 * A Request that holds only cookies, kept in memory; every other query returns null or zero, and
 * every setter or preparation method does nothing.
 */
package com.gd.magic;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TestRequest implements Request
{
	public String getHeader(String name)
	{
		return null;
	}

	public String getInnerContextPath()
	{
		return null;
	}

	/**
	 * Each instance has its own map, and setting a key again replaces the earlier value.
	 */
	Map<String, String> cookies = new HashMap<String, String>();

	public int getContentLength()
	{
		return 0;
	}

	public String getContentType()
	{
		return null;
	}

	public String getCookie(String key)
	{
		return this.cookies.get(key);
	}

	public String getEncoding()
	{
		return null;
	}

	public FileReceiver getFile(String fileName)
	{
		return null;
	}

	public InputStream getInputStream() throws IOException
	{
		return null;
	}

	public String getParameter(String param)
	{
		return null;
	}

	public Map getParameterMap()
	{
		return null;
	}

	public String[] getParameterValues(String key)
	{
		return null;
	}

	public String getPathInfo()
	{
		return null;
	}

	public String getRemoteAddr()
	{
		return null;
	}

	public String getRequestURI()
	{
		return null;
	}

	public Response getResponse()
	{
		return null;
	}

	public String getSessionId()
	{
		return null;
	}

	/**
	 * Does nothing, so MagicHelper.setSession can call it on this request and still store the new
	 * session on the thread.
	 */
	public void newSession(String sessionId)
	{
	}

	public void prepareMultiPart(Map<String, FileReceiver> fileOutputs)
			throws IOException
	{
	}

	public void prepareMultiPart(Map<String, FileReceiver> fileOutputs,
			int bufSize) throws IOException
	{
	}

	public void prepareParameters() throws IOException
	{
	}

	public void setContentType(String contentType)
	{
	}

	/**
	 * Returns the previous value for the key, or null if there was none, as Map.put does.
	 */
	public String setCookie(String key, String value)
	{
		return this.cookies.put(key, value);
	}

	public void setServletPath(String path)
	{
	}

	public String getContextPath()
	{
		return null;
	}
}
