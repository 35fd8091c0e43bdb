package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;

import java.util.List;
import java.util.Vector;

/**
 * The action of the test task: records whether its singleton lock was held while it ran.
 */
public class TaskProbeService implements Service
{
	static final List<Boolean> runs = new Vector<Boolean>();

	public void run()
	{
		SingleTaskLock lock = MagicFactory.getService(EjbService.class).loadByField(SingleTaskLock.class, "code", TaskServiceTest.CODE);
		runs.add(lock != null && lock.getBeginTime() != null);
	}
}
