package com.gd.magic.task;

import com.gd.magic.Service;

import java.util.Collection;

/**
 * Where task definitions are kept. DbTaskStoreService is the default; a
 * &lt;service name="taskStoreService" impl="...XmlTaskStoreService"/&gt; in magicConf reads them
 * from /conf/magicTask.xml instead.
 */
public interface TaskStoreService extends Service {

	public TaskDef getTask(String taskCode);

	public Collection getTasks();

	public void removeTask(String taskCode);

	public void saveTask(TaskDef task);

	public final static String defImpl = DbTaskStoreService.class.getName();
}
