/*
 * Turns one TaskDef into java.util.Timer schedules on this server. start() returns early unless
 * the definition accepts the current server's name, then validates it, works out first-run times
 * and passes each one to runTask. runTask creates one Timer per thread and records it in timers.
 * cancel() stops every recorded Timer and empties the list.
 */
package com.gd.magic.task;

import com.gd.magic.MagicFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TaskWorker
{

	final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	final static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	Logger logger = Logger.getLogger(TaskWorker.class);

	/**
	 * Filled by runTask and drained by cancel; holds one Timer per thread for each start time.
	 */
	private List<Timer> timers = new ArrayList<Timer>(1);
	private TaskDef taskDef;

	public TaskWorker(TaskDef taskDef)
	{
		this.taskDef = taskDef;
	}

	public void cancel()
	{
		for (java.util.Iterator it = timers.iterator(); it.hasNext();)
		{
			Timer timer = (Timer) it.next();
			timer.cancel();
		}
		timers.clear();
	}

	public void start()
	{
		if (!taskDef.isProvidedBy(MagicFactory.getHelper().getCurrentServer().getName()))
		{
			logger.debug("[自动任务] " + taskDef.getAction() + " 不能在本服务器启动");
			return;
		}

		taskDef.validate();
		TimeCond timeCond = taskDef.getTimeCond();

		// 按天执行的任务在每个指定时刻启动，其余任务10秒后启动
		if (taskDef.getPeriod() == TaskDef.DAYPERIOD)
		{
			// Each configured time of day gets its own schedule, taking only its hour, minute and
			// second and today's date. Example: at 14:00, a time of 09:30:00 has already passed,
			// so the first run moves to 09:30:00 tomorrow.
			for (java.util.Iterator it = timeCond.times.iterator(); it.hasNext();)
			{
				Calendar dt = (Calendar) it.next();
				Calendar startTime = Calendar.getInstance();
				startTime.set(Calendar.HOUR_OF_DAY, dt.get(Calendar.HOUR_OF_DAY));
				startTime.set(Calendar.MINUTE, dt.get(Calendar.MINUTE));
				startTime.set(Calendar.SECOND, dt.get(Calendar.SECOND));
				if (startTime.getTime().before(new Date()))
				{
					startTime.add(Calendar.DATE, 1);
				}
				runTask(startTime);
			}
		}
		else
		{
			Calendar startTime = Calendar.getInstance();
			startTime.add(Calendar.SECOND, 10);
			runTask(startTime);
		}
	}

	private void runTask(Calendar startTime)
	{
		logger.debug("[自动任务] " + taskDef.getName() + (taskDef.getThreads() > 1 ? "(threads=" + taskDef.getThreads() + ")" : "") + " 将在"
				+ timeFormat.format(startTime.getTime()) + "启动");

		for (int i = 0; i < taskDef.getThreads(); i++)
		{
			Timer timer = new Timer();
			TimerTask task = new MagicTimerTask(taskDef, timer, i);
			// getPeriod is in seconds, hence the factor of 1000. Periods of an hour or more run at
			// a fixed rate tied to the start time; shorter ones run with a fixed delay after each
			// previous run.
			if (taskDef.getPeriod() >= 3600L)
			{
				timer.scheduleAtFixedRate(task, startTime.getTime(), taskDef.getPeriod() * 1000L);
			}
			else
			{
				timer.schedule(task, startTime.getTime(), taskDef.getPeriod() * 1000L);
			}
			// Staggers the threads: thread i starts i times getDelayEachThread milliseconds after
			// the first. This changes the caller's Calendar.
			startTime.add(Calendar.MILLISECOND, taskDef.getDelayEachThread());
			timers.add(timer);
		}
	}
}
