/*
 * Stand-in for the logging client's factory, which can't be had here: gives an AFFLogger that hands its
 * output on to java.util.logging.
 */
package com.tibco.aff.logclient;

import java.util.logging.Logger;

public class AFFLoggerFactory {

	public static AFFLogger getLogger(Class<?> clazz) {
		return new AFFLogger(Logger.getLogger(clazz.getName()));
	}

}
