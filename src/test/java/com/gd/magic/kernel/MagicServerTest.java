package com.gd.magic.kernel;

import static org.junit.Assert.*;

import com.gd.magic.TestServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.Test;

public class MagicServerTest
{
	String send(int port, String line) throws Exception
	{
		Socket s = new Socket("127.0.0.1", port);
		try
		{
			PrintStream out = new PrintStream(s.getOutputStream());
			out.println(line);
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
		finally
		{
			s.close();
		}
	}

	String waitFor(int port, String line) throws Exception
	{
		for (int i = 0; i < 600; i++)
		{
			try
			{
				return send(port, line);
			}
			catch (java.net.ConnectException e)
			{
				Thread.sleep(100);
			}
		}
		throw new AssertionError("no control port");
	}

	static Process java(File log, String... args) throws Exception
	{
		java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "--add-opens",
				"java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(java.util.Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		return pb.start();
	}

	/** The control port in a JVM of its own: heartbeat, a wrong token, shutdown. */
	@Test
	public void controlPortAnswersAndShutsDown() throws Exception
	{
		int port = TestServer.freePort();
		File log = new File("target/control-port.log");
		Process p = java(log, "-DmagicServer.port=" + port, TestServer.class.getName());
		try
		{
			String token = ServerUtil.calcToken("x");
			assertEquals("ok", waitFor(port, "x," + token + ",heartbeat"));
			assertNull(send(port, "x,bad,heartbeat"));
			assertEquals("ok", send(port, "x," + token + ",shutdown"));
			assertEquals(1, p.waitFor());
			assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("bootstrap ran"));
		}
		finally
		{
			p.destroy();
		}
	}

	/** Main goes through the sealed start, which this project does not hold. */
	@Test
	public void mainEndsWithTheSealedStartRefusal() throws Exception
	{
		File log = new File("target/main.log");
		Process p = java(log, Main.class.getName());
		assertTrue(p.waitFor() != 0);
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("licensed start"));
	}
}
