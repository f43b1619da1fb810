/*
 * Integration tests for ShareConfiguration.main, which uploads configuration files to PostgreSQL
 * on localhost:5432 or to Redis on localhost:6379, and for the config servlet of src/main/webapp
 * served by embedded Jetty. setUp resets the database and writes configDBrepo.properties plus a
 * mix of listed, unlisted and XML files into a temporary TIBCO_OM_HOME. Each test then runs main
 * and reads back the Configuration rows, the configuration_property table or the Redis hashes.
 * tearDown clears every system property the tests set, so each override stays within its own test.
 * The download test reuses DB_URL, connect and resetDatabase.
 */
package com.tibco.fom.configShare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import redis.clients.jedis.JedisPooled;

class ShareConfigurationTest {

	static final String DB_URL = "jdbc:postgresql://localhost:5432/test";

	@TempDir
	Path home;
	Path config;

	static Connection connect() throws Exception {
		// The password is the empty string, matching adminDsPassword in the written settings.
		return DriverManager.getConnection(DB_URL, "postgres", "");
	}

	/** Creates the shipped schema and empties the tables the upload writes. */
	static void resetDatabase() throws Exception {
		try (Connection conn = connect()) {
			// Runs the schema script from the test classpath, so the tables exist before they are
			// cleared.
			conn.createStatement().execute(new String(ShareConfigurationTest.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8));
			conn.createStatement().execute("delete from Configuration");
			// The table is dropped rather than emptied; the property writer recreates it with
			// create table if not exists.
			conn.createStatement().execute("drop table if exists configuration_property");
		}
	}

	@BeforeEach
	void setUp() throws Exception {
		resetDatabase();
		config = Files.createDirectories(home.resolve("config"));
		// Each filesList entry is name:application, so shared.properties is uploaded once for orch
		// and once for catalog, while other.properties stays unlisted. configFilesList names the
		// XML files that are turned into properties.
		Files.writeString(config.resolve("configDBrepo.properties"), "datasourceDriverClassName=org.postgresql.Driver\n"
				+ "adminDsUrl=" + DB_URL + "\nadminDsUsername=postgres\nadminDsPassword=\n"
				+ "configurator.db.filesList=shared.properties:orch,shared.properties:catalog\n"
				+ "configurator.db.configFilesList=OrchServiceConfig.xml,Unmapped.xml\nconfigurator.db.tenant=TIBCO\n"
				+ "adminRedisHost=localhost\nadminRedisPort=6379\nredisClusterEnabled=false\n");
		// This file selects relational storage; the Redis test switches modes with a system
		// property of the same name, which is expected to win over the file.
		Files.writeString(config.resolve("application.properties"), "pluggableCache_storage=Relational\n");
		Files.writeString(config.resolve("shared.properties"), "timezone=UTC\n");
		Files.writeString(config.resolve("other.properties"), "unlisted=true\n");
		// The spaces around 3 and the nesting under orchestration are there to check that values
		// are trimmed and names are dotted paths.
		Files.writeString(config.resolve("OrchServiceConfig.xml"), "<config><orchestration><maxRetries> 3 </maxRetries></orchestration><tenant>T1</tenant></config>");
		// listed, with a name that tells no app: skipped
		Files.writeString(config.resolve("Unmapped.xml"), "<config><of>no app</of></config>");
		System.setProperty("TIBCO_OM_HOME", home.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("TIBCO_OM_HOME");
		System.clearProperty("CONFIGURATOR_DB_FILESLIST");
		System.clearProperty("CONFIGURATOR_DB_JDBCURL");
		System.clearProperty("pluggableCache_storage");
	}

	/** filename:application -> version, with the content checked against the file on disk. */
	private Map<String, Integer> storedFiles() throws Exception {
		// Keys have the form filename:application. Each row's bytes are compared with the file on
		// disk of the same name, so a stored file must match its current content.
		Map<String, Integer> rows = new HashMap<>();
		try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery("select filename, application, content, version from Configuration")) {
			while (rs.next()) {
				assertArrayEquals(Files.readAllBytes(config.resolve(rs.getString(1))), rs.getBytes(3));
				rows.put(rs.getString(1) + ":" + rs.getString(2), rs.getInt(4));
			}
		}
		return rows;
	}

	@Test
	void uploadStoresListedFilesPerAppAndXmlProperties() throws Exception {
		ShareConfiguration.main(new String[0]);

		Map<String, Integer> rows = storedFiles();
		// Exactly two rows are expected: shared.properties for orch and for catalog. The unlisted
		// file and the XML files must not appear as Configuration rows.
		assertEquals(2, rows.size());
		try (Connection conn = connect()) {
			ResultSet seq = conn.createStatement().executeQuery("select last_value from seq_revision");
			seq.next();
			// The highest stored version must equal the sequence's last value, meaning versions
			// are drawn from seq_revision.
			assertEquals(seq.getInt(1), Collections.max(rows.values()));

			// Ordering by name puts orchestration.maxRetries before tenant; both come from
			// OrchServiceConfig.xml under application orch.
			ResultSet rs = conn.createStatement().executeQuery("select description, name, value from configuration_property where application = 'orch' order by name");
			assertTrue(rs.next());
			assertEquals("Order Management System", rs.getString(1));
			assertEquals("orchestration.maxRetries=3", rs.getString(2) + "=" + rs.getString(3));
			assertTrue(rs.next());
			assertEquals("tenant=T1", rs.getString(2) + "=" + rs.getString(3));
		}
	}

