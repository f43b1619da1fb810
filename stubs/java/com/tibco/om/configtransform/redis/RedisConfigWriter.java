/*
 * Stand-in for the configuration transform library, which can't be had here: saves each property through
 * the repository as content id "Configuration:<app>", key id = name, data = value, and the application's
 * description as id "Applications", key id = app.
 */
package com.tibco.om.configtransform.redis;

import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

import java.util.Map;

public class RedisConfigWriter implements ConfigWriter {

	private final ConfiguratorContentRepository repository;
	private String appName;
	private String appDescription;
	private ConfiguratorProperties configuration;

	public RedisConfigWriter(ConfiguratorContentRepository repository) {
		this.repository = repository;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public void setConfiguration(ConfiguratorProperties configuration) {
		this.configuration = configuration;
	}

	public void writeConfig() {
		for (Map.Entry<String, String> entry : configuration.entrySet()) {
			save("Configuration:" + appName, entry.getKey(), entry.getValue());
		}
		save("Applications", appName, appDescription);
	}

	private void save(String id, String keyId, String data) {
		ConfiguratorContent content = new ConfiguratorContent();
		content.setId(id);
		content.setKeyId(keyId);
		content.setData(data);
		repository.saveCache(content);
	}

}
