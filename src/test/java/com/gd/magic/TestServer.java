package com.gd.magic;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.net.ServerSocket;

/**
 * Starts the server behind the sealed start, once a JVM, with the test configuration.
 */
public class TestServer
{
	static boolean started;

	public static synchronized void start()
	{
		if (started)
			return;
		System.setProperty("magicConf", "/conf/testConf.xml");
		System.setProperty("magicDb", "test");
		System.setProperty("magichome", new File("target/magichome").getAbsolutePath());
		prepareScripts(System.getProperty("magichome"));
		if (System.getProperty("magicServer.port") == null)
			System.setProperty("magicServer.port", String.valueOf(freePort()));
		MagicFactory.s();
		started = true;
	}

	static final File SCRIPTS = new File("src/test/resources/groovy/scripts");

	/** Copies the scripts root beside magichome (groovy_path defaults to ../groovy), keeping file times. */
	public static void prepareScripts(String magichome)
	{
		System.setProperty("dynagroovy", "true");
		File dir = new File(new File(magichome).getParentFile(), "groovy/scripts");
		dir.mkdirs();
		try
		{
			for (File f : SCRIPTS.listFiles())
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.COPY_ATTRIBUTES);
		}
		catch (IOException e)
		{
			throw new MagicException(e);
		}
	}

	public static int freePort()
	{
		try
		{
			ServerSocket ss = new ServerSocket(0);
			ss.close();
			return ss.getLocalPort();
		}
		catch (Exception e)
		{
			throw new MagicException(e);
		}
	}

	/**
	 * A server in a JVM of its own, for tests that end it.
	 */
	public static void main(String[] args)
	{
		start();
	}
}
