/*
 * Stand-in for the configuration transform library, which can't be had here: stores properties in a
 * repository.
 */
package com.tibco.om.configtransform;

public interface ConfigWriter {

	void writeConfig();

}
