/*
 * Runs one thread's share of a scheduled task each time its Timer fires. A run first checks the
 * TaskDef's TimeCond against the current time: weekday, day of month, month, then second-of-day
 * ranges. It may then take the cross-process singleton lock from TaskService and invoke the task's
 * action method with no arguments. The thread index is stored in TaskService's thread-local for
 * the duration of run and reset to 0 in finally. Debug logging is throttled through lastDebug.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

//一个任务(Task)有若干个线程(Thread)对应，每个线程由一个MagicTimerTask管理。MagicTimerTask只是启动线程的驱动器
public class MagicTimerTask extends TimerTask {
	Logger logger = Logger.getLogger(MagicTimerTask.class);

	Timer timer;

	TaskDef taskDef;

	int index = 0;//第几个线程

	/**
	 * Starts at 0, so the first run always counts as due for debug logging.
	 */
	long lastDebug;
	

	public MagicTimerTask(TaskDef taskDef, Timer timer,
			int index) {
		this.taskDef = taskDef;
		this.timer = timer;
		this.index = index;
	}
	
	/**
	 * Due when more than 600000 ms (ten minutes) have passed since lastDebug. Only run updates
	 * lastDebug, and only after a task has executed.
	 */
	private boolean needDebug(){
		//debug次数过太多的话会严重影响性能，每隔10分钟记录一次
		if(System.currentTimeMillis() - lastDebug > 600000){
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		TaskService taskService = MagicFactory.getProxy(TaskService.class);
		// Lets the invoked action read which thread it runs on through TaskService.getThreadIndex.
		taskService.setThreadIndex(index);
		
		TimeCond timeCond = taskDef.getTimeCond();
		
		try{
			Calendar now = Calendar.getInstance();
			//判断是否在预定日期
			if(!timeCond.dayOfWeeks.isEmpty()){
				int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
				if(!timeCond.dayOfWeeks.contains(dayOfWeek)){
					logger.debug("[自动任务] 由于日期限制，"
							+ taskDef.getName()
							+ "]今日不会执行");
					return;
				}
			}
			//判断是否在预定的日期(月)
			if(!timeCond.dayOfMonths.isEmpty()){
				int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
				if(!timeCond.dayOfMonths.contains(dayOfMonth)){
					logger.debug("[自动任务] 由于日期限制，"
							+ taskDef.getName()
							+ "]今日不会执行");
					return;
				}				
			}
			//判断是否在预定的月份
			if(!timeCond.months.isEmpty()){
				// Calendar.MONTH is zero-based, which matches the 0-11 range TaskDef accepts for
				// month limits.
				int month = now.get(Calendar.MONTH);
				if(!timeCond.months.contains(month)){
					logger.debug("[自动任务] 由于月份限制，"
							+ taskDef.getName()
							+ "]今日不会执行");
					return;
				}				
			}
			//判断是否在预定的时间
			if(!timeCond.timeRanges.isEmpty()){
				boolean found = false;
				// Reduced the same way TaskDef.validate reduces range bounds, so both compare as
				// seconds of the local day. A range covers begin up to, but not including, end.
				long secondOfDay = now.get(Calendar.HOUR_OF_DAY)*3600 + now.get(Calendar.MINUTE)*60 + now.get(Calendar.SECOND);
				//是否在某一段时间内
				for(long[] range: timeCond.timeRanges){
					// Example: the range {28800, 45000} admits 08:00:00 through 12:29:59. At
					// 12:30:00, secondOfDay is 45000 and fails the check.
					if(range[0] <= secondOfDay && range[1] > secondOfDay){
						found = true;
						break;
					}
				}
				if(! found ){
					return;
				}
			}
			//如果是单例模式的任务，则判断是否被其他进程处理
			if(taskDef.isSingleton()){
				// Run is skipped when another process holds the lock; no lock is returned on this
				// path.
				if(!taskService.getSingletonLock(taskDef)){
					return;
				}
			}
			//记录执行开始日志
			if(needDebug()){
				logger.debug("[自动任务] "
						+ taskDef.getName()
						+ (taskDef.getThreads() > 1 ? "("
								+ index + ")" : "")
						+ " 开始执行");
			}
			long begin = System.currentTimeMillis();
			//执行任务
			try {
				ServiceHelper serviceHelper = MagicFactory.getService(ServiceHelper.class);
				MethodDef md = serviceHelper.getMethodDef(taskDef.getAction());
				Object service = MagicFactory.getProxy(md.getServiceDef().getService());
				// The action is resolved from the TaskDef's action string to a method on a proxied
				// service. Any failure, including an unknown action, is logged in the catch below
				// instead of aborting run.
				md.getMethod().invoke(service, (Object[])null);
				//记录执行成功日志
				long end = System.currentTimeMillis();
				if(needDebug()){
					logger.debug("[自动任务] "
							+ taskDef.getName()
							+ (taskDef.getThreads() > 1 ? "("
									+ index + ")" : "")
							+ " 执行成功，耗时" + (end-begin) +"ms");
				}
			}catch (Throwable e) {
				logger.error("[自动任务] "
						+ taskDef.getName()
						+ (taskDef.getThreads() > 1 ? "("
								+ index + ")" : "")
						+ " 执行失败", e);
			}
			// The timestamp is only refreshed when logging was due, so the ten-minute window
			// covers the start and success messages of this run.
			if(needDebug()){//记录本次日志时间
				lastDebug = System.currentTimeMillis();
			}
			//如果是单例模式的任务，归还锁
			if(taskDef.isSingleton()){
				// Reached after the inner catch, so the lock is also returned when the action
				// itself failed.
				taskService.returnSingletonLock(taskDef);
			}				
		}catch(Throwable t){
			logger.error("find a task error ", t);
		}finally{
			taskService.setThreadIndex(0);
		}
	}

}
