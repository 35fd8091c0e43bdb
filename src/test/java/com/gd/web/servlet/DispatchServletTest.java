/*
 * Runs DispatchServlet in an embedded Jetty on a free port under /app, after the shared test
 * server has started. Its init is replaced so it takes MagicWebHelper from MagicFactory. The tests
 * cover a rendered page with a conditional GET answered 304, and a JSON service call over plain
 * HTTP.
 */
package com.gd.web.servlet;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.web.MagicWebHelper;
import com.gd.web.WebTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DispatchServlet in Jetty, behind the sealed start: the test server is started first and the
 * servlet takes the web helper without going through the gate.
 */
public class DispatchServletTest
{
	static Server jetty;
	static int port;

	static class StartedDispatchServlet extends DispatchServlet
	{
		public void init(ServletConfig config)
		{
			// Only the helper is set here; the parent's init is not called.
			webHelper = MagicFactory.getService(MagicWebHelper.class);
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		WebTestSupport.start();
		// Port 0 lets the system pick a free port; it is read from the connector after start.
		jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/app");
		context.addServlet(new ServletHolder(new StartedDispatchServlet()), "/");
		jetty.setHandler(context);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.stop();
	}

	static HttpURLConnection get(String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app" + path).openConnection();
		c.setRequestProperty("Cookie", "locale=zh");
		return c;
	}

	static String read(HttpURLConnection c) throws Exception
	{
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads a byte at a time until end of stream, then decodes the whole reply as UTF-8.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}

	@Test
	public void pageRendersAndIsNotSentAgainWhenUnchanged() throws Exception
	{
		HttpURLConnection c = get("/index.html?name=Ann");
		String page = read(c);
		assertTrue(page, page.contains("<title>Magic</title>"));
		assertTrue(page, page.contains("<h1>\u6b22\u8fce, Ann</h1>"));
		String lastModified = c.getHeaderField("Last-Modified");
		assertNotNull(lastModified);
		c = get("/index.html");
		// Sending back the Last-Modified value of the first reply must produce 304 and no page.
		c.setRequestProperty("If-Modified-Since", lastModified);
		assertEquals(304, c.getResponseCode());
	}

	@Test
	public void dwrCallReturnsJson() throws Exception
	{
		// The ps parameter is the array ["0.00",3.14159], percent-encoded by hand.
		assertEquals("'3.14'", read(get("/dwr/formatService/formatNumber.json?ps=%5B%220.00%22,3.14159%5D")));
	}

}
