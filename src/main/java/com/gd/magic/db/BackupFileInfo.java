/*
 * Plain bean describing one backup file, with getters and setters only and no checks; the type
 * string is stored as given.
 */
package com.gd.magic.db;

import java.util.Date;

/**
 * 备份文件信息：备份时间、类型（full、inc或cum），以及本地列表中的导出文件、日志文件和导出文件大小.
 */
public class BackupFileInfo {

	/**
	 * The Date is stored by reference, so a caller that later changes the object changes this
	 * record too.
	 */
	private Date backupTime;

	private String type;

	private String fileName;

	private String logFileName;

	private long size;

	public Date getBackupTime() {
		return backupTime;
	}

	public void setBackupTime(Date backupTime) {
		this.backupTime = backupTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
