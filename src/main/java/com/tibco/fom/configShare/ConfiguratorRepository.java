/*
 * Contract for storing raw config files and transformed XML configuration per application.
 */
package com.tibco.fom.configShare;

import java.nio.file.Path;

interface ConfiguratorRepository {

	void saveConfigFile(Path path, String app) throws Exception;

	void uploadIndividualConfig(String xml, String tenantID, String appName, String description);

}
