/*
 * Plain holder for one log file's creation date, file name without path, size and type, filled by
 * SysLogService.getLogFiles.
 */
package com.gd.magic.log;

import java.util.Date;

/**
 * <p>
 * 系统日志文件相关信息。
 * </p>
 * 
 */

public class LogFileInfo {

	private Date createTime;

	private String type;

	private String logFileName;

	/**
	 * Size in bytes, as returned by File.length.
	 */
	private long size;

	public Date getCreateTime() {
		return createTime;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public long getSize() {
		return size;
	}

	public String getType() {
		return type;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setType(String type) {
		this.type = type;
	}

}
