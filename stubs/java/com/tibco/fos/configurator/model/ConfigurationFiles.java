/*
 * Stand-in for the configurator library, which can't be had here: one configuration file of an
 * application, stored as its Gson JSON.
 */
package com.tibco.fos.configurator.model;

public class ConfigurationFiles {

	private String fileName;
	private String applicationName;
	private byte[] content;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

}
