/*
 * Stand-in for the logging client's logger, which can't be had here: hands each message on to
 * java.util.logging. The four-argument forms take two context values, the method name and the message.
 */
package com.tibco.aff.logclient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AFFLogger {

	private final Logger logger;

	AFFLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void info(String message) {
		log(Level.INFO, null, message);
	}

	public void error(String message) {
		log(Level.SEVERE, null, message);
	}

	public void info(Object context, String methodName, Object detail, String message) {
		log(Level.INFO, methodName, message);
	}

	public void error(Object context, String methodName, Object detail, String message) {
		log(Level.SEVERE, methodName, message);
	}

	public void debug(Object context, String methodName, Object detail, String message) {
		log(Level.FINE, methodName, message);
	}

	private void log(Level level, String methodName, String message) {
		logger.logp(level, logger.getName(), methodName, message);
	}

}
