/*
 * Stores configuration in a relational database over plain JDBC. saveConfigFile opens one
 * connection with auto-commit off and takes a new revision number from a sequence. It then checks
 * whether a row exists for the file name and application, updates or inserts the file's bytes with
 * that revision, and commits. Any failing step rolls back and is rethrown as a RuntimeException.
 * Connection and driver settings come from the given properties, and system properties and then
 * environment variables are written over them first.
 */
package com.tibco.fom.configShare;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;
import com.tibco.om.configtransform.BasicXMLConfigurationTransformer;
import com.tibco.om.configtransform.ConfigWriter;
import com.tibco.om.configtransform.ConfigurationTransformer;
import com.tibco.om.configtransform.DBConfigWriter;
import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class RelationalRepository implements ConfiguratorRepository {

	private static final AFFLogger logger = AFFLoggerFactory.getLogger(RelationalRepository.class);
	/**
	 * Shared with the caller and changed in place by getConnection and loadDriver, so every
	 * override stays in it for later calls.
	 */
	private final Properties propertiesConfigDB;
	/**
	 * Set by loadDriver on each sequence read, and read by prepareForSeqRead to pick the SQL
	 * dialect.
	 */
	private String driverName;

	public RelationalRepository(Properties propertiesConfigDB) {
		this.propertiesConfigDB = propertiesConfigDB;
	}

	public void saveConfigFile(Path path, String app) throws Exception {
		final String methodName = "save";
		// Stays 0 if the sequence query returns no row.
		long version = 0;

		try (Connection conn = getConnection()) {
			// With auto-commit off, the sequence read and the update or insert are committed
			// together at the end, or rolled back together when a step fails.
			conn.setAutoCommit(false);

			try (PreparedStatement seqStmt = prepareForSeqRead(conn); ResultSet rs = seqStmt.executeQuery()) {
				if (rs.next()) {
					version = rs.getLong(1);
				}
			} catch (Exception e) {
				conn.rollback();
				throw new RuntimeException(e);
			}

			if (logger.isInfoEnabled()) {
				logger.info(null, methodName, null, "Saving file  =>" + path.toUri());
			}

			String fileName = path.getFileName().toFile().getName();

			boolean fileFoundInDb = false;
			// The existence check decides between update and insert. The key is file name plus
			// application, so the same file saved for two applications gives two rows.
			try (PreparedStatement pStmt1 = prepareForSelect(conn, fileName, app); ResultSet rs1 = pStmt1.executeQuery()) {
				if (rs1 != null && rs1.next()) {
					fileFoundInDb = true;
				}
			} catch (Exception e) {
				conn.rollback();
				throw new RuntimeException(e);
			}

			if (fileFoundInDb) {
				try (PreparedStatement pStmt = prepareForUpdate(path, conn, version, app)) {
					pStmt.executeUpdate();
				} catch (Exception e) {
					conn.rollback();
					throw new RuntimeException(e);
				}
				if (logger.isInfoEnabled()) {
					logger.info(null, methodName, null, "Updating file successful => " + path.toUri());
				}
			} else {
				try (PreparedStatement pStmt = prepareForInsert(path, conn, fileName, version, app)) {
					pStmt.executeUpdate();
				} catch (Exception e) {
					conn.rollback();
					throw new RuntimeException(e);
				}

				if (logger.isInfoEnabled()) {
					logger.info(null, methodName, null, "Saving file successful => " + path.toUri());
				}

			}
			// Runs only after the write succeeded; the try-with-resources closes the connection in
			// either case.
			conn.commit();
		}
	}

	/**
	 * For each of URL, user and password, a system property wins over an environment variable of
	 * the same name. With neither set, the value already in the properties is used. Overriding
	 * values are trimmed of surrounding spaces.
	 */
	private Connection getConnection() throws SQLException {
		if (System.getProperty("adminDsUrl") != null) {
			propertiesConfigDB.setProperty("adminDsUrl", System.getProperty("adminDsUrl").trim());
		} else {
			if (System.getenv("adminDsUrl") != null) {
				propertiesConfigDB.setProperty("adminDsUrl", System.getenv("adminDsUrl").trim());
			}
		}

		if (System.getProperty("adminDsUsername") != null) {
			propertiesConfigDB.setProperty("adminDsUsername", System.getProperty("adminDsUsername").trim());
		} else {
			if (System.getenv("adminDsUsername") != null) {
				propertiesConfigDB.setProperty("adminDsUsername", System.getenv("adminDsUsername").trim());
			}
		}

		if (System.getProperty("adminDsPassword") != null) {
			propertiesConfigDB.setProperty("adminDsPassword", System.getProperty("adminDsPassword").trim());
		} else {
			if (System.getenv("adminDsPassword") != null) {
				propertiesConfigDB.setProperty("adminDsPassword", System.getenv("adminDsPassword").trim());
			}
		}

		return DriverManager.getConnection(propertiesConfigDB.getProperty("adminDsUrl"),
				propertiesConfigDB.getProperty("adminDsUsername"), propertiesConfigDB.getProperty("adminDsPassword"));
	}

	/**
	 * loadDriver must run first because it sets driverName, which this method reads.
	 */
	private PreparedStatement prepareForSeqRead(Connection conn) throws SQLException {
		loadDriver();
		String sqlIdentifier;
		// Oracle sequence syntax, otherwise PostgreSQL
		if (driverName.contains("oracle")) {
			sqlIdentifier = "select SEQ_REVISION.nextval from dual";
		} else {
			sqlIdentifier = "select nextval('seq_revision')";
		}
		return conn.prepareStatement(sqlIdentifier);
	}

	private PreparedStatement prepareForSelect(Connection conn, String fileName, String appName) throws SQLException {
		PreparedStatement pstSelect = conn.prepareStatement("Select filename from Configuration where filename = ? and application = ?");
		pstSelect.setString(1, fileName);
		pstSelect.setString(2, appName);
		return pstSelect;
	}

	/**
	 * The file content is streamed from disk into the first parameter. The length argument is an
	 * int, so it holds file sizes up to Integer.MAX_VALUE bytes, and the revision is likewise
	 * narrowed to int.
	 */
	private PreparedStatement prepareForUpdate(Path path, Connection conn, long version, String appName) throws SQLException, FileNotFoundException {
		PreparedStatement pstupdate = conn
				.prepareStatement("update Configuration set content=?, version = ? where filename = ? and application = ?");

		File blobnew = new File(path.toUri().getPath());
		FileInputStream innew = new FileInputStream(blobnew);
		pstupdate.setBinaryStream(1, innew, (int) blobnew.length());
		pstupdate.setInt(2, (int) version);
		pstupdate.setString(3, path.getFileName().toFile().getName());
		pstupdate.setString(4, appName);
		return pstupdate;
	}

	/**
	 * Binds the same values as the update, but the file name is passed in rather than taken from
	 * the path; the statement reads the opened stream during executeUpdate.
	 */
	private PreparedStatement prepareForInsert(Path path, Connection conn, String fileName, long version, String appName) throws SQLException, FileNotFoundException {
		PreparedStatement pstInsert = conn
				.prepareStatement("insert into Configuration(filename,content,version,application) values(?,?,?,?)");
		pstInsert.setString(1, fileName);

		File blob = new File(path.toUri().getPath());
		FileInputStream in = new FileInputStream(blob);
		pstInsert.setBinaryStream(2, in, (int) blob.length());
		pstInsert.setInt(3, (int) version);
		pstInsert.setString(4, appName);
		return pstInsert;
	}

	/**
	 * Applies the same override order as getConnection and then loads the driver class by name,
	 * which registers a JDBC driver with DriverManager. A missing class becomes a
	 * RuntimeException.
	 */
	private void loadDriver() {
		if (System.getProperty("datasourceDriverClassName") != null) {
			propertiesConfigDB.setProperty("datasourceDriverClassName", System.getProperty("datasourceDriverClassName").trim());
		} else {
			if (System.getenv("datasourceDriverClassName") != null) {
				propertiesConfigDB.setProperty("datasourceDriverClassName", System.getenv("datasourceDriverClassName").trim());
			}
		}

		// The URL system property here is named CONFIGURATOR_DB_JDBCURL, while the environment
		// fallback is named adminDsUrl. Both write adminDsUrl into the shared properties, which
		// the next getConnection call may overwrite again.
		if (System.getProperty("CONFIGURATOR_DB_JDBCURL") != null) {
			propertiesConfigDB.setProperty("adminDsUrl", System.getProperty("CONFIGURATOR_DB_JDBCURL").trim());
		} else {
			if (System.getenv("adminDsUrl") != null) {
				propertiesConfigDB.setProperty("adminDsUrl", System.getenv("adminDsUrl").trim());
			}
		}

		if (System.getProperty("adminDsUsername") != null) {
			propertiesConfigDB.setProperty("adminDsUsername", System.getProperty("adminDsUsername").trim());
		} else {
			if (System.getenv("adminDsUsername") != null) {
				propertiesConfigDB.setProperty("adminDsUsername", System.getenv("adminDsUsername").trim());
			}
		}

		if (System.getProperty("adminDsPassword") != null) {
			propertiesConfigDB.setProperty("adminDsPassword", System.getProperty("adminDsPassword").trim());
		} else {
			if (System.getenv("adminDsPassword") != null) {
				propertiesConfigDB.setProperty("adminDsPassword", System.getenv("adminDsPassword").trim());
			}
		}

		driverName = propertiesConfigDB.getProperty("datasourceDriverClassName");
		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * No connection is opened here. The XML is transformed into properties, and a new
	 * DBConfigWriter built from them with the application name and description does the write.
	 */
	public void uploadIndividualConfig(String xml, String tenantID, String app, String description) {
		// read the xml
		ConfigurationTransformer configurationTransformer = new BasicXMLConfigurationTransformer(xml);

		// transform the xml to properties
		ConfiguratorProperties prop = configurationTransformer.transform();

		ConfigWriter configWriter = new DBConfigWriter(prop, app, description);
		configWriter.writeConfig();


	}

}
