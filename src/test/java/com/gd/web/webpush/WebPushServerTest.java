package com.gd.web.webpush;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendService;
import com.gd.web.WebTestSupport;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * The webPush backend of testConf.xml pushing to a client that sent its space id.
 */
public class WebPushServerTest
{
	@Test
	public void clientReceivesMessagesForItsSpace() throws Exception
	{
		WebTestSupport.start();
		WebPushServer server = (WebPushServer) MagicFactory.getService(BackendService.class)
				.findBackendServiceByClass(WebPushServer.class);
		Socket client = new Socket("127.0.0.1", server.getPort());
		try
		{
			client.getOutputStream().write("space7\0".getBytes("UTF-8"));
			client.setSoTimeout(100);
			InputStream in = client.getInputStream();
			byte[] buf = new byte[100];
			int n = 0;
			// the space is registered on a pool thread: push until it arrives
			for (int i = 0; i < 100 && n <= 0; i++)
			{
				server.sendToUser("space7", "\u4f60\u597d");
				server.sendToUser("space8", "other");
				try
				{
					n = in.read(buf);
				}
				catch (SocketTimeoutException e)
				{
				}
			}
			assertTrue(new String(buf, 0, n, "UTF-8").startsWith("\u4f60\u597d\0"));
		}
		finally
		{
			client.close();
		}
	}
}
