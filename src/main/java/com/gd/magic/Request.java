/*
 * Server-independent view of an incoming web request. It covers headers, cookies, query and form
 * parameters, the raw body stream, uploaded files as FileReceiver objects and the session id. It
 * also carries its paired Response, and lets callers set the servlet path and content type or
 * start a new session. The two prepareMultiPart forms differ only by an extra int buffer size.
 */
package com.gd.magic;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * A web request as the framework sees it, whatever server brought it.
 */
public interface Request
{
	public String getHeader(String name);

	public String getInnerContextPath();

	public int getContentLength();

	public String getContentType();

	public String getCookie(String key);

	public String getEncoding();

	public FileReceiver getFile(String fileName);

	public InputStream getInputStream() throws IOException;

	public String getParameter(String param);

	public Map getParameterMap();

	public String[] getParameterValues(String key);

	public String getPathInfo();

	public String getRemoteAddr();

	public String getRequestURI();

	public Response getResponse();

	public String getSessionId();

	public void newSession(String sessionId);

	public void prepareMultiPart(Map<String, FileReceiver> fileOutputs)
			throws IOException;

	public void prepareMultiPart(Map<String, FileReceiver> fileOutputs,
			int bufSize) throws IOException;

	public void prepareParameters() throws IOException;

	public void setContentType(String contentType);

	public String setCookie(String key, String value);

	public void setServletPath(String path);

	public String getContextPath();
}
