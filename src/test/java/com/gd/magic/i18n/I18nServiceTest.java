/*
 * Checks that the i18n service resolves message keys from properties bundles. It formats a
 * parameter into English and Chinese text, falls back to the key itself for unknown keys or
 * bundles, and lists a child bundle's keys without duplicates. A second test loads bundles through
 * a temporary context class loader, both from a folder whose name holds a percent sign and from a
 * jar built on the fly. A third checks that a framework exception carries the resolved English
 * message.
 */
package com.gd.magic.i18n;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class I18nServiceTest
{
	/**
	 * Base name of the exception message bundle; getString takes it together with a locale and a
	 * key.
	 */
	static final String EXCEPTION = "i18n/exception/exception";

	@Test
	public void stringInTwoLocalesWithParameter()
	{
		I18nService service = new I18nService();
		// The varargs form here and the explicit Object array on the next assertion are both
		// accepted, so either call shape reaches the same formatting.
		assertEquals("Invalid task time: 25:00", service.getString(EXCEPTION, Locale.ENGLISH, "MAGIC_TASK_TIME_INVALID", "25:00"));
		assertEquals("\u4efb\u52a1\u6267\u884c\u65f6\u95f4\u65e0\u6548: 25:00",
				service.getString(EXCEPTION, Locale.CHINA, "MAGIC_TASK_TIME_INVALID", new Object[] { "25:00" }));
		// unknown keys and bundles give the key itself
		assertEquals("NO_SUCH_KEY", service.getString(EXCEPTION, Locale.CHINA, "NO_SUCH_KEY"));
		// The overload without a locale also falls back to the key when the bundle does not exist
		// at all.
		assertEquals("KEY", service.getString("i18n/none/none", "KEY"));
		// the Chinese bundle lists its keys once, its parent's included
		List<String> keys = Collections.list(service.getBundle(EXCEPTION, Locale.CHINA).getKeys());
		// Six entries and six distinct entries: a key present in both the Chinese bundle and its
		// parent must be enumerated only once.
		assertEquals(6, keys.size());
		assertEquals(6, new java.util.HashSet<String>(keys).size());
	}

	@Test
	public void bundlesInAnEscapedFolderAndInAJar() throws Exception
	{
		// toURI escapes the percent sign in the folder name as %25, so the bundle is found only if
		// that escape is undone on the way to the file.
		File dir = Files.createTempDirectory("i18n%").toFile();
		new File(dir, "x").mkdir();
		Files.write(new File(dir, "x/d.properties").toPath(), "K=dir".getBytes());
		File jar = new File(dir, "b.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("x/j.properties"));
		out.write("K=jar".getBytes());
		out.close();
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// Neither the folder nor the jar is on the normal class path, so the service can reach
		// these bundles only through this context loader.
		t.setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL(), jar.toURI().toURL() }));
		try
		{
			I18nService service = new I18nService();
			assertEquals("dir", service.getString("x/d", Locale.ENGLISH, "K"));
			assertEquals("jar", service.getString("x/j", Locale.ENGLISH, "K"));
		}
		finally
		{
			// Restoring the previous loader keeps later tests in the same JVM from seeing the
			// temporary bundles.
			t.setContextClassLoader(old);
		}
	}

	@Test
	public void i18nException()
	{
		TestServer.start();
		try
		{
			MagicFactory.throwI18NException("MAGIC_TASK_DUP", new Object[] { "t1" });
			fail();
		}
		catch (MagicException e)
		{
			assertEquals("Task t1 is already defined", e.getMessage());
		}
	}
}
