/*
 * Stores configuration in Redis through one content repository built when the object is
 * constructed. The constructor opens a connection proxy from adminRedisHost and adminRedisPort and
 * then wraps that same content repository in a writer, so both operations use the same connection.
 * saveConfigFile reads a file's bytes, wraps them with the file name and application in a JSON
 * document, and caches it under a key generated for the application. uploadIndividualConfig turns
 * XML into properties and hands them to the writer.
 */
package com.tibco.fom.configShare;

import com.google.gson.Gson;
import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.fos.configurator.model.ConfigurationFiles;
import com.tibco.fos.configurator.redis.content.ConfiguratorContent;
import com.tibco.fos.configurator.redis.genkeys.ConfigurationFilesKeyGenerator;
import com.tibco.fos.configurator.redis.jedis.JedisConnectionProxy;
import com.tibco.fos.configurator.redis.repository.ConfiguratorContentRepository;
import com.tibco.om.configtransform.BasicXMLConfigurationTransformer;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.ConfigurationTransformer;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;
import com.tibco.om.configtransform.redis.RedisConfigWriter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Properties;

public class RedisRepository implements ConfiguratorRepository {

	private static final AFFLogger logger = AFFLoggerFactory.getLogger(RedisRepository.class);
	private final Properties configProperties;
	private ConfigWriter configWriter;
	private ConfiguratorContentRepository configuratorContentRepository;

	public RedisRepository(Properties configProperties) {
		this.configProperties = configProperties;
		initRepo();
	}

	private void initRepo() {
		// The content repository must be built first, because initConfigWriter passes it to the
		// writer.
		initConfiguratorContentRepository();
		initConfigWriter();
	}

	private void initConfiguratorContentRepository() {
		JedisConnectionProxy jedisConnectionProxy = initJedisConnectionProxy();
		configuratorContentRepository = new ConfiguratorContentRepository(jedisConnectionProxy, "CGR");
	}

	private JedisConnectionProxy initJedisConnectionProxy() {
		String redisHost = (String) configProperties.get("adminRedisHost");
		String redisPort = (String) configProperties.get("adminRedisPort");
		boolean isClusterEnabled = isRedisClusterEnabled(configProperties);
		return new JedisConnectionProxy(redisHost, redisPort, isClusterEnabled, null, null);
	}

	/**
	 * A system property named by REDIS_CLUSTER_ENABLED wins over the redisClusterEnabled entry in
	 * the properties, and with neither set clustering defaults to true. Any text other than "true"
	 * in any case parses to false, so "yes" gives false.
	 */
	private boolean isRedisClusterEnabled(Properties configProperties) {
		String redisClusterEnabled = System.getProperty(JedisConnectionProxy.REDIS_CLUSTER_ENABLED);
		boolean clusterEnabled = true;
		if (redisClusterEnabled != null) {
			clusterEnabled = Boolean.parseBoolean(redisClusterEnabled);
		} else if (configProperties.get("redisClusterEnabled") != null) {
			clusterEnabled = Boolean.parseBoolean((String) configProperties.get("redisClusterEnabled"));
		}
		return clusterEnabled;
	}

	private void initConfigWriter() {
		configWriter = new RedisConfigWriter(configuratorContentRepository);
	}

	public void saveConfigFile(Path path, String app) throws Exception {
		final String methodName = "save";
		if (logger.isInfoEnabled()) {
			logger.info(null, methodName, null, "Saving file  =>" + path.toUri());
		}

		// Only the last path element is kept, so /opt/om/config/app.properties gives
		// app.properties, which is used both inside the JSON and as the key id.
		String fileName = path.getFileName().toFile().getName();
		File blob = new File(path.toUri().getPath());
		FileInputStream in = new FileInputStream(blob);
		// read the file

		ConfigurationFiles mapConfigFileValues = new ConfigurationFiles();
		mapConfigFileValues.setFileName(fileName);
		mapConfigFileValues.setApplicationName(app);
		// The whole file is read into memory and becomes the content field of the JSON document.
		mapConfigFileValues.setContent(in.readAllBytes());
		in.close();

		ConfiguratorContent configFileContent = new ConfiguratorContent();
		ConfigurationFilesKeyGenerator cfkg = new ConfigurationFilesKeyGenerator(app);
		Gson gson = new Gson();
		String data = gson.toJson(mapConfigFileValues);
		// save file in redis
		configFileContent.setId(cfkg.generateKey());
		configFileContent.setKeyId(fileName);
		configFileContent.setData(data);
		configuratorContentRepository.saveCache(configFileContent);
	}

	public void uploadIndividualConfig(String xml, String tenantID, String app, String description) {
		// read the xml
		ConfigurationTransformer configurationTransformer = new BasicXMLConfigurationTransformer(xml);

		// transform the xml to properties
		ConfiguratorProperties prop = configurationTransformer.transform();

		// pass the properties to the configWriter
		RedisConfigWriter redisConfigWriter = (RedisConfigWriter) configWriter;
		redisConfigWriter.setAppName(app);
		redisConfigWriter.setAppDescription(description);
		redisConfigWriter.setConfiguration(prop);
		redisConfigWriter.writeConfig();
	}

}
