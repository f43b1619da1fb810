/*
 * Tests UploadModels.main against an embedded, non-persistent ActiveMQ broker that is started once
 * for the whole class on a free port and reached through ActiveMQ's JNDI context factory. Each
 * test writes model files into a temporary models folder and runs one pass with a single mapping
 * from that folder to a queue. It then drains the queue through its own started connection. The
 * checks cover the message body and header properties, the moving of files into success or failure
 * folders, an unreachable server and a disabled loader.
 */
package com.tibco.fom.configShare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadModelsTest {

	static BrokerService broker;
	static String brokerUrl;

	@TempDir
	Path home;
	Path models;
	Connection connection;
	/**
	 * JUnit builds the instance after the static startBroker has run, so brokerUrl is already set.
	 * daemon=true is an option of ActiveMQ's TCP transport that keeps the sender's threads from
	 * holding the JVM open.
	 */
	String serverUrl = brokerUrl + "?daemon=true";

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Binding to port 0 picks a free port; the connect URI is read back to learn which one was
		// chosen.
		brokerUrl = broker.addConnector("tcp://localhost:0").getConnectUri().toString();
		broker.start();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	@BeforeEach
	void setUp() throws Exception {
		models = Files.createDirectories(home.resolve("models"));
		Files.createDirectories(home.resolve("config"));
		System.setProperty("TIBCO_OM_HOME", home.toString());
		connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		// Starting the connection is needed before its consumers receive anything.
		connection.start();
	}

	@AfterEach
	void tearDown() throws Exception {
		connection.close();
		System.clearProperty("TIBCO_OM_HOME");
	}

	/** Writes the settings for one mapping, polling the models folder, and runs one pass. */
	private void runPass(String enabled, String queue) throws Exception {
		// serverUrl is read here, so a test can change it before calling runPass. The single
		// mapping key m supplies both the queue name and the folder.
		Files.writeString(home.resolve("config/configModelUpload.properties"), "modelloaderEnabled=" + enabled + "\n"
				+ "initialContextFactory=org.apache.activemq.jndi.ActiveMQInitialContextFactory\nemsServerURL=" + serverUrl + "\n"
				+ "emsServerUsername=admin\nemsServerPassword=admin\njndiConnectionFactory=ConnectionFactory\n"
				+ "tibjmsNamingSecurityProtocol=\ntibjmsNamingSslEnableVerifyHost=\nconfigurator.modelloader.mappings.keys=m\n"
				+ "configurator.modelloader.mappings.m.queueName=" + queue + "\nconfigurator.modelloader.mappings.m.folderLocation=" + models + "\n");
		UploadModels.main(new String[0]);
	}

	/** The messages on the queue, by text. */
	private Map<String, TextMessage> receive(String queue, int count) throws Exception {
		// Messages are keyed by text, so two messages with the same body would collapse into one
		// entry.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		Map<String, TextMessage> messages = new HashMap<>();
		for (int i = 0; i < count; i++) {
			TextMessage message = (TextMessage) consumer.receive(5000);
			messages.put(message.getText(), message);
		}
		// After the expected count, 200 ms of silence is required, so extra messages fail the
		// test; a count of 0 only checks that the queue is empty.
		assertNull(consumer.receive(200));
		return messages;
	}

	@Test
	void passSendsModelWithHeadersAndMovesItToSuccess() throws Exception {
		Files.writeString(models.resolve("model.xml"), "<Model><STATUS>FINISHED</STATUS><CURRENTBATCH>2</CURRENTBATCH><TOTALBATCH>3</TOTALBATCH>"
				+ "<TENANTID>T1</TENANTID><Body><Catalog/></Body></Model>");
		runPass("true", "models.send");

		// The message text is expected to be the markup inside Body, here <Catalog/>.
		TextMessage message = receive("models.send", 1).get("<Catalog/>");
		assertEquals("FINISHED", message.getStringProperty("STATUS"));
		// The expected values are boxed Integers, so the batch headers must be sent as int
		// properties, not strings.
		assertEquals(2, message.getObjectProperty("CURRENTBATCH"));
		assertEquals(3, message.getObjectProperty("TOTALBATCH"));
		assertEquals("T1", message.getStringProperty("TENANTID"));
		assertEquals("false", message.getStringProperty("isOfferMapFile"));
		assertTrue(Files.exists(models.resolve("success/model.xml")));
	}

	@Test
	void offerMapFilesMentionsAndBadBatchesAreSortedOut() throws Exception {
		// OfferIdMappings.xml is recognised by its name and is expected to get isOfferMapFile true
		// and the tenant TIBCO. mention.xml only contains the word in its text. bad.xml has a
		// non-numeric CURRENTBATCH, so only two messages arrive.
		Files.writeString(models.resolve("OfferIdMappings.xml"), "<Mappings><Body>offers</Body></Mappings>");
		Files.writeString(models.resolve("mention.xml"), "<Model><Body>no isOfferMapFile here</Body></Model>");
		Files.writeString(models.resolve("bad.xml"), "<Model><CURRENTBATCH>one</CURRENTBATCH><Body>bad</Body></Model>");
		runPass("true", "models.branches");

		Map<String, TextMessage> messages = receive("models.branches", 2);
		assertEquals("true", messages.get("offers").getStringProperty("isOfferMapFile"));
		assertEquals("TIBCO", messages.get("offers").getStringProperty("TENANTID"));
		assertEquals("false", messages.get("no isOfferMapFile here").getStringProperty("isOfferMapFile"));
		assertTrue(Files.exists(models.resolve("success/OfferIdMappings.xml")));
		assertTrue(Files.exists(models.resolve("success/mention.xml")));
		// The file whose batch number cannot be read is moved to failure instead of being sent.
		assertTrue(Files.exists(models.resolve("failure/bad.xml")));
	}

	@Test
	void unreachableServerStopsThePassAndLeavesTheFiles() throws Exception {
		Files.writeString(models.resolve("model.xml"), "<Model><Body>x</Body></Model>");
		// Nothing listens on port 1, so the JMSException must propagate out of main.
		serverUrl = "tcp://localhost:1";
		assertThrows(JMSException.class, () -> runPass("true", "models.down"));

		// The file is still in the models folder because the pass stopped before it was sent or
		// moved.
		assertTrue(Files.exists(models.resolve("model.xml")));
	}

	@Test
	void disabledLoaderSendsNothing() throws Exception {
		Files.writeString(models.resolve("model.xml"), "<Model><Body>x</Body></Model>");
		runPass("false", "models.disabled");

		// With a count of 0 this only checks that nothing arrives, and the model is expected to
		// stay where it was.
		receive("models.disabled", 0);
		assertTrue(Files.exists(models.resolve("model.xml")));
	}

}
