/*
 * Stand-in for the configurator library, which can't be had here: the id of the hash that holds an
 * application's configuration files.
 */
package com.tibco.fos.configurator.redis.genkeys;

public class ConfigurationFilesKeyGenerator {

	private final String appName;

	public ConfigurationFilesKeyGenerator(String appName) {
		this.appName = appName;
	}

	public String generateKey() {
		return "ConfigurationFiles:" + appName;
	}

}
