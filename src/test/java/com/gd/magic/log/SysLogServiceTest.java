/*
 * Writes one line through log4j after attaching the system log appender under magichome. It then
 * expects the log service's file list to contain today's system log, with a nonzero size and a
 * creation time.
 */
package com.gd.magic.log;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.junit.Test;

public class SysLogServiceTest
{
	@Test
	public void logFileListed()
	{
		TestServer.start();
		SysLogUtil.initAppender(System.getProperty("magichome"));
		Logger.getLogger(SysLogServiceTest.class).info("a line for the system log");
		// The expected name is system.yyyy-MM-dd.log for the current date, so the file must be
		// named after today.
		String name = "system." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
		LogFileInfo found = null;
		for (Object o : MagicFactory.getService(SysLogService.class).getLogFiles())
			if (((LogFileInfo) o).getLogFileName().equals(name))
				found = (LogFileInfo) o;
		assertNotNull(name, found);
		assertTrue(found.getSize() > 0);
		assertNotNull(found.getCreateTime());
	}
}
