/*
 * Runs a singleton task end to end. The definition is saved twice to show an update, the task
 * server is started, and a second start is refused. TaskProbeService records whether the lock row
 * had a begin time while the action ran. After the stop, the test polls until the lock's begin
 * time is cleared and then removes the task. A separate test validates a morning time window under
 * a UTC+8 default zone.
 */
package com.gd.magic.task;

import static org.junit.Assert.*;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.TestServer;
import com.gd.magic.ejb3.EjbService;

import java.util.TimeZone;

import org.junit.Test;

public class TaskServiceTest
{
	static final String CODE = "probeTask";

	@Test
	public void savedTaskRunsOnceAtATime() throws Exception
	{
		TestServer.start();
		TaskService service = MagicFactory.getProxy(TaskService.class);
		EjbService ejb = MagicFactory.getProxy(EjbService.class);
		// Leftovers of an earlier run are removed first: the task definition and its lock row.
		service.removeTask(CODE);
		ejb.removeByField(SingleTaskLock.class, "code", CODE);
		TaskDef def = new TaskDef();
		def.setAction("taskProbeService_run");
		def.setCode(CODE);
		def.setName(CODE);
		def.setPeriod(1);
		def.setSingleton(true);
		service.saveTask(def);
		def.setPeriod(2);
		service.saveTask(def);
		assertNotNull(service.getTask(CODE));

		MagicFactory.getBackend(TaskServer.class).start();
		assertTrue(service.isTaskRunning(CODE));
		try
		{
			service.startTask(CODE);
			fail("second start");
		}
		catch (MagicException e)
		{
		}
		// the first run comes 10 s after the start
		for (int i = 0; i < 300 && TaskProbeService.runs.isEmpty(); i++)
			Thread.sleep(100);
		// The loop above waits up to 30 s, 300 times 100 ms; get(0) throws if the action never ran
		// in that time.
		assertEquals(Boolean.TRUE, TaskProbeService.runs.get(0));
		service.stopTask(CODE);
		assertFalse(service.isTaskRunning(CODE));
		SingleTaskLock lock = null;
		// The lock may be cleared some time after the stop, so it is polled for up to 5 s.
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			if ((lock = ejb.loadByField(SingleTaskLock.class, "code", CODE)).getBeginTime() == null)
				break;
		assertNull(lock.getBeginTime());
		service.removeTask(CODE);
		assertNull(service.getTask(CODE));
	}

	@Test
	public void timeWindowInLocalTime()
	{
		TaskDef def = new TaskDef();
		def.setAction("taskProbeService_run");
		def.setPeriod(60);
		def.setTime("06:00:00-09:00:00");
		// a morning at UTC+8 spans UTC midnight; the zone is restored at once for the shared JVM
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try
		{
			def.validate();
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
		// 6 * 3600 and 9 * 3600 are the seconds from midnight of 06:00 and 09:00, so the window is
		// kept in local time rather than shifted by the 8-hour offset.
		assertArrayEquals(new long[] {6 * 3600, 9 * 3600}, def.getTimeCond().timeRanges.get(0));
	}
}
