/*
 * Lifecycle adapter that starts all task workers when the backend starts and stops them all when
 * it stops.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

public class TaskServer extends BackendAdapter{

	public static final String SERVER_NAME = "taskServer";
	
	TaskService taskService = MagicFactory.getProxy(TaskService.class);
	
	@Override
	public void doStart() {
		taskService.startTasks();
	}

	@Override
	public void doStop() {
		taskService.stopTasks();
	}

}
