/*
 * Stand-in for the configuration transform library, which can't be had here: turns a configuration
 * source into properties.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

public interface ConfigurationTransformer {

	ConfiguratorProperties transform();

}
