/*
 * Samples JVM memory, thread pool and transaction counts in three ways: logging them after forcing
 * garbage collection, storing them as a ProfileLog row, or switching on and logging Hibernate
 * statistics. The three public methods are independent of each other. They share only the
 * EjbService and TxService looked up from MagicFactory when the service is created.
 */
package com.gd.magic.profile;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.ejb3.EjbService;
import com.gd.magic.kernel.ServerDef;
import com.gd.magic.transaction.TxService;

import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.stat.Statistics;

public class ProfileService implements Service {

	static Logger logger = Logger.getLogger(ProfileService.class);

	EjbService ejbService = MagicFactory
			.getService(EjbService.class);

	TxService txService = MagicFactory
			.getService(TxService.class);

	/**
	 * Memory the JVM can still use: free heap plus the gap between the heap limit and the heap
	 * reserved so far. With max 1024M, total 256M and free 100M the result is 868M.
	 */
	private long getFreeMemory() {
		return Runtime.getRuntime().freeMemory()
				+ Runtime.getRuntime().maxMemory()
				- Runtime.getRuntime().totalMemory();
	}

	/**
	 * 强制垃圾回收机制
	 */
	public void manualGC() {
		logger.debug("强制垃圾回收,当前内存" + (this.getFreeMemory() / (1024 * 1024)) + "M");
		// Requests collection five times, a second apart, so the call blocks for about five
		// seconds; an interrupt only cuts one pause short.
		for (int i = 0; i < 5; ++i) {
			System.gc();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
		}
		logger.debug("当前并发交易为" + this.txService.getTransactions());
		logger.debug("当前线程数为"
				+ MagicFactory.getGlobalThreadPool().getPoolSize() + " - active "
				+ MagicFactory.getGlobalThreadPool().getActiveCount());
		logger.debug("强制垃圾回收完成,当前内存" + (this.getFreeMemory() / (1024 * 1024))
				+ "M");
	}

	/**
	 * Logs the Hibernate statistics. The first call switches them on, so counting starts there.
	 */
	public void profileHibernate() {
		Statistics stats = this.ejbService.getSessionFactory().getStatistics();
		if (!stats.isStatisticsEnabled()) {
			stats.setStatisticsEnabled(true);
		}
		stats.logSummary();
	}

	public void recordProfile() {
		ProfileLog log = new ProfileLog();
		log.setFreeMemory(this.getFreeMemory());
		log.setMaxMemory(Runtime.getRuntime().maxMemory());
		// Stores the pool's active thread count, not its pool size.
		log.setThreadCount(MagicFactory.getGlobalThreadPool().getActiveCount());
		log.setRecordTime(new Date());
		log.setTransactions(this.txService.getTransactions());
		ServerDef serverDef = MagicFactory.getHelper().getCurrentServer();
		// The server is recorded as ip:port, which must fit the 32-character serverIp column.
		log.setServerIp(serverDef.getIp() + ":" + serverDef.getPort());
		log.persist();

		logger.debug("当前线程数为"
				+ MagicFactory.getGlobalThreadPool().getPoolSize() + " - active "
				+ MagicFactory.getGlobalThreadPool().getActiveCount());
		logger.debug("强制垃圾回收完成,当前内存" + (this.getFreeMemory() / (1024 * 1024))
				+ "M");
	}

}
