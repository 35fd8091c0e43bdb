/*
 * Starts the shared test server once and copies src/main/webapp into its web root. It also finds
 * the port of the FastCGI backend, then sends hand-built FastCGI records to that port. start must
 * run before fcgi, since fcgi connects to fcgiPort. webRoot doubles as the flag that the copy and
 * the lookup have been done.
 */
package com.gd.web;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.kernel.BackendService;
import com.gd.magic.socket.SocketNioServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The test server with src/main/webapp copied into its web root (magichome), and a FastCGI client
 * for the fcgiServer backend of testConf.xml (found by name, as a second SocketStreamServer runs).
 */
public class WebTestSupport
{
	public static int fcgiPort;

	public static File webRoot;

	/**
	 * Synchronized with the null check on webRoot, so test classes that all call start do the copy
	 * and the port lookup only once.
	 */
	public static synchronized void start() throws IOException
	{
		TestServer.start();
		if (webRoot == null)
		{
			webRoot = new File(MagicFactory.getAppContext().getRealPath(""));
			copy(new File("src/main/webapp"), webRoot);
			SocketNioServer fcgi = (SocketNioServer) MagicFactory.getService(BackendService.class).findBackend("fcgiServer");
			// The backend is found by name and asked for its bound address, so the tests follow
			// whatever port it listens on.
			fcgiPort = ((InetSocketAddress) fcgi.getAcceptor().getLocalAddress()).getPort();
		}
	}

	/**
	 * Recurses into directories and overwrites files that already exist, so a second copy over the
	 * same root does not fail.
	 */
	static void copy(File from, File to) throws IOException
	{
		if (from.isDirectory())
		{
			to.mkdirs();
			for (File f : from.listFiles())
				copy(f, new File(to, f.getName()));
		}
		else
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Sends a request as FastCGI records (begin, params, stdin; a GET when body is null) and
	 * returns the stdout the responder sent back, headers included.
	 */
	public static String fcgi(String uri, String cookie, String contentType, byte[] body) throws IOException
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("REQUEST_METHOD", body == null ? "GET" : "POST");
		params.put("REQUEST_URI", uri);
		params.put("REMOTE_ADDR", "127.0.0.1");
		if (cookie != null)
			params.put("HTTP_COOKIE", cookie);
		if (body != null)
		{
			params.put("CONTENT_TYPE", contentType);
			params.put("CONTENT_LENGTH", String.valueOf(body.length));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A begin-request body: role 1 (responder) in two bytes, then flags 0, so the backend may
		// close the connection after the reply.
		record(out, 1, new byte[] { 0, 1, 0, 0, 0, 0, 0, 0 });
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : params.entrySet())
		{
			byte[] n = e.getKey().getBytes("UTF-8"), v = e.getValue().getBytes("UTF-8");
			// Each name and value length is written ahead of the name and value bytes, the order
			// the params stream expects.
			length(p, n.length);
			length(p, v.length);
			p.write(n);
			p.write(v);
		}
		record(out, 4, p.toByteArray());
		// An empty params record ends the params stream; the empty stdin record below does the
		// same for stdin, so it is sent for a GET too.
		record(out, 4, new byte[0]);
		// A record holds at most 65535 bytes of content, so a 70000-byte body goes out as 65535
		// and 4465 bytes.
		for (int i = 0; body != null && i < body.length; i += 65535)
			record(out, 5, java.util.Arrays.copyOfRange(body, i, Math.min(body.length, i + 65535)));
		record(out, 5, new byte[0]);

		Socket socket = new Socket("127.0.0.1", fcgiPort);
		try
		{
			socket.setSoTimeout(30000);
			socket.getOutputStream().write(out.toByteArray());
			DataInputStream in = new DataInputStream(socket.getInputStream());
			ByteArrayOutputStream stdout = new ByteArrayOutputStream();
			while (true)
			{
				byte[] h = new byte[8];
				in.readFully(h);
				// Content length is the big-endian pair at bytes 4 and 5; the padding length at
				// byte 6 is read and thrown away.
				byte[] content = new byte[((h[4] & 0xff) << 8) | (h[5] & 0xff)];
				in.readFully(content);
				in.readFully(new byte[h[6] & 0xff]);
				// Type 6 records are collected as stdout, and type 3 ends the request; records of
				// any other type are skipped.
				if (h[1] == 6)
					stdout.write(content);
				else if (h[1] == 3)
					return stdout.toString("UTF-8");
			}
		}
		finally
		{
			socket.close();
		}
	}

	static void record(ByteArrayOutputStream out, int type, byte[] content) throws IOException
	{
		// Header: version 1, type, request id 1, content length as two bytes, no padding.
		out.write(new byte[] { 1, (byte) type, 0, 1, (byte) (content.length >> 8), (byte) content.length, 0, 0 });
		out.write(content);
	}

	static void length(OutputStream out, int len) throws IOException
	{
		// Lengths under 128 take one byte; longer ones take four bytes with the top bit set, so
		// 200 is written as 0x80 0 0 0xC8.
		if (len < 128)
			out.write(len);
		else
			out.write(new byte[] { (byte) (0x80 | len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
	}

	/**
	 * The body of a reply, after the header lines.
	 */
	public static String body(String reply)
	{
		// Everything after the first blank line; if a reply has no blank line, indexOf gives -1
		// and the whole reply is returned from index 3.
		return reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}
}
