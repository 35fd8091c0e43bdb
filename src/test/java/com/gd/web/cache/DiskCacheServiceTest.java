/*
 * Checks that DiskCacheService writes method results under its cache directory. The tests show it
 * drops them when a MagicSession is committed, whether any session or one whose userId matches,
 * and removes files left past their life. The tests also cover the minified copies compressJs
 * writes. They share one DiskCacheService, and start waits first for the cache directory to be
 * cleared.
 */
package com.gd.web.cache;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.session.SessionService;
import com.gd.web.WebTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Method results cached under the web root's cache/, dropped on entity changes and on expiry.
 */
public class DiskCacheServiceTest
{
	static DiskCacheService cache;

	@BeforeClass
	public static void start() throws Exception
	{
		WebTestSupport.start();
		cache = MagicFactory.getService(DiskCacheService.class);
		// the first check clears cache/ in a process of its own: wait until it is gone
		File marker = new File(cache.getCacheDir(), "marker");
		marker.mkdirs();
		cache.checkWebCache();
		// Polls every 50 ms for up to 10 seconds; the assert then fails if the clear never
		// happened.
		for (int i = 0; i < 200 && marker.exists(); i++)
			Thread.sleep(50);
		assertFalse(marker.exists());
	}

	@Test
	public void webCallResultIsCachedUntilTheEntityChanges() throws Exception
	{
		// The first call through FastCGI computes the result and also stores it on disk under the
		// call's path.
		assertEquals("'hello'", WebTestSupport.body(WebTestSupport.fcgi("/dwr/cacheTestService/hello.json", null, null, null)));
		File f = new File(WebTestSupport.webRoot, "cache/dwr/cacheTestService/hello.json");
		assertEquals("'hello'", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		// a new session is committed and reaches the cache as the ejb.listener of testConf.xml
		MagicFactory.getService(SessionService.class).createSession(7L);
		assertFalse(f.exists());
	}

	@Test
	public void fieldUpdateDropsOnlyTheMatchingResult() throws Exception
	{
		// A nanoTime id keeps this userId apart from the ids of sessions other tests create.
		Long id = System.nanoTime();
		cache.cacheMethodResult(CacheTestService.class.getMethod("user", Long.class), new Object[] { id },
				"x/user.json", "u");
		File f = new File(cache.getCacheDir(), "x/user.json");
		// id + 1 does not equal p[0] of the cached call, so the file has to stay.
		MagicFactory.getService(SessionService.class).createSession(id + 1);
		assertTrue(f.exists());
		MagicFactory.getService(SessionService.class).createSession(id);
		assertFalse(f.exists());
	}

	@Test
	public void expiredFileIsRemoved() throws Exception
	{
		cache.cacheResult("x/expire.json", "1", 1, null, null);
		File f = new File(cache.getCacheDir(), "x/expire.json");
		assertTrue(f.exists());
		// The wait lets the entry outlive the short life passed to cacheResult, so the next check
		// finds it expired.
		Thread.sleep(20);
		cache.checkWebCache();
		assertFalse(f.exists());
	}

	@Test
	public void compressJsWritesMinifiedCopies() throws Exception
	{
		File src = new File(WebTestSupport.webRoot, "WEB-INF/classes/js/t.js");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), "function twice(longName) {\n  return longName * 2;\n}\n".getBytes("UTF-8"));
		cache.compressJs();
		String js = new String(Files.readAllBytes(new File(WebTestSupport.webRoot, "js/t.js").toPath()), "UTF-8");
		// The function name stays but the parameter name is gone, which shows that locals were
		// renamed during minifying.
		assertTrue(js, js.startsWith("function twice(") && !js.contains("longName"));
	}
}
