/*
 * Entry servlet that starts the framework in init and keeps its web helper. Each GET or POST is
 * wrapped in the framework's own request and response types and handed to that helper.
 */
package com.gd.web.servlet;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.web.MagicWebHelper;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 转发servlet
 */
public class DispatchServlet extends HttpServlet
{
	
	MagicWebHelper webHelper;

	public void doGet(HttpServletRequest sreq, HttpServletResponse sres)
			throws ServletException, IOException
	{
		com.gd.web.servlet.ServletRequest request = new com.gd.web.servlet.ServletRequest();
		com.gd.web.servlet.ServletResponse response = new com.gd.web.servlet.ServletResponse(sres);
		// The wrapper request is bound to both the raw request and the wrapped response before the
		// helper sees it.
		request.setRequest(sreq, response);
		// Creates the HTTP session up front if none exists, before the helper runs.
		sreq.getSession(true);

		try
		{
			webHelper.handleRequest(request, response);
		}
		catch (Exception e)
		{
			// Any failure from the helper is rethrown wrapped in MagicException.
			throw new MagicException(e);
		}
	}

	public void doPost(HttpServletRequest sreq, HttpServletResponse sres)
			throws ServletException, IOException
	{
		doGet(sreq, sres);
	}

	public void init(ServletConfig config) throws ServletException
	{

		// getRealPath can return null, for example when the application is not served from a
		// directory; magichome then keeps whatever value it already had.
		String path = config.getServletContext().getRealPath(".");
		if (path != null)
		{
			System.setProperty("magichome", path);
		}
		System.out.println(System.getProperty("magichome"));
		MagicFactory.startServer();
		webHelper = MagicFactory.getService(MagicWebHelper.class);

		super.init(config);
	}

}
