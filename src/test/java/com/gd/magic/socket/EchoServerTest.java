/*
 * Runs the echo handler on a non-blocking socket server, over TCP and over UDP. Each server binds
 * port 0 so the system picks a free port, and the bound port is read back from the acceptor. start
 * keeps the server in a field so the @After method can stop it after each test, even when an
 * assertion fails. A separate test builds a blocking socket server with two registered sockets and
 * checks that stopping it closes both.
 */
package com.gd.magic.socket;

import static org.junit.Assert.*;

import com.gd.magic.TestServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class EchoServerTest
{
	SocketNioServer server;

	@BeforeClass
	public static void boot()
	{
		TestServer.start();
	}

	/**
	 * Without a transport type the server keeps its default, which echoesOverTcp reaches with a
	 * plain TCP socket.
	 */
	int start(String transportType)
	{
		Properties p = new Properties();
		p.setProperty(SocketNioServer.HANDLER, EchoProtocolHandler.class.getName());
		if (transportType != null)
			p.setProperty(SocketNioServer.TRANSPORTTYPE, transportType);
		server = new SocketNioServer();
		server.setName("echo");
		server.setPort(0);
		server.setProperties(p);
		server.start();
		return ((InetSocketAddress) server.getAcceptor().getLocalAddress()).getPort();
	}

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void blockingServerStopClosesEveryClient() throws Exception
	{
		final SocketServer blocking = new SocketServer();
		Socket[] s = new Socket[2];
		for (int i = 0; i < s.length; i++)
			blocking.registerSocket(s[i] = new Socket()
			{
				// Each close also deregisters the socket from the server, and the assertion below
				// requires both sockets to be closed after one stop call.
				@Override
				public synchronized void close() throws IOException
				{
					super.close();
					// as the client's pool thread does once its socket is closed
					blocking.removeSocket(this);
				}
			});
		blocking.stop();
		assertTrue(s[0].isClosed() && s[1].isClosed());
	}

	@Test
	public void echoesOverTcp() throws Exception
	{
		Socket s = new Socket("127.0.0.1", start(null));
		try
		{
			// The 5 s read timeout makes a missing echo fail the test instead of blocking it.
			s.setSoTimeout(5000);
			s.getOutputStream().write("hello".getBytes());
			byte[] b = new byte[5];
			// readFully waits for all 5 bytes, since TCP may deliver the echo over more than one
			// read.
			new DataInputStream(s.getInputStream()).readFully(b);
			assertEquals("hello", new String(b));
		}
		finally
		{
			s.close();
		}
	}

	@Test
	public void echoesOverUdp() throws Exception
	{
		int port = start(SocketNioServer.UDP);
		DatagramSocket s = new DatagramSocket();
		try
		{
			// As with TCP, the timeout turns a lost datagram into a failure rather than a hang.
			s.setSoTimeout(5000);
			s.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("127.0.0.1"), port));
			// A 16-byte buffer is enough for the 4-byte reply; getLength gives the bytes actually
			// received.
			DatagramPacket reply = new DatagramPacket(new byte[16], 16);
			s.receive(reply);
			assertEquals("ping", new String(reply.getData(), 0, reply.getLength()));
		}
		finally
		{
			s.close();
		}
	}
}
