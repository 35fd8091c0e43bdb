/*
 * Read-only task store backed by a TaskConfig: lookups delegate to it, while removeTask and
 * saveTask always throw MagicException naming this class.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;

import java.util.Collection;

public class XmlTaskStoreService implements TaskStoreService
{
	TaskConfig taskConfig = new TaskConfig();

	public TaskDef getTask(String taskName)
	{
		return taskConfig.getTaskDef(taskName);
	}

	public Collection getTasks()
	{
		return taskConfig.getTaskDefs().values();
	}

	public void removeTask(String taskName)
	{
		throw new MagicException("not support by " + this.getClass().getName());
	}

	public void saveTask(TaskDef task)
	{
		throw new MagicException("not support by " + this.getClass().getName());
	}
}