	@Test
	void secondUploadUpdatesRowsWithHigherVersion() throws Exception {
		ShareConfiguration.main(new String[0]);
		Map<String, Integer> first = storedFiles();
		Files.writeString(config.resolve("shared.properties"), "timezone=CET\n");
		// Both a listed file and an XML file change, so the rerun must update rows and properties
		// alike.
		Files.writeString(config.resolve("OrchServiceConfig.xml"), "<config><tenant>T2</tenant></config>");
		ShareConfiguration.main(new String[0]);

		Map<String, Integer> second = storedFiles();
		// Identical key sets mean the rerun updated the existing rows instead of adding new ones.
		assertEquals(first.keySet(), second.keySet());
		for (int version : second.values()) {
			// Every new version must exceed every version from the first run, not just its own old
			// value.
			assertTrue(version > Collections.max(first.values()));
		}
		try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery("select value from configuration_property where name = 'tenant'")) {
			assertTrue(rs.next());
			assertEquals("T2", rs.getString(1));
		}
	}

	@Test
	void filesListOverrideDecidesWhatIsUploaded() throws Exception {
		// The property replaces the filesList of configDBrepo.properties, so only other.properties
		// for omsui should be stored.
		System.setProperty("CONFIGURATOR_DB_FILESLIST", "other.properties:omsui");
		System.setProperty("CONFIGURATOR_DB_JDBCURL", DB_URL);
		ShareConfiguration.main(new String[0]);

		assertEquals(Set.of("other.properties:omsui"), storedFiles().keySet());
	}

	@Test
	void redisUploadStoresFilesAndXmlProperties() throws Exception {
		// Redis mode is chosen by system property, overriding Relational in
		// application.properties.
		System.setProperty("pluggableCache_storage", "Redis");
		try (JedisPooled jedis = new JedisPooled("localhost", 6379)) {
			// Deleting the keys first ensures that the asserted values come from this run alone;
			// each key carries the CGR: prefix.
			jedis.del("CGR:ConfigurationFiles:orch", "CGR:ConfigurationFiles:catalog", "CGR:Configuration:orch", "CGR:Applications");
			ShareConfiguration.main(new String[0]);

			for (String app : new String[] { "orch", "catalog" }) {
				// Each file is a field of the per-application hash, holding Gson JSON in which the
				// byte[] content is an array of numbers, rebuilt below byte by byte.
				JsonObject file = JsonParser.parseString(jedis.hget("CGR:ConfigurationFiles:" + app, "shared.properties")).getAsJsonObject();
				assertEquals("shared.properties", file.get("fileName").getAsString());
				assertEquals(app, file.get("applicationName").getAsString());
				JsonArray content = file.getAsJsonArray("content");
				byte[] bytes = new byte[content.size()];
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = content.get(i).getAsByte();
				}
				assertArrayEquals(Files.readAllBytes(config.resolve("shared.properties")), bytes);
			}
			// The whole hash must hold exactly the two properties of OrchServiceConfig.xml, so
			// nothing from Unmapped.xml may land there.
			assertEquals(Map.of("orchestration.maxRetries", "3", "tenant", "T1"), jedis.hgetAll("CGR:Configuration:orch"));
			assertEquals("Order Management System", jedis.hget("CGR:Applications", "orch"));
		}
	}

	@Test
	void servletServesConfigFilesOnly() throws Exception {
		Files.writeString(home.resolve("secret.txt"), "secret");
		// Port 0 lets Jetty pick a free port, which is read back from the connector below.
		Server server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the webapp use the test classpath's classes.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		try {
			String base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/config/";
			HttpClient client = HttpClient.newHttpClient();
			HttpResponse<byte[]> file = client.send(HttpRequest.newBuilder(URI.create(base + "shared.properties")).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertEquals(200, file.statusCode());
			assertArrayEquals(Files.readAllBytes(config.resolve("shared.properties")), file.body());

			// the container decodes %25 to %, the servlet decodes %2e%2e to ..
			HttpResponse<String> outside = client.send(HttpRequest.newBuilder(URI.create(base + "%252e%252e/secret.txt")).build(), HttpResponse.BodyHandlers.ofString());
			// The doubly encoded .. would reach secret.txt in the home folder, outside config, so
			// it must be refused with 403.
			assertEquals(403, outside.statusCode());
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave the port
			// bound.
			server.stop();
		}
	}

}
