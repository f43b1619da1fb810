/*
 * Stand-in for the configuration transform library, which can't be had here: stores each property in the
 * PostgreSQL table configuration_property, keyed by application and name, creating the table if absent.
 * It connects with adminDsUrl, adminDsUsername and adminDsPassword from
 * ${TIBCO_OM_HOME}/config/configDBrepo.properties, a system property or environment variable of the same
 * name first.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

public class DBConfigWriter implements ConfigWriter {

	private final ConfiguratorProperties configuration;
	private final String appName;
	private final String appDescription;

	public DBConfigWriter(ConfiguratorProperties configuration, String appName, String appDescription) {
		this.configuration = configuration;
		this.appName = appName;
		this.appDescription = appDescription;
	}

	public void writeConfig() {
		Properties properties = new Properties();
		try (FileInputStream input = new FileInputStream(System.getProperty("TIBCO_OM_HOME") + "/config/configDBrepo.properties")) {
			properties.load(input);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (String key : new String[] { "adminDsUrl", "adminDsUsername", "adminDsPassword" }) {
			String value = System.getProperty(key) != null ? System.getProperty(key) : System.getenv(key);
			if (value != null) {
				properties.setProperty(key, value.trim());
			}
		}

		try (Connection conn = DriverManager.getConnection(properties.getProperty("adminDsUrl"),
				properties.getProperty("adminDsUsername"), properties.getProperty("adminDsPassword"))) {
			conn.createStatement().execute("create table if not exists configuration_property(application varchar(255) not null, "
					+ "description varchar(255), name varchar(1024) not null, value text, primary key (application, name))");
			try (PreparedStatement pStmt = conn.prepareStatement("insert into configuration_property(application, description, name, value) "
					+ "values(?,?,?,?) on conflict (application, name) do update set description = excluded.description, value = excluded.value")) {
				for (Map.Entry<String, String> entry : configuration.entrySet()) {
					pStmt.setString(1, appName);
					pStmt.setString(2, appDescription);
					pStmt.setString(3, entry.getKey());
					pStmt.setString(4, entry.getValue());
					pStmt.executeUpdate();
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
