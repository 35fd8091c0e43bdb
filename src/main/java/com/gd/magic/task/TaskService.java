/*
 * Manages task definitions through TaskStoreService and keeps one TaskWorker per running task
 * code. startTasks replaces all workers with those for enabled tasks served by the current server.
 * Single tasks can be started or stopped by code. It also provides the per-thread index set by
 * MagicTimerTask and a database-row lock that lets only one process at a time run a singleton
 * task.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.MagicHelper;
import com.gd.magic.Service;
import com.gd.magic.ejb3.DupDataException;
import com.gd.magic.ejb3.EjbService;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.StaleObjectStateException;

public class TaskService implements Service{
	
	static Logger logger = Logger.getLogger(TaskService.class);
	
	/**
	 * Keyed by task code; a code is present only while its worker is running.
	 */
	Map<String, TaskWorker> workers = new HashMap<String, TaskWorker>();
	
	TaskStoreService storeService = MagicFactory.getService(TaskStoreService.class);
	
	MagicHelper helper = MagicFactory.getHelper();
	
	EjbService ejbService = MagicFactory.getService(EjbService.class);
	
	/**
	 * Read through getThreadIndex and written by MagicTimerTask around each run.
	 */
	ThreadLocal<Integer> threadIndexLocal = new ThreadLocal<Integer>();

	
	/**
	 * 保存任务定义
	 * @param task
	 */
	public void saveTask(TaskDef task){
		storeService.saveTask(task);
	}


	/**
	 * 得到任务定义
	 * @param code
	 * @return
	 */
	public TaskDef getTask(String code){
		return storeService.getTask(code);
	}

	/**
	 * 得到所有任务定义
	 * @return
	 */
	public Collection getTasks(){
		return storeService.getTasks();
	}

	/**
	 * 获取当前所在的第几个线程,从0算起
	 * @return
	 */
	public int getThreadIndex() {
		Integer i = threadIndexLocal.get();
		// Threads that never had an index set report 0.
		return i==null?0:i.intValue();
	}


	/**
	 * 移除任务定义
	 * @param code
	 */
	public void removeTask(String code) {
		storeService.removeTask(code);
	}

	/**
	 * 设置当前的线程序号,内部方法
	 * @param index
	 */
	void setThreadIndex(int index) {
		threadIndexLocal.set(index);
	}


	//下面方法为任务管理者而提供
	/**
	 * 某个任务是否正在运行
	 * @param code
	 * @return
	 */
	public boolean isTaskRunning(String code){
		if(workers.get(code)!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * 取得正在运行的任务列表
	 * @return
	 */
	public Set getRunningTasks(){
		// Returns the map's own key set, so it reflects later starts and stops.
		return workers.keySet();
	}
	/**
	 * 手动执行某任务，这样会从定义开始，启动若干个线程
	 * @param code 任务代码
	 */
	public void startTask(String code) {
		
		TaskDef taskDef = storeService.getTask(code);
		if(taskDef==null){
			throw new MagicException("没有定义[自动任务]"+code);
		}
		startTaskDef(taskDef);
	}
	
	/**
	 * 启动某任务，这样会从定义开始，启动若干个线程
	 * @param taskDef
	 */
	private void startTaskDef(TaskDef taskDef) {
		// Starting a code that already has a worker is rejected rather than creating a second
		// worker.
		TaskWorker worker = workers.get(taskDef.getCode());
		if(worker!=null){
			throw new MagicException("[自动任务] "+taskDef.getName()+" 已经被启动"); 
		}
		worker = new TaskWorker(taskDef);
		worker.start();
		workers.put(taskDef.getCode(), worker);
	}
	
	/**
	 * 启动所有任务
	 */
	void startTasks(){
		//先清除所有任务
		stopTasks();
		int count = 0;
		Iterator iter = getTasks().iterator();
		while(iter.hasNext()){
			TaskDef taskDef = (TaskDef) iter.next();
			if(!taskDef.isEnabled()){//不启动
				continue;
			}
			//该server是否在执行
			String server = helper.getCurrentServer().getName();
			// Tasks restricted to other servers are skipped on this one.
			if(!taskDef.isProvidedBy(server)){
				continue;
			}
			startTaskDef(taskDef);
			count ++;
		}
		logger.debug("共有"+count+"项自动任务成功加载");
	}	
	
	/**
	 * 停止某任务
	 * @param code
	 */
	public void stopTask(String code) {
		TaskDef taskDef = storeService.getTask(code);
		if(taskDef==null){
			throw new MagicException("没有定义[自动任务]"+code);
		}		
		TaskWorker worker = workers.get(code);
		if(worker==null){
			throw new MagicException("[自动任务] "+taskDef.getName()+" 未启动"); 
		}	
		try{
			// The worker is removed only after cancel succeeds. On failure, it stays registered
			// and the error is logged.
			worker.cancel();
			workers.remove(code);
			logger.error("[自动任务] "+taskDef.getName()+" 被停止");
		}catch (Exception e) {
			logger.error("[自动任务] "+taskDef.getName()+" 停止失败", e);
		}
	}
	
	/**
	 * 停止所有任务
	 */
	void stopTasks(){
		Iterator i = workers.values().iterator();
		while(i.hasNext()){
			TaskWorker worker =(TaskWorker) i.next();
			worker.cancel();
		}
		workers.clear();
	}
	
	/**
	 * 得到单例模式任务允许执行的锁,不能执行返回false
	 * @param taskDef
	 * @return
	 * 
	 */
	boolean getSingletonLock(TaskDef taskDef){
		//取锁
		SingleTaskLock lock = ejbService.createByFields(SingleTaskLock.class, new String[]{"code"}
		, new Object[]{taskDef.getCode()});
		// A start time less than an hour old means the task is taken. Example: a lock set 30
		// minutes ago returns false, while one set two hours ago is treated as abandoned and taken
		// over.
		if(lock.getBeginTime()!=null && System.currentTimeMillis() - lock.getBeginTime().getTime() < 3600 * 1000){//已经被其他进程执行
			logger.debug("[自动任务] "+taskDef.getName()+" 已被其他进程执行");
			return false;
		}		
		try{
			lock.setBeginTime(new Date());
			lock.persistOrMerge();
			// Flushing forces the write now, so a concurrent insert or version conflict surfaces
			// here instead of later.
			ejbService.flush();
		}catch(DupDataException dde){
			// The conflicting lock object is detached so it is not written again with this
			// session.
			lock.evict();
			logger.debug("[自动任务] "+taskDef.getName()+" 已被其他进程执行");
			return false;
		}catch(StaleObjectStateException  sose){
			lock.evict();
			logger.debug("[自动任务] "+taskDef.getName()+" 已被其他进程执行");
			return false;
		}
		return true;
	}
	
	/**
	 * 归还单例模式任务的锁,内部方法
	 * @param taskDef
	 */
	void returnSingletonLock(TaskDef taskDef){
		SingleTaskLock lock = ejbService.loadByFields(SingleTaskLock.class, new String[]{"code"}
		, new Object[]{taskDef.getCode()});
		// Clearing the start time lets the next run on any process take the lock at once, without
		// waiting out the hour.
		lock.setBeginTime(null);
		lock.merge();		
	}
}
