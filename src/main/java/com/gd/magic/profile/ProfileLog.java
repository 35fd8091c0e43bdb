/*
 * Holds one snapshot of a server's memory, active thread and transaction figures.
 * ProfileService.recordProfile fills it in and stores it through the persist method inherited from
 * RootEntity.
 */
package com.gd.magic.profile;

import com.gd.magic.RootEntity;
import com.gd.magic.anno.Column;

import java.util.Date;

public class ProfileLog extends RootEntity {

	@Column(size = 32)
	protected String serverIp;

	protected long maxMemory;

	/**
	 * As ProfileService fills it, this is the memory the JVM can still obtain: free heap plus the
	 * heap not yet reserved. It is not just Runtime.freeMemory.
	 */
	protected long freeMemory;

	protected int threadCount;

	/**
	 * A Long rather than a long, so the row can hold no value when TxService gives none.
	 */
	protected Long transactions;

	/**
	 * Stored in a column named recordDate; ProfileService sets it to the moment the snapshot is
	 * taken.
	 */
	@Column(columnName = "recordDate")
	protected Date recordTime;

	public long getFreeMemory() {
		return freeMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public Date getRecordTime() {
		return recordTime;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setFreeMemory(long freeMemory) {
		this.freeMemory = freeMemory;
	}

	public void setMaxMemory(long maxMemory) {
		this.maxMemory = maxMemory;
	}

	public void setRecordTime(Date recordTime) {
		this.recordTime = recordTime;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public Long getTransactions() {
		return transactions;
	}

	public void setTransactions(Long transactions) {
		this.transactions = transactions;
	}

}
