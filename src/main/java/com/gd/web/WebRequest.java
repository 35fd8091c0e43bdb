package com.gd.web;

import com.gd.magic.FileReceiver;
import com.gd.magic.MagicException;
import com.gd.magic.Request;
import com.gd.web.multipart.BufferedInputStream;
import com.gd.web.multipart.LimitedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * 请求参数和multipart上传的公共处理。参数先收集成List，turnListsToArray后为String[]
 */
public abstract class WebRequest implements Request
{
	protected Map parameterMap = Collections.EMPTY_MAP;

	/**
	 * 上传字段名 -- 接收了文件的FileReceiver
	 */
	protected Map<String, FileReceiver> files = new HashMap<String, FileReceiver>();

	/**
	 * Adds a URL-encoded name and value, decoded with the request's encoding.
	 */
	public void addRequestParamter(String name, String value)
	{
		try
		{
			addParameter(URLDecoder.decode(name, getEncoding()), URLDecoder.decode(value, getEncoding()));
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new MagicException(uee);
		}
	}

	@SuppressWarnings("unchecked")
	private void addParameter(String name, String value)
	{
		if (parameterMap == Collections.EMPTY_MAP)
			parameterMap = new HashMap();
		Object old = parameterMap.get(name);
		List values;
		if (old instanceof List)
			values = (List) old;
		else
		{
			values = new ArrayList(2);
			if (old instanceof String[])
				values.addAll(Arrays.asList((String[]) old));
			parameterMap.put(name, values);
		}
		values.add(value);
	}

	@SuppressWarnings("unchecked")
	protected void turnListsToArray()
	{
		for (Object o : parameterMap.entrySet())
		{
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() instanceof List)
			{
				List l = (List) e.getValue();
				e.setValue(l.toArray(new String[l.size()]));
			}
		}
	}

	/**
	 * The HTTP method, e.g. "GET" or "POST".
	 */
	public abstract String getMethod();

	/**
	 * The path of the handle that took the request.
	 */
	public abstract String getServletPath();

	public boolean isMultipart()
	{
		String type = getContentType();
		return type != null && type.toLowerCase().startsWith("multipart/form-data");
	}

	public String getParameter(String param)
	{
		String[] values = getParameterValues(param);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getParameterValues(String key)
	{
		return (String[]) parameterMap.get(key);
	}

	public FileReceiver getFile(String fileName)
	{
		return files.get(fileName);
	}

	public void setContentType(String contentType)
	{
		getResponse().setContentType(contentType);
	}

	/**
	 * Sends the cookie with the response and returns the value the request brought.
	 */
	public String setCookie(String key, String value)
	{
		getResponse().addCookie(new Cookie(key, value));
		return getCookie(key);
	}

	public void prepareMultiPart(Map<String, FileReceiver> fileOutputs) throws IOException
	{
		prepareMultiPart(fileOutputs, 8 * 1024);
	}

	/**
	 * Reads a multipart/form-data body: a file field named in fileOutputs goes into its receiver,
	 * other fields become parameters. Files of fields not named there are skipped.
	 */
	public void prepareMultiPart(Map<String, FileReceiver> fileOutputs, int bufSize) throws IOException
	{
		String type = getContentType();
		int i = type == null ? -1 : type.indexOf("boundary=");
		if (!isMultipart() || i < 0)
			throw new MagicException("not a multipart request: " + type);
		String boundary = type.substring(i + 9).trim();
		if (boundary.startsWith("\""))
			boundary = boundary.substring(1, boundary.indexOf('"', 1));
		else if (boundary.indexOf(';') >= 0)
			boundary = boundary.substring(0, boundary.indexOf(';'));
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");

		LimitedInputStream in = new LimitedInputStream(new BufferedInputStream(getInputStream(), bufSize),
				getContentLength());
		byte[] line = new byte[Math.max(bufSize, delimiter.length + 4)];
		int n;
		// skip the preamble up to the first delimiter
		do
		{
			n = in.readLine(line, 0, line.length);
		}
		while (n > 0 && !startsWith(line, n, delimiter));

		while (n > 0 && !startsWith(line, n, ("--" + boundary + "--").getBytes("ISO-8859-1")))
		{
			// part headers end with an empty line
			String name = null;
			String fileName = null;
			String header;
			while ((header = readHeader(in, line)) != null && header.length() > 0)
			{
				if (header.toLowerCase().startsWith("content-disposition:"))
				{
					name = headerParam(header, "name");
					fileName = headerParam(header, "filename");
				}
			}
			FileReceiver receiver = null;
			OutputStream out = null;
			if (fileName == null)
				out = new ByteArrayOutputStream();
			else if (fileName.length() > 0 && (receiver = fileOutputs.get(name)) != null)
			{
				receiver.createFile(fileName);
				out = receiver.getOutput();
			}
			// Line ends are written only once the next line shows they are not the one before
			// the delimiter.
			byte[] pending = new byte[2];
			int pendingLen = 0;
			boolean lineStart = true;
			while ((n = in.readLine(line, 0, line.length)) > 0)
			{
				if (lineStart && startsWith(line, n, delimiter))
					break;
				if (pendingLen == 1 && pending[0] == '\r' && n == 1 && line[0] == '\n')
				{
					// a '\r' that ended a full buffer and the '\n' after it make one line end
					pending[pendingLen++] = '\n';
					lineStart = true;
					continue;
				}
				if (out != null)
					out.write(pending, 0, pendingLen);
				pendingLen = 0;
				lineStart = line[n - 1] == '\n';
				// hold back the line end, or a '\r' that may begin one
				int end = n;
				if (lineStart && n > 1 && line[n - 2] == '\r')
					end = n - 2;
				else if (lineStart || line[n - 1] == '\r')
					end = n - 1;
				pendingLen = n - end;
				System.arraycopy(line, end, pending, 0, pendingLen);
				if (out != null)
					out.write(line, 0, end);
			}
			if (fileName == null)
			{
				if (name != null)
					addParameter(name, new String(((ByteArrayOutputStream) out).toByteArray(), getEncoding()));
			}
			else if (out != null)
			{
				out.close();
				files.put(name, receiver);
			}
		}
		turnListsToArray();
	}

	/**
	 * A whole part header line, trimmed, however many reads it takes; null at the end.
	 */
	private String readHeader(LimitedInputStream in, byte[] line) throws IOException
	{
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int n;
		while ((n = in.readLine(line, 0, line.length)) > 0)
		{
			header.write(line, 0, n);
			if (line[n - 1] == '\n')
				break;
		}
		return n <= 0 && header.size() == 0 ? null : new String(header.toByteArray(), getEncoding()).trim();
	}

	private static boolean startsWith(byte[] line, int len, byte[] prefix)
	{
		if (len < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (line[i] != prefix[i])
				return false;
		return true;
	}

	/**
	 * Value of a quoted parameter such as filename="a.txt" in a part header, or null. A path in
	 * the file name is cut off.
	 */
	private static String headerParam(String header, String key)
	{
		int i = header.indexOf("; " + key + "=\"");
		if (i < 0)
			i = header.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		i = header.indexOf('"', i) + 1;
		String value = header.substring(i, header.indexOf('"', i));
		if ("filename".equals(key))
			value = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
		return value;
	}
}
