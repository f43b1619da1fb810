/*
 * Stand-in for the configuration transform library, which can't be had here: the name/value pairs of one
 * configuration, in the order they were read.
 */
package com.tibco.om.configtransform.dataobject;

import java.util.LinkedHashMap;

public class ConfiguratorProperties extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

}
