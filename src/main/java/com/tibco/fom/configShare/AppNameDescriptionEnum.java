package com.tibco.fom.configShare;

import java.util.HashMap;
import java.util.Map;

public enum AppNameDescriptionEnum {
	ORCH("orch", "Order Management System"), COMMON("common", "Common Configuration"), AOPD("aopd", "AOPD"),
	CATALOG("catalog", "Catalog Service"), DATASERVICE("dataservice", "Data Service"), TMF("tmf", "TMFAdapter Service"),
	ARCHIVAL("archival", "Archival Service"), OMSUI("omsui", "Order Management System UI"),
	MIGRATION("migration", "Migration Service"), OPES("opes", "OPES"), SHOPPINGCART("shoppingcart", "Shopping Cart"),
	OFFERINDEXSERVICE("offersearchindex", "Offer Search Index"),
	JEOPARDY("jeopardy", "Jeopardy Service");

	// Map to store the mapping between appName and appDescription
	private static Map<String, String> appNameToDescriptionMap = new HashMap<>();

	/**
	 * The appName of each enum
	 */
	private final String appName;
	/**
	 * The description of each enum
	 */
	private final String description;

	//get the app description for app name
	public static String getAppDescriptionForAppName(String appName) {
		return appNameToDescriptionMap.get(appName);
	}

	//Populate appNameToDescriptionMap with the mapping during static initialization.
	static {
		for (AppNameDescriptionEnum appNameDescriptionEnum : AppNameDescriptionEnum.values()) {
			appNameToDescriptionMap.put(appNameDescriptionEnum.appName, appNameDescriptionEnum.description);
		}
	}

	private AppNameDescriptionEnum(final String appName, final String description) {
		this.appName = appName;
		this.description = description;
	}

	public String getAppName() {
		return appName;
	}

	public String getDescription() {
		return description;
	}

}
