/*
 * Stores task definitions through the shared EjbService. Lookups try the task code first and then
 * the action, and removal and saving operate on the TaskDef entity itself.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.ejb3.EjbService;

import java.util.Collection;

public class DbTaskStoreService implements TaskStoreService {

	EjbService ejbService = MagicFactory.getService(EjbService.class);

	/**
	 * 得到某任务定义
	 * @param taskCode
	 * @return
	 */
	public TaskDef getTask(String taskCode) {
		// Looks up by code first; only when no row matches is the same string tried as an action.
		// This lets removeTask accept either identifier.
		TaskDef td = ejbService.loadByField(TaskDef.class,
				"code", taskCode);
		if(td == null){
			td = ejbService.loadByField(TaskDef.class,
					"action", taskCode);
		}
		return td;
	}

	/**
	 * 得到所有任务定义
	 * @return
	 */
	public Collection getTasks() {
		return ejbService.findAll(TaskDef.class);
	}

	/**
	 * 移除一个任务定义
	 * @param taskCode
	 */
	public void removeTask(String taskCode) {
		TaskDef td = getTask(taskCode);
		// An unknown code or action is ignored rather than reported.
		if (td != null) {
			td.remove();
		}

	}

	/**
	 * 保存任务定义
	 * @param task
	 */
	public void saveTask(TaskDef task) {
		task.persistOrMerge();
	}

}
