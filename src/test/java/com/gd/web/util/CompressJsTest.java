/*
 * Runs CompressJs.main on two files to show they are joined into one output, with -o accepted
 * before or after the inputs and --nomunge keeping local names. It also checks which characters
 * JavascriptUtil.escapeJavaScript escapes.
 */
package com.gd.web.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompressJsTest
{
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void filesAreJoinedAndCompressed() throws Exception
	{
		File a = dir.newFile("a.js"), b = dir.newFile("b.js"), out = new File(dir.getRoot(), "all.js");
		Files.write(a.toPath(), "function one(first) { return first; }".getBytes("UTF-8"));
		Files.write(b.toPath(), "function two(second) { return second + 1; }".getBytes("UTF-8"));
		CompressJs.main(new String[] { "-o", out.getPath(), a.getPath(), b.getPath() });
		String js = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// Without --nomunge the parameter second is renamed, while the function names stay.
		assertTrue(js, js.contains("function one(") && js.contains("function two(") && !js.contains("second"));
		CompressJs.main(new String[] { "--nomunge", a.getPath(), b.getPath(), "-o", out.getPath() });
		js = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		// With --nomunge the names are kept, but whitespace is still removed, so "second + 1"
		// becomes "second+1".
		assertTrue(js, js.contains("function one(first)") && js.contains("second+1"));
	}

	@Test
	public void escapeKeepsStringsInsideQuotesAndScripts()
	{
		assertEquals("a\\'b\\\"c\\\\\\n\\u003C\\/script\\u003E\\u4E2D",
				JavascriptUtil.escapeJavaScript("a'b\"c\\\n</script>\u4e2d"));
	}
}
