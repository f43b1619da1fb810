/*
 * Stand-in for the configurator library, which can't be had here: one field (keyId) of one Redis hash (id)
 * and its data.
 */
package com.tibco.fos.configurator.redis.content;

public class ConfiguratorContent {

	private String id;
	private String keyId;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
