/*
 * Stand-in for the configurator library, which can't be had here: a Jedis client for one Redis server, or
 * for a Redis cluster reached through it when clusterEnabled. No AUTH is sent while user and password are
 * null.
 */
package com.tibco.fos.configurator.redis.jedis;

import java.util.Collections;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.UnifiedJedis;

public class JedisConnectionProxy {

	/** Name of the system property that turns cluster mode on or off. */
	public static final String REDIS_CLUSTER_ENABLED = "redisClusterEnabled";

	private final UnifiedJedis jedis;

	public JedisConnectionProxy(String host, String port, boolean clusterEnabled, String user, String password) {
		if (clusterEnabled) {
			jedis = new JedisCluster(Collections.singleton(new HostAndPort(host, Integer.parseInt(port))), user, password);
		} else {
			jedis = new JedisPooled(host, Integer.parseInt(port), user, password);
		}
	}

	public UnifiedJedis getJedis() {
		return jedis;
	}

}
