/*
 * Log4j Logger subclass whose instances come from GroovyLoggerFactory, which is passed to
 * LogManager.getLogger so each name resolves to a GroovyLogger. Every overload that takes a
 * Throwable wraps it in FilterException before delegating, and forcedLog emits a
 * GroovyLoggingEvent in place of the standard event.
 */
package com.gd.magic.log;

import com.gd.magic.FilterException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class GroovyLogger extends Logger {

    static GroovyLoggerFactory factory = new GroovyLoggerFactory();
    
	public static Logger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String name) {
		return LogManager.getLogger(name, factory);
	}

	/**
	 * Package-private, so outside code obtains instances through the static getLogger methods.
	 */
	GroovyLogger(String name) {
		super(name);
	}

	public void debug(Object message) {
		super.debug(message);
	}

	public void debug(Object message, Throwable t) {
		super.debug(message, new FilterException(t));
	}

	public void error(Object message) {
		super.error(message);
	}

	public void error(Object message, Throwable t) {
		super.error(message, new FilterException(t));
	}

	public void fatal(Object message) {
		super.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		super.fatal(message, new FilterException(t));
	}

	/**
	 * Log4j calls this from the level methods once the level check passes; appenders then receive
	 * the GroovyLoggingEvent.
	 */
	protected void forcedLog(String fqcn, Priority level, Object message,
			Throwable t) {
		callAppenders(new GroovyLoggingEvent(fqcn, this, level, message, t));
	}

	public void info(Object message) {
		super.info(message);
	}

	public void info(Object message, Throwable t) {
		super.info(message, new FilterException(t));

	}

	public void warn(Object message) {
		super.warn(message);
	}

	public void warn(Object message, Throwable t) {
		super.warn(message, new FilterException(t));
	}

}
