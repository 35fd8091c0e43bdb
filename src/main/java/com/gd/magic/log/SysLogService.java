/*
 * Lists files in the system log directory as LogFileInfo records and caches GroovyLogger instances
 * by class name. The directory path is resolved once from the application context when the class
 * loads. getLogFiles creates the directory if it is absent before reading it.
 */
package com.gd.magic.log;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.Service;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SysLogService implements Service{

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};
	
	private static String logDir = MagicFactory.getAppContext().getRealPath("workspace/log/system");
	
	/**
	 * Parses the text between the first and last dot, as in name.yyyy-MM-dd.log; a name with fewer
	 * than two dots makes substring throw, so the result is null.
	 */
	private static Date parseDate(String fileName) {
		int firstDot = fileName.indexOf(".");
		int lastDot = fileName.lastIndexOf(".");
		try{
			return dateFormat.get().parse(fileName.substring(firstDot + 1, lastDot));
		}catch(ParseException | IndexOutOfBoundsException pe){
			return null;
		}
	}
	
	Map<String,Logger> logMap = new ConcurrentHashMap<String,Logger>();
	
	/**
	 * 检查日志目录建立
	 */
	private void checkLogDir() {
		try{
			File logDirFile = new File(logDir);
			if (!logDirFile.exists()) {
				logDirFile.mkdirs();
			}
		}catch(Exception e){
			throw new MagicException("创建系统日志目录失败",e);
		}
	}
	
	public Logger getGroovyLogger(String clsName) {
		Logger log = logMap.get(clsName);
		if (log == null) {
			log = GroovyLogger.getLogger(clsName);
			logMap.put(clsName,log);
		}
		return log;
	}

	/**
	 * 读取日志文件列表。
	 * 
	 * @return 日志文件列表。
	 */
	public Collection getLogFiles() {
		// 判断备份文件夹结构是否建立
		try {
			checkLogDir();

			// 获取备份日志文件信息
			LogFileInfo logFileInfo = null;
			File[] logFiles = new File(logDir).listFiles();

			// 日志文件列表最多显示50个日志
			int upperLimit = (logFiles.length > 50) ? 50 : logFiles.length;
			ArrayList logFileInfos = new ArrayList(upperLimit);
			// 倒序读取目录列表中前50个日志文件
			for (int i = upperLimit - 1; i >= 0; i--) {
				String fileName = logFiles[i].getName();
				logFileInfo = new LogFileInfo();
				// 由文件名解析创建日期
				logFileInfo.setCreateTime(parseDate(fileName));

				// 备份文件名称不带路径
				logFileInfo.setLogFileName(fileName);
				// 文件大小
				logFileInfo.setSize(logFiles[i].length());
				logFileInfo.setType("");
				logFileInfos.add(logFileInfo);
			}
			return logFileInfos;
		} catch (Exception ex) {
			// Any failure, including the directory error from checkLogDir, is rethrown as this
			// MagicException.
			throw new MagicException("读取日志文件列表错误！");
		}
	}

}
