package com.gd.magic.log;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logging event of a script: its location is the script line that called the logger, the first
 * frame past GroovyLogger that is not reflection or the Groovy runtime.
 */
public class GroovyLoggingEvent extends LoggingEvent {

	private LocationInfo location;

	public GroovyLoggingEvent(String fqcn, Category logger, Priority level, Object message, Throwable t) {
		super(fqcn, logger, level, message, t);
	}

	public LocationInfo getLocationInformation() {
		if (location == null) {
			location = LocationInfo.NA_LOCATION_INFO;
			StackTraceElement[] trace = new Throwable().getStackTrace();
			int i = trace.length - 1;
			// the caller is past the outermost GroovyLogger frame (or its Groovy call site class)
			while (i >= 0 && !trace[i].getClassName().startsWith(GroovyLogger.class.getName()))
				i--;
			for (i++; i > 0 && i < trace.length; i++) {
				String c = trace[i].getClassName();
				if (!c.startsWith("org.codehaus.groovy.") && !c.startsWith("groovy.") && !c.startsWith("java.")
						&& !c.startsWith("jdk.") && !c.startsWith("sun.")) {
					location = new LocationInfo(trace[i].getFileName(), c, trace[i].getMethodName(),
							String.valueOf(trace[i].getLineNumber()));
					break;
				}
			}
		}
		return location;
	}
}
