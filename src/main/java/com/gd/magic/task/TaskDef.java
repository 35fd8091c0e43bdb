/*
 * Persistent task definition, unique by name and code, that holds the raw schedule strings.
 * validate turns those strings into a transient TimeCond read by MagicTimerTask. A period of one
 * day means time lists fixed clock times. A shorter period means time lists HH:mm:ss-HH:mm:ss
 * windows, stored as seconds of the day. Weekday, day-of-month and month limits accept single
 * numbers or inclusive ranges, separated by commas. preUpdate rejects another stored task with the
 * same code or action before validating.
 */
package com.gd.magic.task;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;
import com.gd.magic.anno.Entity;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.i18n.I18nService;
import com.gd.magic.util.FormatUtil;

import java.util.Calendar;
import java.util.Set;

@Entity(cacheUsage = "nonstrict-read-write")
public class TaskDef extends RootEntity{

	/**
	 * 86400, one day counted in seconds.
	 */
	static final long DAYPERIOD =  24*60*60;//一天
	
	/**
	 * Not stored; it only exists after validate has run on this instance.
	 */
	@Column(isTransient = true)
	protected TimeCond timeCond;//任务执行时间的特殊条件
	
	protected String action;
	
	protected String time;
	
	protected String day;//星期的限定:[1-7]
	
	protected String dayOfMonth;//几日的限定(1-31),

	protected String month;//月份的限定(0-11),1月为0

	/**
	 * Any value of 0 or less, or above one day, is reset to DAYPERIOD by validate.
	 */
	protected long period = DAYPERIOD;//周期
	
	@Column(unique = true)
	protected String name;
	
	@Column(unique = true)
	protected String code;//任务代码
	
	protected int threads = 1;//线程个数
	
	protected int delayEachThread = 1000;//如果有多个线程，执行间隔多少毫秒
	
	protected boolean enabled = true;
	
	/**
	 * Comma-separated server names; null means every server, as read by isProvidedBy.
	 */
	protected String servers;	
	
	protected boolean singleton = false;//是否为单例模式的任务(即多个进程间只能有一个执行，默认为false不管多进程间执行)
	
	

	public boolean isSingleton() {
		return singleton;
	}

	public void setSingleton(boolean singleton) {
		this.singleton = singleton;
	}

	public String getAction() {
		return action;
	}

	public String getDay() {
		return day;
	}

	public int getDelayEachThread() {
		return delayEachThread;
	}

	public String getName() {

		return name;
	}


	public long getPeriod() {
		return period;
	}

	public String getServers() {
		return servers;
	}

	public int getThreads() {
		return threads;
	}

