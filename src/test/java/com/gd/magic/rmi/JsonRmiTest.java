/*
 * Drives the jsonRmi backend of the running test server over a real TCP socket whose port is read
 * from the acceptor at class setup. The first three tests go through a client proxy that
 * createRemote builds with the JSON RMI interceptor. The last test writes a frame by hand to see
 * the error reply for an action that does not exist.
 */
package com.gd.magic.rmi;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.kernel.BackendService;
import com.gd.magic.socket.SocketStreamServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jsonRmi backend of testConf.xml, called through a remote proxy and with a raw frame.
 */
public class JsonRmiTest
{
	static int port;

	@BeforeClass
	public static void start()
	{
		TestServer.start();
		SocketStreamServer server = (SocketStreamServer) MagicFactory.getService(BackendService.class)
				.findBackend("jsonRmi");
		// The acceptor reports the port actually bound, which every test connects to.
		port = ((InetSocketAddress) server.getAcceptor().getLocalAddress()).getPort();
	}

	RmiTestService remote()
	{
		return MagicFactory.getHelper().createRemote(RmiTestService.class, JsonRmiInterceptor.class,
				"127.0.0.1", port, new Properties());
	}

	@Test
	public void proxyCallsTheServiceWithSeveralArguments()
	{
		assertEquals("it's {x}*3!", remote().describe("it's {x}", 3, true));
	}

	@Test
	public void framesOver32767Bytes()
	{
		// 40000 bytes are more than a signed 16-bit length can hold as a positive value, which is
		// the case this test covers.
		String name = "a".repeat(40000);
		assertEquals(name + "*1!", remote().describe(name, 1, true));
	}

	@Test
	public void serviceErrorComesBackAsException()
	{
		try
		{
			remote().fail("boom");
			fail();
		}
		catch (MagicException e)
		{
			assertEquals("boom", e.getMessage());
		}
	}

	@Test
	public void unknownActionGetsTheErrorReply() throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		try
		{
			byte[] frame = "{action:\"rmiTestService_noSuch\",params:['a']}".getBytes();
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// A frame is a 2-byte length, the JSON bytes and 4 more bytes, zero here; the reply is
			// read in the same layout, and its 4 trailing bytes must come back as zero too.
			out.writeShort(frame.length);
			out.write(frame);
			out.write(new byte[4]);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] reply = new byte[in.readShort()];
			in.readFully(reply);
			byte[] tac = new byte[4];
			in.readFully(tac);
			String text = new String(reply);
			assertTrue(text, text.startsWith("{error:"));
			assertTrue(text, text.contains("rmiTestService_noSuch"));
			assertArrayEquals(new byte[4], tac);
		}
		finally
		{
			s.close();
		}
	}
}
