/*
 * Runs in two modes: as a command-line tool whose main calls initiate and then upload, and as a
 * servlet whose init only resolves the config home before doGet serves files. initiate must come
 * before uploadAll, because it reads configDBrepo.properties and application.properties, fills the
 * upload sets and the application map, and picks the repository. uploadAll then walks the config
 * directory once. It saves whole files for each mapped application and sends selected XML files
 * through the repository's transform-and-write path, matching file names in upper case.
 */
package com.tibco.fom.configShare;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploads configuration files found under ${TIBCO_OM_HOME}/config to the configurator repository (relational or
 * redis) and serves files from that directory over HTTP.
 */
public class ShareConfiguration extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final AFFLogger logger = AFFLoggerFactory.getLogger(ShareConfiguration.class);

	/**
	 * Static, so all instances and the servlet share the home most recently set by setConfigHome.
	 */
	private static String AF_CONFIG_HOME;

	/**
	 * Maps an upper-case file name to lower-case application names joined by colons, so "ORCH.XML"
	 * maps to "orch:common" when the file is listed for both applications.
	 */
	private final Map<String, String> appMap = new HashMap<>();

	/**
	 * Upper-case names of files to save whole; filled together with appMap, so each entry has
	 * applications there.
	 */
	private final Set<String> setFilesToUpload = new HashSet<>();

	/**
	 * Upper-case names of files whose XML goes through the transform-and-write path.
	 */
	private final Set<String> configFilesList = new HashSet<>();

	/**
	 * Read from configurator.db.tenant, and null when that entry is absent.
	 */
	private String tenantID;

	private ConfiguratorRepository configuratorRepository;

	public static void main(String[] args) throws Exception {
		ShareConfiguration fileServlet = new ShareConfiguration();
		fileServlet.initiate();
		fileServlet.upload();
	}

	public ShareConfiguration() {
	}

	/**
	 * The servlet only needs the home for doGet, so repository setup is skipped; a missing
	 * TIBCO_OM_HOME fails startup with a RuntimeException.
	 */
	public void init() throws ServletException {
		setConfigHome();
	}

	/**
	 * setConfigHome must run first, because every file read below builds its path from
	 * AF_CONFIG_HOME.
	 */
	public void initiate() {
		setConfigHome();
		Properties propertiesConfigDB = loadConfigDbProperties();
		initFilesToUpload(propertiesConfigDB);
		initConfigFileList(propertiesConfigDB);
		initTenantID(propertiesConfigDB);
		initConfiguratorRepository(propertiesConfigDB);
	}

	private void setConfigHome() {
		AF_CONFIG_HOME = System.getProperty("TIBCO_OM_HOME");
		if (AF_CONFIG_HOME == null) {
			if (logger.isErrorEnabled()) {
				logger.error(null, "initiate", null, "Null TIBCO_OM_HOME set");
			}
			throw new RuntimeException("Null TIBCO_OM_HOME set ");
		}
	}

	/**
	 * For the files list, the CONFIGURATOR_DB_FILESLIST system property wins over the environment
	 * variable, which wins over the configurator.db.filesList entry in the file.
	 */
	private Properties loadConfigDbProperties() {
		try (FileInputStream input = readConfigDbRepoFile()) {
			Properties propertiesConfigDB = new Properties();
			propertiesConfigDB.load(input);

			// Storage file prop
			if (System.getProperty("CONFIGURATOR_DB_FILESLIST") != null) {
				propertiesConfigDB.setProperty("configurator.db.filesList", System.getProperty("CONFIGURATOR_DB_FILESLIST").trim());
			} else {
				if (System.getenv("CONFIGURATOR_DB_FILESLIST") != null) {
					propertiesConfigDB.setProperty("configurator.db.filesList", System.getenv("CONFIGURATOR_DB_FILESLIST").trim());
				}
			}

			return propertiesConfigDB;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private FileInputStream readConfigDbRepoFile() {
		try {
			return new FileInputStream(AF_CONFIG_HOME + "/config/configDBrepo.properties");
		} catch (FileNotFoundException ex) {
			throw new RuntimeException("configDBrepo.properties Not found and TIBCO_OM_HOME set to [" + AF_CONFIG_HOME + "]");
		}
	}

	/**
	 * Entries are split on commas, ignoring spaces around them, and each entry has the form
	 * file:application. The whole list is upper-cased, so matching ignores case, and duplicate
	 * entries collapse in the set. For example, "orch.xml:Orch, orch.xml:Common, x.xml" maps
	 * ORCH.XML to orch and common joined by a colon, in set iteration order. x.xml is logged and
	 * skipped because it has no application. Only the first two colon-separated parts are used.
	 */
	private void initFilesToUpload(Properties propertiesConfigDB) {
		// Storage file prop
		String keys = (String) propertiesConfigDB.get("configurator.db.filesList");
		if (keys != null && keys.length() != 0) {
			keys = keys.toUpperCase();
			Set<String> setKeys = new HashSet<>(Arrays.asList(keys.split("\\s*,\\s*")));
			setKeys.remove("configDBRepo.properties".toUpperCase());

			for (String fileNameEach : setKeys) {
				String[] fileNameWithApp = fileNameEach.split(":");
				if (fileNameWithApp.length < 2) {
					if (logger.isErrorEnabled()) {
						logger.error(null, "initiate", null, "No application for [" + fileNameEach + "] in configurator.db.filesList");
					}
					continue;
				}
				String appName = fileNameWithApp[1];
				String fileName = fileNameWithApp[0];
				appMap.compute(fileName, (key, value) -> value == null ? appName.toLowerCase() : value + ":" + appName.toLowerCase());
				setFilesToUpload.add(fileName);
			}
		}
	}

	private void initConfigFileList(Properties propertiesConfigDB) {
		// Configuration file prop
		String keys = (String) propertiesConfigDB.get("configurator.db.configFilesList");
		// isBlank treats a value of only whitespace as empty, so nothing is added for it.
		if (keys != null && !keys.isBlank()) {
			keys = keys.toUpperCase();
			configFilesList.addAll(Arrays.asList(keys.split("\\s*,\\s*")));
		}
	}

	private void initTenantID(Properties propertiesConfigDB) {
		tenantID = propertiesConfigDB.getProperty("configurator.db.tenant");
	}

	/**
	 * pluggableCache_storage comes from a system property, else the environment, else
	 * application.properties. Only "Relational", in any case, selects the relational store; any
	 * other value, including none, selects Redis.
	 */
	private void initConfiguratorRepository(Properties propertiesConfigDB) {

		Properties applicationProp = loadApplicationProperties();
		final String PLUGGABLE_CACHE = "pluggableCache_storage";
		String finalValue;

		String sysVal = System.getProperty(PLUGGABLE_CACHE);
		String envVal = System.getenv(PLUGGABLE_CACHE);
		String appVal = applicationProp.getProperty(PLUGGABLE_CACHE);

		if (sysVal != null) {
			finalValue = sysVal;
		} else if (envVal != null) {
			finalValue = envVal;
		} else {
			finalValue = appVal;
		}

		if ("Relational".equalsIgnoreCase(finalValue)) {
			// relational repository
			configuratorRepository = new RelationalRepository(propertiesConfigDB);
		} else {
			// redis repository
			configuratorRepository = new RedisRepository(propertiesConfigDB);
		}
	}

	private Properties loadApplicationProperties() {
		try (FileInputStream input = readApplicationPropertiesFile()) {
			Properties applicationProp = new Properties();
			applicationProp.load(input);

			return applicationProp;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private FileInputStream readApplicationPropertiesFile() {
		try {
			return new FileInputStream(AF_CONFIG_HOME + "/config/application.properties");
		} catch (FileNotFoundException ex) {
			throw new RuntimeException("application.properties Not found and TIBCO_OM_HOME set to [" + AF_CONFIG_HOME + "]");
		}
	}

	public void upload() throws Exception {
		final String methodName = "upload";
		if (logger.isInfoEnabled()) {
			logger.info(null, methodName, null, "Uploading config files to db ...");
		}
		uploadAll();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String methodName = "doGet";
		//fileName
		String filename = URLDecoder.decode(request.getPathInfo().substring(1), StandardCharsets.UTF_8);
		if (logger.isInfoEnabled()) {
			logger.info(null, methodName, null, "File Servlet invoked [" + filename + "] and Path evaluated to [" + AF_CONFIG_HOME + "/config/]");
		}
		File configDir = new File(AF_CONFIG_HOME + "/config/");
		File file = new File(configDir, filename);
		// only serve files located inside the config directory
		if (!file.getCanonicalPath().startsWith(configDir.getCanonicalPath() + File.separator)) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		// The servlet context looks up the MIME type by file name and returns null for unknown
		// extensions.
		response.setHeader("Content-Type", getServletContext().getMimeType(filename));
		response.setHeader("Content-Length", String.valueOf(file.length()));
		response.setHeader("Content-Disposition", "inline; filename=\"" + file.getName() + "\"");
		Files.copy(file.toPath(), response.getOutputStream());
	}

	/**
	 * Names are compared upper-cased, so ORCH.xml and orch.XML match the same entry, and a file in
	 * both sets goes through both paths. An unlistable directory gives null, in which case nothing
	 * is uploaded, and subdirectories are not searched.
	 */
	public void uploadAll() throws Exception {
		File dir = new File(AF_CONFIG_HOME + "/config/");
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					String fileNameUC = file.getName().toUpperCase();
					//file has to be uploaded
					if (setFilesToUpload.contains(fileNameUC)) {
						uploadFile(file, fileNameUC);
					}
					//individual configuration has to be uploaded
					if (configFilesList.contains(fileNameUC)) {
						uploadIndividualConfig(file);
					}
				}
			}
		}
	}

	/**
	 * appMap has an entry for every name in setFilesToUpload, so the lookup is non-null; the file
	 * is saved once per application, and "orch:common" gives two saves.
	 */
	private void uploadFile(File file, String fileNameUC) throws Exception {
		String appNames = appMap.get(fileNameUC);
		String[] apps = appNames.split(":");
		for (String app : apps) {
			configuratorRepository.saveConfigFile(file.toPath(), app);
		}
	}

	/**
	 * Substrings are checked in order and the first match wins, so a name containing both
	 * OrchService and Common maps to ORCH. This matching is case-sensitive, unlike the upper-cased
	 * set lookup that selected the file. Names that match nothing are logged and skipped.
	 */
	private void uploadIndividualConfig(File file) throws IOException {

		String fileName = file.getName();
		AppNameDescriptionEnum app = null;
		if (fileName.contains("OrchService")) {
			app = AppNameDescriptionEnum.ORCH;
		} else if (fileName.contains("AopdService")) {
			app = AppNameDescriptionEnum.AOPD;
		} else if (fileName.contains("CatalogService")) {
			app = AppNameDescriptionEnum.CATALOG;
		} else if (fileName.contains("DataService")) {
			app = AppNameDescriptionEnum.DATASERVICE;
		} else if (fileName.contains("TMFAdapterService")) {
			app = AppNameDescriptionEnum.TMF;
		} else if (fileName.contains("Common")) {
			app = AppNameDescriptionEnum.COMMON;
		} else if (fileName.contains("ArchivalService")) {
			app = AppNameDescriptionEnum.ARCHIVAL;
		} else if (fileName.contains("OMSUI")) {
			app = AppNameDescriptionEnum.OMSUI;
		} else if (fileName.contains("Migration")) {
			app = AppNameDescriptionEnum.MIGRATION;
		} else if (fileName.contains("OPES")) {
			app = AppNameDescriptionEnum.OPES;
		} else if (fileName.contains("ShoppingCart")) {
			app = AppNameDescriptionEnum.SHOPPINGCART;
		} else if (fileName.contains("OfferSearchIndexService")) {
			app = AppNameDescriptionEnum.OFFERINDEXSERVICE;
		} else if (fileName.contains("Jeopardy")) {
			app = AppNameDescriptionEnum.JEOPARDY;
		}
		if (app == null) {
			if (logger.isErrorEnabled()) {
				logger.error(null, "uploadIndividualConfig", null, "No application for [" + fileName + "]");
			}
			return;
		}

		// read the xml
		String configXML = new String(Files.readAllBytes(file.toPath()));
		configuratorRepository.uploadIndividualConfig(configXML, tenantID, app.getAppName(), app.getDescription());

	}
}
