/*
 * Stand-in for the configurator library, which can't be had here: saves content as the field keyId of the
 * Redis hash "<prefix>:<id>".
 */
package com.tibco.fos.configurator.redis.repository;

import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;

public class ConfiguratorContentRepository {

	private final JedisConnectionProxy proxy;
	private final String prefix;

	public ConfiguratorContentRepository(JedisConnectionProxy proxy, String prefix) {
		this.proxy = proxy;
		this.prefix = prefix;
	}

	public void saveCache(ConfiguratorContent content) {
		proxy.getJedis().hset(prefix + ":" + content.getId(), content.getKeyId(), content.getData());
	}

}
