package com.gd.magic.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes to one file a day, named prefix + yyyy-MM-dd + suffix (system.2024-01-31.log by default)
 * in directory, which is taken under the log base when relative. The log base is the magichome
 * system property (else the working directory) read at the first event, or the one given to
 * initLogBase. The file is opened at the first event of each day (doAppend holds the lock).
 */
public class DatedFileAppender extends FileAppender {

	private String directory = "workspace/log/system";

	private String prefix = "system.";

	private String suffix = ".log";

	private String logBase;

	/** day of the open file, null while none is open */
	private String day;

	public void initLogBase(String logBase) {
		this.logBase = logBase;
		this.day = null;
	}

	/**
	 * Nothing opens here: the file is chosen at the first event.
	 */
	@Override
	public void activateOptions() {
	}

	@Override
	public void append(LoggingEvent event) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date(event.timeStamp));
		if (!today.equals(day)) {
			File dir = new File(directory);
			if (!dir.isAbsolute()) {
				String base = logBase != null ? logBase : System.getProperty("magichome", System.getProperty("user.dir"));
				dir = new File(base, directory);
			}
			dir.mkdirs();
			try {
				setFile(new File(dir, prefix + today + suffix).getAbsolutePath(), true, bufferedIO, bufferSize);
				day = today;
			} catch (IOException e) {
				errorHandler.error("cannot open log file in " + dir, e, 0);
			}
		}
		super.append(event);
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
