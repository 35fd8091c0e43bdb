/*
 * Exercises progress tracking tied to the current session: with none, init returns null. Under a
 * forged session, a lower percent or a different id leaves the stored progress as it was, and a
 * percent above 100 is held at 100.
 */
package com.gd.magic.progress;

import static org.junit.Assert.*;

import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;

import org.apache.log4j.Logger;
import org.junit.Test;

public class ProgressServiceTest
{
	@Test
	public void initAndUpdate()
	{
		TestServer.start();
		Logger logger = Logger.getLogger(ProgressServiceTest.class);
		ProgressService service = MagicFactory.getService(ProgressService.class);
		assertNull(service.init(logger, "no session"));
		MagicFactory.getHelper().forgeSession(1L);
		try
		{
			Long id = service.init(logger, "begin");
			assertEquals(0, service.getProgressInfo().getPercent());
			service.update(logger, id, 40, "half");
			service.update(logger, id, 30, "back");
			service.update(logger, id + 1, 90, "other");
			assertEquals(40, service.getProgressInfo().getPercent());
			assertEquals("half", service.getProgressInfo().getDescription());
			service.update(logger, id, 150, "done");
			assertEquals(100, service.getProgressInfo().getPercent());
		}
		finally
		{
			// Clearing the session keeps the forged one from staying on this thread.
			MagicFactory.getHelper().internalSetSession(null);
		}
	}
}
