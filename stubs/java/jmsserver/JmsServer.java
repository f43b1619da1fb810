/*
 * Stand-in for the JMS server that UploadModels was written for, which can't be had here: an ActiveMQ
 * broker, not persistent, on the URL given as the first argument (tcp://localhost:7222 by default), running
 * until stopped. UploadModels reaches it through org.apache.activemq.jndi.ActiveMQInitialContextFactory.
 */
package jmsserver;

import org.apache.activemq.broker.BrokerService;

public class JmsServer {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://localhost:7222");
		broker.start();
		broker.waitUntilStopped();
	}

}
