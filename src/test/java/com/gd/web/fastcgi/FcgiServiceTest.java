/*
 * Drives the fcgiServer backend over a socket through WebTestSupport. The tests cover JSON and XML
 * service calls, a call the ACL action refuses, and template pages. They also cover multi-byte
 * text split across reads, session handling and a file upload. One test builds FcgiWriter on an
 * FcgiOutputStream directly and inspects its buffer without a socket.
 */
package com.gd.web.fastcgi;

import static com.gd.web.WebTestSupport.body;
import static com.gd.web.WebTestSupport.fcgi;
import static org.junit.Assert.*;

import com.gd.web.WebTestSupport;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The fcgiServer backend of testConf.xml answering FastCGI records sent over a socket.
 */
public class FcgiServiceTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		WebTestSupport.start();
	}

	static String dwr(String call, String ps) throws Exception
	{
		// ps carries the call's parameters as a URL-encoded JSON array; the locale cookie is sent
		// with every call.
		return fcgi("/dwr/" + call + "?ps=" + URLEncoder.encode(ps, "UTF-8"), "locale=zh", null, null);
	}

	@Test
	public void dwrCallReturnsJsonOrXml() throws Exception
	{
		String reply = dwr("formatService/formatNumber.json", "[\"0.00\",3.14159]");
		// The whole reply is compared, so it also fixes the header: a single Content-type line,
		// then the result in single quotes.
		assertEquals("Content-type: text/html;charset=UTF-8\r\n\r\n'3.14'", reply);
		assertTrue(body(dwr("formatService/formatNumber.xml", "[\"0.00\",3.14159]")).contains("3.14"));
	}

	@Test
	public void callRefusedByTheAclActionComesBackAsError() throws Exception
	{
		// The refusal is thrown by the interceptor and comes back as a JSON object with an _error
		// field, not as a failed request.
		assertEquals("{_error: \"no access to formatService.getLikeString\"}",
				body(dwr("formatService/getLikeString.json", "[\"forbidden\"]")));
	}

	@Test
	public void pageRendersItsTemplateInTheLayout() throws Exception
	{
		String page = body(fcgi("/index.html?name=Ann", "locale=zh", null, null));
		assertTrue(page, page.contains("<title>Magic</title>"));
		assertTrue(page, page.contains("<h1>\u6b22\u8fce, Ann</h1>"));
	}

	@Test
	public void postedTextKeepsCharactersCutBetweenReads() throws Exception
	{
		// 40 copies of one 3-byte UTF-8 character make a 125-byte body with "name=". The test
		// requires that no character is broken where the reads split the body.
		String name = new String(new char[40]).replace('\0', '\u6b22');
		String page = body(fcgi("/index.html", "locale=zh", "text/plain", ("name=" + name).getBytes("UTF-8")));
		assertTrue(page, page.contains(name));
	}

	@Test
	public void writerKeepsOrderAndTheDeclaredCharset() throws Exception
	{
		FcgiRequest req = new FcgiRequest();
		req.setEncoding("GBK");
		FcgiOutputStream out = new FcgiOutputStream(null, 100, req);
		FcgiWriter w = new FcgiWriter(out);
		w.print('<');
		w.print("\u6b22");
		w.println();
		w.flush();
		// The buffer's first 8 bytes are skipped, the size of a record header. Both the declared
		// charset and the text's encoding must be GBK, and println ends the line with CRLF.
		assertEquals("Content-type: text/html;charset=GBK\r\n\r\n<\u6b22\r\n",
				new String(out.buff.array(), 8, out.buff.position() - 8, "GBK"));
	}

	@Test
	public void uiHelperRendersTheTemplet() throws Exception
	{
		File page = new File(WebTestSupport.webRoot, "ui/index.vm");
		page.getParentFile().mkdirs();
		// A template that calls the ui helper; /ui/index.html below must render it.
		Files.write(page.toPath(), ("$ui.select({\"name\":\"color\", \"value\":\"g\", \"list\":"
				+ "[{\"value\":\"r\",\"label\":\"Red\"},{\"value\":\"g\",\"label\":\"Green\"}]})").getBytes("UTF-8"));
		String html = body(fcgi("/ui/index.html", "locale=zh", null, null));
		assertTrue(html, html.contains("<select name=\"color\">"));
		assertTrue(html, html.contains("<option value=\"g\" selected=\"selected\">Green</option>"));
		assertTrue(html, html.contains("<option value=\"r\">Red</option>"));
	}

	@Test
	public void unknownSessionIsDroppedAndPagesNeedOne() throws Exception
	{
		String reply = fcgi("/secret.html", "session_id=stale; locale=zh", null, null);
		// The unknown session id is answered with an emptied session_id cookie ahead of the
		// content type.
		assertTrue(reply, reply.startsWith("Set-Cookie: session_id=;path=/\r\nContent-type: text/html;charset=UTF-8\r\n\r\n"));
		assertTrue(reply, body(reply).startsWith("\u4f1a\u8bdd\u8d85\u65f6"));
	}

	@Test
	public void uploadLandsInTheFileReceiver() throws Exception
	{
		String csv = "name,age\r\nAnn,3\r\n";
		String body = "--XyZ\r\nContent-Disposition: form-data; name=\"fileEncoding\"\r\n\r\nUTF-8\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"dataFile\"; filename=\"c:\\data\\people.csv\"\r\n"
				+ "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--XyZ--\r\n";
		String reply = body(fcgi("/upload", null, "multipart/form-data; boundary=XyZ", body.getBytes("UTF-8")));
		// 16 is the length of "serverFileName:'", so the path starts right after it and ends at
		// the next quote.
		String path = reply.substring(reply.indexOf("serverFileName:'") + 16);
		path = path.substring(0, path.indexOf('\''));
		assertTrue(reply, path.endsWith(".csv"));
		assertEquals(csv, new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
		// The reply must also contain a row of the CSV, so the upload is read as well as stored.
		assertTrue(reply, reply.contains("Ann"));
	}
}
