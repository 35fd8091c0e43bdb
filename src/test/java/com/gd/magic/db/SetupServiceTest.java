/*
 * Tests SetupService on the test database: its command-line entry for schema generation and
 * database rebuilds, refusing a bad init file before any row is written, the list of supported
 * databases, and writing a database definition back to its XML file. The value helper reads one
 * Property row by name and fails unless exactly one exists.
 */
package com.gd.magic.db;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.property.Property;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.sf.ehcache.CacheManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class SetupServiceTest
{
	static SetupService service;
	static EjbService ejb;

	@BeforeClass
	public static void start()
	{
		TestServer.start();
		service = MagicFactory.getProxy(SetupService.class);
		ejb = MagicFactory.getProxy(EjbService.class);
	}

	static String value(String name)
	{
		List<Property> rows = ejb.findByField(Property.class, "name", name);
		// The name is the assertion message, so a failure shows which property was missing or
		// repeated.
		assertEquals(name, 1, rows.size());
		return rows.get(0).getValue();
	}

	@Test
	public void genSchemaWritesEntityDdl() throws Exception
	{
		// main writes schema_<db name>.sql in the working directory; the finally deletes it even
		// when a check fails.
		File file = new File("schema_" + service.currentDbDef().getName() + ".sql");
		try
		{
			SetupService.main(new String[] { "genSchema" });
			String ddl = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			assertTrue(ddl, ddl.contains("--  DDL for Table "));
			// the Property entity's table, whatever prefix the naming gives it
			assertTrue(ddl, ddl.toLowerCase().matches("(?s).*create table \\w*property\\b.*"));
		}
		finally
		{
			file.delete();
		}
	}

	@Test
	public void dropAndInitDbLeavesInitRows() throws Exception
	{
		try
		{
			// Drops and rebuilds the database, then loads the given init file.
			SetupService.main(new String[] { "dropAndInitDB", "init/setup/init.xml" });
		}
		finally
		{
			// the rows cached before the drop are gone: other tests of this JVM must not see them
			CacheManager.getInstance().clearAll();
		}
		assertEquals("1", value("setup.first"));
		assertEquals("2", value("setup.second"));
		// and the shipped default init file on top
		SetupService.main(new String[0]);
		// With no arguments main loads the default init file, which sets backup.remoteDir.1 to
		// "/".
		assertEquals("/", value("backup.remoteDir.1"));
	}

	@Test
	public void initDataChecksAllEntriesBeforeImporting() throws Exception
	{
		try
		{
			// bad.xml holds an entry that fails its check; the exception must name initData.
			service.initData("init/setup/bad.xml");
			fail();
		}
		catch (MagicException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("initData"));
		}
		// No setup.bad row exists, so no entry was imported before the check failed.
		assertEquals(0, ejb.findByField(Property.class, "name", "setup.bad").size());
	}

	@Test
	public void supportedDbsNameHibernateDialects() throws Exception
	{
		// Class.forName throws if a dialect names a class that cannot be loaded, so each supported
		// database must name a loadable dialect class.
		for (Object def : service.getSupportedDb())
			Class.forName(((DbDef) def).getDialect());
	}

	@Test
	public void persistedDbDefReadsBack() throws Exception
	{
		final File file = File.createTempFile("magicDb", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<magicDb><database name=\"d\" dialect=\"x\" driver=\"x\" url=\"x\" username=\"u\" password=\"\"/></magicDb>".getBytes("UTF-8"));
		// Overrides getConfigFile so loading and persisting use the temporary file.
		JdbcConfig config = new JdbcConfig()
		{
			public File getConfigFile()
			{
				return file;
			}
		};
		config.loadConf();
		DbDef def = config.getDsDefs().get("d");
		// A non-ASCII password shows whether the file is written and read back in an encoding that
		// keeps it.
		def.setPassword("密码");
		config.persistDbDef(def);
		// Reloading from the file before reading the password shows that persistDbDef wrote it
		// there.
		config.loadConf();
		assertEquals("密码", config.getDsDefs().get("d").getPassword());
	}
}
