package com.gd.magic.log;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Makes the log4j repository create GroovyLogger instances.
 */
public class GroovyLoggerFactory implements LoggerFactory {

	public Logger makeNewLoggerInstance(String name) {
		return new GroovyLogger(name);
	}
}
