/*
 * Tests ShareConfigurationDownload.main, which copies rows of the PostgreSQL Configuration table
 * into ${TIBCO_OM_HOME}/config. Each test seeds three rows for application orch and writes
 * revision.properties with lastRevision=3, then runs main and checks which files appear on disk
 * and what revision is recorded. The settings list only two of the three rows, so each check
 * depends on both the file list and the recorded revision.
 */
package com.tibco.fom.configShare;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShareConfigurationDownloadTest {

	/**
	 * adminDatasourceDbEnabled is left out here so that each test can append it or not;
	 * unlisted.properties is deliberately missing from filesList.
	 */
	static final String SETTINGS = "datasourceDriverClassName=org.postgresql.Driver\nadminDsUrl=" + ShareConfigurationTest.DB_URL
			+ "\nadminDsUsername=postgres\nadminDsPassword=\nconfigurator.db.filesList=listed.properties,old.properties\n";

	@TempDir
	Path home;
	Path config;

	@BeforeEach
	void setUp() throws Exception {
		ShareConfigurationTest.resetDatabase();
		try (Connection conn = ShareConfigurationTest.connect();
				PreparedStatement insert = conn.prepareStatement("insert into Configuration(filename, content, version, application) values(?,?,?,'orch')")) {
			// Traced against lastRevision=3, listed (5) is listed and newer, so it is written.
			// Unlisted (7) is newer but not listed, so it is skipped. Old (2) is listed but not
			// newer, so it is skipped.
			for (Object[] row : new Object[][] { { "listed.properties", 5 }, { "unlisted.properties", 7 }, { "old.properties", 2 } }) {
				insert.setString(1, (String) row[0]);
				insert.setBytes(2, ("content of " + row[0]).getBytes());
				insert.setInt(3, (Integer) row[1]);
				insert.executeUpdate();
			}
		}
		config = Files.createDirectories(home.resolve("config"));
		Files.writeString(config.resolve("revision.properties"), "lastRevision=3\n");
		// The tool finds its config folder through this system property, and tearDown clears it so
		// it does not leak into other test classes.
		System.setProperty("TIBCO_OM_HOME", home.toString());
	}

	@AfterEach
	void tearDown() {
		System.clearProperty("TIBCO_OM_HOME");
	}

	@Test
	void downloadWritesListedNewerFilesAndRecordsRevision() throws Exception {
		Files.writeString(config.resolve("configDBrepo.properties"), SETTINGS + "adminDatasourceDbEnabled=true\n");
		ShareConfigurationDownload.main(new String[0]);

		assertArrayEquals("content of listed.properties".getBytes(), Files.readAllBytes(config.resolve("listed.properties")));
		assertFalse(Files.exists(config.resolve("unlisted.properties")));
		assertFalse(Files.exists(config.resolve("old.properties")));
		// The revision becomes 7, the highest version in the table, even though that row was not
		// written. Only the second line is checked, so the rewritten file is expected to hold one
		// other line before the entry.
		assertEquals("lastRevision=7", Files.readAllLines(config.resolve("revision.properties")).get(1));
		// no file of the config folder is left open
		for (File fd : new File("/proc/self/fd").listFiles()) {
			// Each entry under /proc/self/fd links to a file this JVM has open. toRealPath is used
			// because the temporary folder may be reached through a symlink.
			assertFalse(fd.getCanonicalPath().startsWith(config.toRealPath().toString()), fd.toString());
		}

		// After the deletion, no row is newer than the recorded 7, so a second run must not
		// recreate the file.
		Files.delete(config.resolve("listed.properties"));
		ShareConfigurationDownload.main(new String[0]);
		assertFalse(Files.exists(config.resolve("listed.properties")));
	}

	@Test
	void downloadIsOffUnlessEnabled() throws Exception {
		Files.writeString(config.resolve("configDBrepo.properties"), SETTINGS);
		ShareConfigurationDownload.main(new String[0]);

		assertFalse(Files.exists(config.resolve("listed.properties")));
		// trim drops the newline written in setUp; the revision must be left at 3 when the
		// download is not enabled.
		assertEquals("lastRevision=3", Files.readString(config.resolve("revision.properties")).trim());
	}

}
