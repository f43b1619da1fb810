package com.tibco.fom.configShare;

import java.util.List;

/**
 * One mapping of configModelUpload.properties: the queue that the files found in its locations are sent to.
 */
public class PollerConfiguration {

	private String id;
	private String queueName;
	private List<String> locations;

	public void setId(String id) {
		this.id = id;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public List<String> getLocations() {
		return locations;
	}

	public void setLocations(List<String> locations) {
		this.locations = locations;
	}

}