	public String getTime() {
		return time;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A null servers value means every server. Each entry is matched between commas, e.g.
	 * "s1,s2" becomes ",s1,s2," and matches "s2" through ",s2,".
	 */
	public boolean isProvidedBy(String server) {
		if (servers == null) {
			return true;
		}
		String s = ',' + servers + ',';

		return s.contains(',' + server + ',');

	}

	public void setAction(String actionName) {
		this.action = actionName;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public void setDelayEachThread(int delayEachThread) {
		this.delayEachThread = delayEachThread;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	public void setName(String name) {
		this.name = name;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public void preUpdate(boolean isNew) {
		I18nService i18nService = MagicFactory.getService(I18nService.class);
		
		EjbService ejbService = MagicFactory.getService(EjbService.class);
		//代码重复
		TaskDef td = ejbService.loadByField(TaskDef.class, "code", code);
		if(td!=null && !td.getId().equals(id)){
			throw new MagicException(
					i18nService.getString("i18n/exception/exception",
							MagicFactory.getLocale(), "MAGIC_TASK_DUP", new Object[]{code}));
		}
		// The lookup put the row being updated into the session; it is evicted again so that merge
		// can attach this instance.
		if(td!=null && td!=this){
			// Eviction only happens when the loaded row is a different instance from this one.
			td.evict();
		}
		//动作重复
		td = ejbService.loadByField(TaskDef.class, "action", action);
		if(td!=null && !td.getId().equals(id)){
			throw new MagicException(
					i18nService.getString("i18n/exception/exception",
							MagicFactory.getLocale(), "MAGIC_TASK_DUP", new Object[]{action}));
		}		
		if(td!=null && td!=this){
			td.evict();
		}
		
		// Rebuilds timeCond and applies the defaults before the parent's update handling runs.
		validate();
		super.preUpdate(isNew);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	//初始化和校验任务执行时间等条件
	public void validate(){
		// A singleton task runs on one thread per process, since the lock is taken per run.
		if(singleton && threads > 1){
			throw new MagicException("singleton task can only have 1 thread");
		}
		if(threads <=0 ){
			throw new MagicException("task thread count must be more than 0");
		}
		// Example: a period of 0 or 90000 becomes 86400. Time is then parsed as fixed times, which
		// makes it mandatory.
		if(period <= 0 || period>DAYPERIOD){
			period = DAYPERIOD;
		}
		if(action==null){
			MagicFactory.throwI18NException("MAGIC_TASK_ACTION_NULL");
		}
		
		if(code==null){
			code = action;
		}
		//校验，并设置TimeCond
		timeCond = new TimeCond();
		//校验执行时间,time格式为时分秒如08:00:00或12:23:44,多个可用逗号分隔
		if(period == DAYPERIOD){
			if(time == null){
				MagicFactory.throwI18NException("MAGIC_TASK_TIME_INVALID", new Object[]{time});
			}
			// Example: "08:00:00,18:30:00" yields two Calendar entries in timeCond.times. An
			// unparsable entry reports the whole time string.
			String[] ss = time.split(",");
			for(String timeUnit:ss){
				try{
					Calendar cal = Calendar.getInstance();
					cal.setTime(FormatUtil.parseDate("HH:mm:ss", timeUnit));
					timeCond.times.add(cal);
				}catch(Exception e){
					MagicFactory.throwI18NException("MAGIC_TASK_TIME_INVALID", new Object[]{time});
				}		
			}
		}else{//否则校验执行时间,time格式为时分秒如08:00:00-12:30:00或09:23:44-14:23:23,多个可用逗号分隔
			if(time!=null){
				String[] ss = time.split(",");
				for(String timeUnit:ss){
					// Example: "08:00:00-12:30:00" becomes {28800, 45000}. An entry without "-"
					// fails at ts[1] and is reported as invalid.
					String[] ts = timeUnit.split("-");
					try{
						String bTime = ts[0];
						String eTime = ts[1];
						Calendar cal = Calendar.getInstance();
						cal.setTime(FormatUtil.parseDate("HH:mm:ss", bTime));
						long b = cal.get(Calendar.HOUR_OF_DAY)*3600 + cal.get(Calendar.MINUTE)*60 + cal.get(Calendar.SECOND);
						Calendar ecal = Calendar.getInstance();
						ecal.setTime(FormatUtil.parseDate("HH:mm:ss", eTime));
						long e = ecal.get(Calendar.HOUR_OF_DAY)*3600 + ecal.get(Calendar.MINUTE)*60 + ecal.get(Calendar.SECOND);
						timeCond.timeRanges.add(new long[]{b, e});
					}catch(Exception e){
						MagicFactory.throwI18NException("MAGIC_TASK_TIME_INVALID", new Object[]{time});
					}				
				}		
			}
		}
		
		//校验day(星期的限定):1-7可用逗号分隔
		parseDayLimit(timeCond.dayOfWeeks, day, "MAGIC_TASK_DAY_INVALID", 1, 7);
		//校验dayOfMonth(几日的限定):1-31可用逗号分隔
		parseDayLimit(timeCond.dayOfMonths, dayOfMonth, "MAGIC_TASK_DAYOFMONTH_INVALID", 1, 31);
		//校验dayOfYear(月份的限定):0-11可用逗号分隔
		parseDayLimit(timeCond.months, month, "MAGIC_TASK_MONTH_INVALID", 0, 11);
	}

	public String getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String dayOfYear) {
		this.month = dayOfYear;
	}
	
	/*
	 * 有些执行时间的限定不能用period,time等来表示，故有此TimeCond
	 */
	public TimeCond getTimeCond() {
		return timeCond;
	}
	
	/**
	 * Adds every value of each inclusive range to dayLimits. Example: "1-3,5" with bounds 1-7 adds
	 * 1, 2, 3 and 5. Values outside [beginLimit, endLimit] or non-numbers reach the catch and are
	 * reported through MagicFactory.throwI18NException with the whole field text. A null field
	 * leaves the set empty, which MagicTimerTask treats as no limit.
	 */
	private void parseDayLimit(Set dayLimits, String limitField, String errorId, int beginLimit, int endLimit){
		if(limitField == null){
			return;
		}
		//格式为单个数字或范围(如1-5),多个可用逗号分隔
		String[] ss = limitField.split(",");
		for(String dayUnit:ss){
			String[] ts = dayUnit.split("-");
			String bMonth = ts[0];
			try{
				int begin = Integer.parseInt(bMonth);
				if(begin<beginLimit || begin >endLimit){
					throw new Exception();
				}
				if(ts.length!=1){
					String eMonth = ts[1];
					int end = Integer.parseInt(eMonth);
					if(end<beginLimit || end >endLimit){
						throw new Exception();
					}
					for(int j = begin; j<=end; j++){
						dayLimits.add(j);
					}	
				}else{//只有一个天
					dayLimits.add(begin);
				}
			}catch(Exception e){
				MagicFactory.throwI18NException(errorId, new Object[]{limitField});
			}				
		}			
	}

}
