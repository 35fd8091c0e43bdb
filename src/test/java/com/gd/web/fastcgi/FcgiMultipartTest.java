/*
 * Feeds a multipart body to FcgiRequest.prepareMultiPart through FcgiInputStream. The stdin
 * records are only 5 bytes long, and read buffers range from 1 to 23 bytes. The form field and the
 * uploaded file must come out whole whatever the record and buffer boundaries cut.
 */
package com.gd.web.fastcgi;

import static org.junit.Assert.*;

import com.gd.magic.ByteArrayReceiver;
import com.gd.magic.FileReceiver;
import com.gd.web.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.junit.Test;

/**
 * Multipart bodies read from FastCGI stdin records with buffers small enough to cut lines and line
 * ends apart.
 */
public class FcgiMultipartTest
{
	@Test
	public void fileAndFieldsSurviveEverySplit() throws Exception
	{
		WebTestSupport.start();
		byte[] file = new byte[300];
		new Random(7).nextBytes(file);
		// The file starts with bare CR and LF, blank lines and a near-boundary line (with a
		// space), and ends in CR. The parser must not treat any of these as a part end.
		byte[] head = "ab\r\ncdefghij\r\n\r\nk\rl\n-- XyZ\r\n".getBytes("ISO-8859-1");
		System.arraycopy(head, 0, file, 0, head.length);
		file[file.length - 1] = '\r';
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nline1\r\nline2\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"f\"; filename=\"x.bin\"\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		// A fresh request is built on each pass because prepareMultiPart consumes its stream.
		for (int bufSize = 1; bufSize < 24; bufSize++)
		{
			FcgiRequest req = request(body.toByteArray(), 5);
			ByteArrayReceiver receiver = new ByteArrayReceiver();
			Map<String, FileReceiver> files = new HashMap<String, FileReceiver>();
			files.put("f", receiver);
			req.prepareMultiPart(files, bufSize);
			assertTrue("buffer " + bufSize, Arrays.equals(file, receiver.getByteArray()));
			assertEquals("line1\r\nline2", req.getParameter("note"));
			assertSame(receiver, req.getFile("f"));
		}
	}

	/**
	 * A request whose stdin carries body in records of at most recordLen bytes.
	 */
	static FcgiRequest request(byte[] body, int recordLen) throws Exception
	{
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (int i = 0; i < body.length; i += recordLen)
		{
			int n = Math.min(recordLen, body.length - i);
			// A stdin record of n content bytes plus 1 padding byte, which is written right after
			// the content.
			records.write(new byte[] { 1, 5, 0, 1, 0, (byte) n, 1, 0 });
			records.write(body, i, n);
			records.write(0);
		}
		// An empty stdin record marks the end of the body.
		records.write(new byte[] { 1, 5, 0, 1, 0, 0, 0, 0 });
		FcgiRequest req = new FcgiRequest();
		// The fields are set by hand so that no begin or params records need to be parsed.
		req.isBeginProcessed = true;
		req.requestID = 1;
		req.header = new Properties();
		req.header.put("CONTENT_TYPE", "multipart/form-data; boundary=XyZ");
		req.header.put("CONTENT_LENGTH", String.valueOf(body.length));
		req.inputStream = new FcgiInputStream(new ByteArrayInputStream(records.toByteArray()), 16, 5, req);
		return req;
	}
}
