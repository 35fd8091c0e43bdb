/*
 * Exercises GeneralImporter against the running server: importing CSV rows into the property
 * table, reading its column definitions, and previewing an uploaded file. The import test checks
 * that a row refused by the database is reported with its position while the rows before it stay
 * saved. The upload test drives the importer with an anonymous request and a proxy response that
 * captures what it writes.
 */
package com.gd.magic.db;

import static org.junit.Assert.*;

import com.gd.magic.FileReceiver;
import com.gd.magic.MagicFactory;
import com.gd.magic.Response;
import com.gd.magic.TestRequest;
import com.gd.magic.TestServer;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.property.Property;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeneralImporterTest
{
	static GeneralImporter importer;
	static EjbService ejb;

	@BeforeClass
	public static void start()
	{
		TestServer.start();
		importer = MagicFactory.getProxy(GeneralImporter.class);
		ejb = MagicFactory.getProxy(EjbService.class);
	}

	@Test
	public void badRowIsReportedAfterTheGoodRows() throws Exception
	{
		// A millisecond prefix keeps the names apart across runs, so the unique name key only
		// clashes inside this file.
		String p = "imp" + System.currentTimeMillis() + ".";
		File csv = File.createTempFile("import", ".csv");
		// the last row repeats a name: the unique key of Property refuses it
		Files.write(csv.toPath(), ("名称,值\n" + p + "a,1\n" + p + "b,2\n" + p + "c,3\n" + p + "a,4\n").getBytes("UTF-8"));
		// Columns map by position: first CSV column to name, second to value; the header line is
		// not counted, so five lines give a total of 4.
		ImportResult r = importer.importDataOnly("property", csv.getPath(), new String[] { "name", "value" }, "UTF-8");
		csv.delete();
		assertEquals(4, r.getTotal());
		assertEquals(3, r.getSuccess());
		// Four data rows, three saved; the failing fourth row is returned as it was read, and the
		// exception message starts with its row number.
		assertArrayEquals(new String[] { p + "a", "4" }, r.getLine());
		assertNotNull(r.getErrorMsg());
		assertTrue(r.toException().getMessage().startsWith("第4条"));
		// Each good row is stored once with its own value, so the failure did not undo the rows
		// before it.
		for (String[] row : new String[][] { { "a", "1" }, { "b", "2" }, { "c", "3" } })
		{
			List<Property> found = ejb.findByField(Property.class, "name", p + row[0]);
			assertEquals(1, found.size());
			assertEquals(row[1], found.get(0).getValue());
		}
	}

	@Test
	public void importColumnsComeFromImportDataXml()
	{
		List<ImportColumn> columns = importer.getImportColumns("property");
		assertEquals(2, columns.size());
		assertEquals("name", columns.get(0).getName());
		assertEquals("属性值", columns.get(1).getTitle());
	}

	@Test
	public void uploadPreviewsTitlesAndSamples() throws Exception
	{
		final byte[] data = "name,value\nx1,1\nx2,2\nx3,3\n".getBytes("UTF-8");
		TestRequest req = new TestRequest()
		{
			public String getParameter(String name)
			{
				// Answers only fileEncoding and sampleSize; every other parameter is null.
				return "fileEncoding".equals(name) ? "UTF-8" : "sampleSize".equals(name) ? "2" : null;
			}

			// Writes the CSV into the receiver registered for the dataFile field, as a multipart
			// upload would.
			public void prepareMultiPart(Map<String, FileReceiver> fields) throws IOException
			{
				FileReceiver fr = fields.get("dataFile");
				fr.createFile("data.csv");
				fr.getOutput().write(data);
				fr.getOutput().close();
			}
		};
		final StringWriter out = new StringWriter();
		// Answers every Response call with a new PrintWriter on out, so whatever upload writes
		// through getWriter ends up in out.
		Response resp = (Response) Proxy.newProxyInstance(Response.class.getClassLoader(),
				new Class[] { Response.class }, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method m, Object[] args)
					{
						return new PrintWriter(out, true);
					}
				});
		importer.upload(req, resp);
		String json = out.toString();
		// With sampleSize 2 the preview holds the titles and two rows: x2 appears and x3 does not.
		assertTrue(json, json.contains("name") && json.contains("x2"));
		assertFalse(json, json.contains("x3"));
	}
}
