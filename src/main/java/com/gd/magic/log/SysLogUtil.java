/*
 * Hands the log base path to each DatedFileAppender attached to the root logger; other appenders
 * and loggers are left untouched.
 */
package com.gd.magic.log;

import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SysLogUtil {

	public static void initAppender(String logBase) {
		Enumeration e = Logger.getRootLogger().getAllAppenders();
		while (e.hasMoreElements()) {
			Object ap = e.nextElement();
			if (ap instanceof DatedFileAppender ){
				((DatedFileAppender)ap).initLogBase(logBase);
			}
		}
	}
}
