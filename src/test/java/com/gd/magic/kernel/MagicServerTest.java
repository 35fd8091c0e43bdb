/*
 * Starts the server in child JVMs to exercise its control port and its startup paths. send opens
 * one socket per command, writes a single line of the form name,token,command and reads back one
 * reply line. waitFor retries send while connections are refused, so it also waits for the child
 * to open its port. java launches a child with this JVM's class path and merges stderr into a log
 * file, which the tests then search for expected output.
 */
package com.gd.magic.kernel;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.db.DbDef;
import com.gd.magic.db.JdbcConfig;
import com.gd.magic.key.KeyStoreService;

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
		// 600 tries, 100 ms apart, give the child about a minute to open its port; only
		// ConnectException is retried, and any other IO error ends the test at once.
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
		// The --add-opens flag opens java.lang to class path code in the child for deep
		// reflection.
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
			// The token is computed from the same name sent in the first field of each line.
			String token = ServerUtil.calcToken("x");
			assertEquals("ok", waitFor(port, "x," + token + ",heartbeat"));
			// A null reply means the server closed the connection without writing a line, which is
			// how the wrong token shows up.
			assertNull(send(port, "x,bad,heartbeat"));
			assertEquals("ok", send(port, "x," + token + ",shutdown"));
			// The test expects the child to exit with status 1 after the shutdown command, and its
			// log must show that the bootstrap action of the test configuration ran.
			assertEquals(1, p.waitFor());
			assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("bootstrap ran"));
		}
		finally
		{
			// destroy also runs after a normal exit, so a failed assertion never leaves the child
			// running.
			p.destroy();
		}
	}

	/** Main goes through the sealed start, which this project does not hold. */
	@Test
	public void mainEndsWithTheSealedStartRefusal() throws Exception
	{
		File log = new File("target/main.log");
		Process p = java(log, Main.class.getName());
		// Only a nonzero exit and the refusal text in the log are checked; the exact status is
		// left open.
		assertTrue(p.waitFor() != 0);
		assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("licensed start"));
	}

	/** The shipped configuration, behind the gate, in a JVM of its own. */
	public static class ShippedStart
	{
		public static void main(String[] args)
		{
			// magichome is set before the factory call below; the parent test creates
			// target/shipped before launching this class.
			System.setProperty("magichome", new File("target/shipped").getAbsolutePath());
			MagicFactory.s();
			System.out.println("keys from " + MagicFactory.getService(KeyStoreService.class).getClass().getName());
			// The explicit exit status is the one the parent asserts with waitFor.
			System.exit(0);
		}
	}

	/** The shipped database gets its own tables while magic_test holds them; keys come from the XML store. */
	@Test
	public void shippedConfigurationStartsOnItsOwnDatabase() throws Exception
	{
		// After the in-process server starts, the data source named magic is looked up in the
		// loaded JDBC configuration and connected to directly.
		TestServer.start();
		JdbcConfig jdbc = new JdbcConfig();
		jdbc.loadConf();
		DbDef magic = jdbc.getDsDefs().get("magic");
		java.sql.Connection c = java.sql.DriverManager.getConnection(magic.getUrl(), magic.getUsername(), magic.getPassword());
		try
		{
			// Dropping TaskDef first means the select at the end succeeds only if the child
			// created the table again on that database.
			c.createStatement().execute("drop table if exists TaskDef");
			new File("target/shipped").mkdirs();
			File log = new File("target/shipped.log");
			Process p = java(log, "-DmagicServer.port=" + TestServer.freePort(), ShippedStart.class.getName());
			assertEquals(0, p.waitFor());
			String out = new String(java.nio.file.Files.readAllBytes(log.toPath()));
			assertTrue(out.contains("backend taskServer started"));
			// The class name printed by the child shows which key store implementation the shipped
			// configuration selected.
			assertTrue(out.contains("keys from com.gd.magic.key.XmlKeyStoreService"));
			c.createStatement().executeQuery("select count(*) from TaskDef").close();
		}
		finally
		{
			c.close();
		}
	}
}
