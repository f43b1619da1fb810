/*
 * Sends model files found in configured folders to JMS queues, one text message per file, in a
 * single pass. main loads configModelUpload.properties from TIBCO_OM_HOME, and start checks
 * modelloaderEnabled, reads the JNDI and server settings, opens one connection through
 * getConnection and builds a PollerConfiguration per mapping key with its queue and folders. For
 * every regular file in those folders, dispatchJMSMessage reads the text with extractContent, cuts
 * tag values out by plain string search into message properties and a body, and sends it. start
 * then moves the file into a success or failure folder beside it, and finally closes the
 * connection and the initialContext that getConnection set.
 */
package com.tibco.fom.configShare;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Uploads models to Fom
 * Polls configured locations and sends the files found there to JMS queues
 * 
 */
public class UploadModels {

	/**
	 * Tag texts located by case-sensitive substring search in dispatchJMSMessage; the file text is
	 * never parsed as XML.
	 */
	private static final String STATUS_XML_STARTELEMENT = "<STATUS>";
	public static String STATUS_XML_ENDELEMENT = "</STATUS>";
	public static String STATUS_FINISHED = "FINISHED";
	public static String CURRENTBATCH_XML_STARTELEMENT = "<CURRENTBATCH>";
	public static String TOTALBATCH_XML_STARTELEMENT = "<TOTALBATCH>";
	public static String BODY_XML_STARTELEMENT = "<Body>";
	public static String CURRENTBATCH_XML_ENDELEMENT = "</CURRENTBATCH>";
	public static String TOTALBATCH_XML_ENDELEMENT = "</TOTALBATCH>";
	public static String BODY_XML_ENDELEMENT = "</Body>";

	/**
	 * Property names set on outgoing messages by dispatchJMSMessage.
	 */
	public static String STATUS = "STATUS";
	public static String CURRENTBATCH = "CURRENTBATCH";
	public static String TOTALBATCH = "TOTALBATCH";
	public static String LAST = "LAST";
	public static String ACTION = "ACTION";
	public static String STRACTION = "STRACTION";
	public static String ADD = "ADD";
	public static final String TENANT_ID_HEADER = "TENANTID";
	private static final String TENANT_LITERAL_STR = "<" + TENANT_ID_HEADER + ">";
	private static final String TENANT_LITERAL_END = "</" + TENANT_ID_HEADER + ">";
	
	public static final String IS_OFFER_MAP_FILE_HEADER = "isOfferMapFile";
	private static final String IS_OFFER_MAP_FILE_LITERAL_STR = "<" + IS_OFFER_MAP_FILE_HEADER + ">";
	private static final String IS_OFFER_MAP_FILE_LITERAL_END = "</" + IS_OFFER_MAP_FILE_HEADER + ">";

	private Boolean enabled = true;
	/**
	 * Defaults only; start replaces each of these with a trimmed value from the properties before
	 * connecting.
	 */
	private String jmsJndiInitialContextFactory = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
	private String jmsJndiurl = "tibjmsnaming://localhost:7222";

	private String jmsSecurityprincipal = "admin";
	private String jmsSecurityCredentials = "admin";
	private String jmsJndiConnectionFactory = "GenericConnectionFactory";
	private String ssl_security_protocol = "";
	private String ssl_enable_verify_host = "";
	/**
	 * Keyed by the mapping key from configurator.modelloader.mappings.keys and rebuilt on each
	 * call to start.
	 */
	private Map<String, PollerConfiguration> mapPollerConfiguration;
	private Properties prop = null;
	private ConnectionFactory connectionFactory;
	private Connection connection;
	private static String AF_CONFIG_HOME;
	static AFFLogger logger = AFFLoggerFactory.getLogger(UploadModels.class);

	/*
	 * Character encoding used to read the model files, taken from the
	 * charEncoding system property; defaults to UTF-8.
	 */
	private static String charEncoding = System.getProperty("charEncoding");
	static{
		// An empty value is treated like an unset one.
		if(charEncoding == null || charEncoding.equals("")){
			charEncoding = "UTF-8";
		}
	}

	/**
	 * Only stores the properties; nothing is read from them until start.
	 */
	public UploadModels(Properties aProp) {
		prop = aProp;
	}

	/**
	 * Set by getConnection when the factory is first looked up, and closed at the end of start.
	 */
	private InitialContext initialContext;

	/**
	 * Runs one polling pass and exits; a missing TIBCO_OM_HOME or properties file fails with a
	 * RuntimeException before any JMS work.
	 */
	public static void main(String[] args) throws NamingException, JMSException {

		AF_CONFIG_HOME = System.getProperty("TIBCO_OM_HOME");
		if (AF_CONFIG_HOME == null) {
			if (logger.isErrorEnabled()) {
				logger.error("Null TIBCO_OM_HOME set");
			}
			throw new RuntimeException("Null TIBCO_OM_HOME set ");
		}

		Properties propertiesConfig = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(AF_CONFIG_HOME + "/config/configModelUpload.properties");
		} catch (FileNotFoundException ex) {
			throw new RuntimeException("configModelUpload.properties Not found and TIBCO_OM_HOME set to [" + AF_CONFIG_HOME + "]");
		}
		if (input != null) {
			propertiesConfig = new Properties();
			try {
				propertiesConfig.load(input);
				input.close();
				UploadModels uploadModel = new UploadModels(propertiesConfig);
				uploadModel.start();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private void start() throws NamingException, JMSException, IOException {
		if (prop == null) {
			if (logger.isErrorEnabled()) {
				logger.error("No prop configured.");
			}
			return;
		}

		if (prop != null) {
			// Only "true" in any case enables the pass; a missing key disables it.
			enabled = Boolean.parseBoolean((String) prop.get("modelloaderEnabled"));
			if (enabled == null || enabled == false) {
				if (logger.isErrorEnabled()) {
					logger.error("No prop configured.");
				}
				return;
			}
		}
		// load initialContext factory
		jmsJndiInitialContextFactory = ((String) prop.get("initialContextFactory")).trim();

		// load emsServerURL
		jmsJndiurl = ((String) prop.get("emsServerURL")).trim();

		// Load emsServerUsername
		jmsSecurityprincipal = ((String) prop.get("emsServerUsername")).trim();

		// Load emsServerPassword
		jmsSecurityCredentials = ((String) prop.get("emsServerPassword")).trim();

		// Load jmsJndiConnectionFactory
		jmsJndiConnectionFactory = ((String) prop.get("jndiConnectionFactory")).trim();

		// get SSL parameter
		ssl_security_protocol = ((String) prop.get("tibjmsNamingSecurityProtocol")).trim();
		// Every key read above must be present, since trim on a missing value throws
		// NullPointerException before a connection is made.
		ssl_enable_verify_host = ((String) prop.get("tibjmsNamingSslEnableVerifyHost")).trim();

		// One connection is shared by every file in this pass. When creating it fails, the pass
		// stops with that error and the files stay in place for the next pass.
		connection = getConnection(jmsJndiInitialContextFactory, jmsJndiurl, jmsSecurityprincipal, jmsSecurityCredentials, jmsJndiConnectionFactory, ssl_security_protocol, ssl_enable_verify_host);

		mapPollerConfiguration = new HashMap<String, PollerConfiguration>();
		String keyList = ((String) prop.get("configurator.modelloader.mappings.keys")).trim();
		// Keys are split on bare commas without trimming, so "a, b" looks up
		// "configurator.modelloader.mappings. b.queueName" with the space kept; a repeated key
		// replaces the earlier entry.
		String[] keyListTokens = keyList.split(",");
		for (int i = 0; i < keyListTokens.length; i++) {
			PollerConfiguration value = new PollerConfiguration();
			value.setId(keyListTokens[i]);

			value.setQueueName(((String) prop.get("configurator.modelloader.mappings." + keyListTokens[i] + ".queueName")).trim());
			// Folder paths are split the same way and used as given, so relative paths resolve
			// against the working directory.
			String[] locationTokens = ((String) prop.get("configurator.modelloader.mappings." + keyListTokens[i] + ".folderLocation")).trim().split(",");
			value.setLocations(new ArrayList<String>(Arrays.asList(locationTokens)));
			mapPollerConfiguration.put(keyListTokens[i], value);

		}
		
		// HashMap order is not fixed, so the order in which mappings are processed can differ
		// between runs.
		for (Map.Entry<String, PollerConfiguration> item : mapPollerConfiguration.entrySet()) {
			PollerConfiguration value = item.getValue();
			Iterator<String> it = value.getLocations().iterator();
			while (it.hasNext()) {
				String loc = it.next();
				File dir = new File(loc);
				// Each location must be an existing directory. listFiles returns null otherwise, and
				// the location is skipped.
				File[] directoryListing = dir.listFiles();
				if (directoryListing == null) {
					if (logger.isErrorEnabled()) {
						logger.error("Not a directory =>" + dir);
					}
					continue;
				}
				
				for (int i = 0; i < directoryListing.length; i++) {
					// success and failure sit inside the polled folder itself; the check runs for
					// every entry but creates each folder at most once, and a failed mkdir is only
					// logged.
					File filesuccess = new File(directoryListing[i].getParent()+"/success");
					if (!filesuccess.exists()) {
						if (filesuccess.mkdir()) {
							 if (logger.isInfoEnabled()) {
				            logger.info("Directory is created! =>"+ filesuccess);
							 }
				        } else {
				        	 if (logger.isInfoEnabled()) {
				            logger.info("Failed to create directory! =>" + filesuccess);
				        	 }
				        }
			         }
					File filefailure = new File(directoryListing[i].getParent()+"/failure");
					if (!filefailure.exists()) {
						if (filefailure.mkdir()) {
							 if (logger.isInfoEnabled()) {
				            logger.info("Directory is created! =>"+ filefailure);
							 }
				        } else {
				        	 if (logger.isInfoEnabled()) {
				            logger.info("Failed to create directory! =>" + filefailure);
				        	 }
						}
					}
					
					// Only regular files are sent, so the success and failure folders that show up
					// in the listing are passed over.
					if (directoryListing[i].isFile()) {
						 if (logger.isInfoEnabled()) {
					    logger.info(directoryListing[i].toString());
						 }
						try {
							// The file moves to success only after send returns; any exception
							// from reading, parsing or sending goes to the catch and moves it to
							// failure instead.
							dispatchJMSMessage(value.getQueueName(),directoryListing[i]);
							// When renameTo returns false the file stays in the polled folder and
							// a later pass sends it again.
							if (directoryListing[i].renameTo(new File(filesuccess.toString()+"/"+directoryListing[i].getName()))){
								if (logger.isInfoEnabled()) {
								   logger.info("File is moved successful! =>"+ filesuccess.toString());
								}
							}else{
								if (logger.isInfoEnabled()) {
							       logger.info("File is failed to move! =>" + filesuccess.toString());
								}	
							}
							if (logger.isInfoEnabled()) {
							  logger.info("Msg Dispatched to queueName : " + value.getQueueName());
							}
						} catch (Exception ex) {
							// Catches parse errors too, such as a NumberFormatException from a
							// batch tag or a StringIndexOutOfBoundsException when an end tag is
							// missing.
							if (logger.isErrorEnabled()) {
							    logger.error("Ignored due to [" + directoryListing[i].toString() + "]" + ex);
							}
							if (directoryListing[i].renameTo(new File(filefailure.toString()+"/"+directoryListing[i].getName()))){
								if (logger.isInfoEnabled()) {
							       logger.info("File is moved successful!=>"+ filefailure.toString());
								}	
							}else{
								 if (logger.isInfoEnabled()) {
							        logger.info("File is failed to move!=>" + filefailure.toString());
								 }
							}	
						}
					}
				}
			}
		}
		// Reached only when no error escaped the loop; per-file errors are caught above and do not
		// end the pass.
		connection.close();
		initialContext.close();

	}

	/**
	 * Builds the header map and payload from the file text, then sends them on a new session; for
	 * a file that cannot be read no headers are set and the payload stays null, but a message is
	 * still sent.
	 */
	private void dispatchJMSMessage(String queueName, File catalogFile) throws JMSException, NamingException, IOException {
		String status = null;
		int currentBatch = 0;
		int totalBatch = 0;
		String payload = null;
		Map<String, Object> headerPropertyMap = new HashMap<String, Object>();

		if (catalogFile.canRead()) {

			// Get the actual content of the catalog xml file
			String catalogContent = extractContent(catalogFile);

			String tenantId = "TIBCO";
			// Only the exact name OfferIdMappings.xml takes the short branch, which reads just the
			// body and tenant and forces isOfferMapFile to "true".
			if(!catalogFile.getName().equals("OfferIdMappings.xml")){
				// Extract the <STATUS>FINISHED</STATUS> from the catalog xml file
				if (catalogContent.indexOf(UploadModels.STATUS_XML_STARTELEMENT) != -1) {
					// Takes the text between the first start tag and the first end tag, e.g.
					// "<STATUS>FINISHED</STATUS>" gives "FINISHED"; a start tag without its end
					// tag makes substring throw.
					status = catalogContent.substring(catalogContent.indexOf(UploadModels.STATUS_XML_STARTELEMENT) + UploadModels.STATUS_XML_STARTELEMENT.length(), catalogContent.indexOf(UploadModels.STATUS_XML_ENDELEMENT));
				}

				// Extract the <CURRENTBATCH>1<CURRENTBATCH> from the catalog xml
				// file
				if (catalogContent.indexOf(UploadModels.CURRENTBATCH_XML_ENDELEMENT) != -1) {
					// Presence is tested on the end tag and the text between must be a bare
					// integer: "<CURRENTBATCH>1</CURRENTBATCH>" gives 1, while " 1 " throws
					// NumberFormatException.
					currentBatch = Integer.parseInt(catalogContent.substring(catalogContent.indexOf(UploadModels.CURRENTBATCH_XML_STARTELEMENT) + UploadModels.CURRENTBATCH_XML_STARTELEMENT.length(), catalogContent.indexOf(UploadModels.CURRENTBATCH_XML_ENDELEMENT)));
				}

				// Extract the <TOTALBATCH>3<TOTALBATCH> from the catalog xml file
				if (catalogContent.indexOf(UploadModels.TOTALBATCH_XML_ENDELEMENT) != -1) {
					totalBatch = Integer.parseInt(catalogContent.substring(catalogContent.indexOf(UploadModels.TOTALBATCH_XML_STARTELEMENT) + UploadModels.TOTALBATCH_XML_STARTELEMENT.length(), catalogContent.indexOf(UploadModels.TOTALBATCH_XML_ENDELEMENT)));
				}

				// Extract the <Body></Body> from the catalog xml file
				if (catalogContent.indexOf(UploadModels.BODY_XML_ENDELEMENT) != -1) {
					// The payload is the raw text inside Body, nested markup included, with line
					// endings as rewritten by extractContent.
					payload = catalogContent.substring(catalogContent.indexOf(UploadModels.BODY_XML_STARTELEMENT) + UploadModels.BODY_XML_STARTELEMENT.length(), catalogContent.indexOf(UploadModels.BODY_XML_ENDELEMENT));
				}
				
				// Extract the TENANTID from the catalog xml file
				if (catalogContent.indexOf(TENANT_LITERAL_STR) > -1) {
					// A non-blank tenant is kept untrimmed, so " T1 " stays " T1 "; a blank one
					// keeps the "TIBCO" default.
					String tempTenantId = catalogContent.substring(catalogContent.indexOf(TENANT_LITERAL_STR) + TENANT_LITERAL_STR.length(), catalogContent.indexOf(TENANT_LITERAL_END));
					if (tempTenantId != null && tempTenantId.trim().length() > 0) {
						tenantId = tempTenantId;
					}
				}
				
				// Extract the <isOfferMapFile></isOfferMapFile> from the catalog xml file
				String isOfferMapFile = "false";
				// Trimmed and sent as a String, defaulting to "false" when the tag is missing or
				// blank.
				if (catalogContent.contains(IS_OFFER_MAP_FILE_LITERAL_STR)) {
					String isOfferMapFileTemp = catalogContent.substring(catalogContent.indexOf(IS_OFFER_MAP_FILE_LITERAL_STR) + IS_OFFER_MAP_FILE_LITERAL_STR.length(),
							catalogContent.indexOf(IS_OFFER_MAP_FILE_LITERAL_END)).trim();
					if (isOfferMapFileTemp != null && isOfferMapFileTemp.trim().length() > 0) {
						isOfferMapFile = isOfferMapFileTemp.trim();
					}				
				}

				// Absent tags leave STATUS null and both batch numbers 0 in the headers.
				headerPropertyMap.put(UploadModels.STATUS, status);
				headerPropertyMap.put(UploadModels.CURRENTBATCH, currentBatch);
				headerPropertyMap.put(UploadModels.TOTALBATCH, totalBatch);
				headerPropertyMap.put(UploadModels.TENANT_ID_HEADER, tenantId);
				headerPropertyMap.put(IS_OFFER_MAP_FILE_HEADER, isOfferMapFile);
			}else{
				// The Body tags are not checked first here; a missing closing Body tag makes
				// substring throw and the file goes to failure.
				payload = catalogContent.substring(catalogContent.indexOf(BODY_XML_STARTELEMENT) + BODY_XML_STARTELEMENT.length(), catalogContent.indexOf(BODY_XML_ENDELEMENT));
				headerPropertyMap.put(IS_OFFER_MAP_FILE_HEADER, "true");
				if(catalogContent.indexOf(TENANT_LITERAL_STR)>-1){
					String tempTenantId = catalogContent.substring(catalogContent.indexOf(TENANT_LITERAL_STR) + TENANT_LITERAL_STR.length(), catalogContent.indexOf(TENANT_LITERAL_END));
					if (tempTenantId != null && tempTenantId.trim().length() > 0) {
						tenantId = tempTenantId;
					}
				}
				headerPropertyMap.put(UploadModels.TENANT_ID_HEADER, tenantId);				
			}

		}
		// Non-transacted with auto-acknowledge, so the send needs no commit step.
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// The producer has no fixed destination, so the queue is passed on send. A new session and
		// producer are created for every file and closed after the send.
		MessageProducer msgProducer = session.createProducer(null);
		Queue queue = session.createQueue(queueName);
		TextMessage msg = session.createTextMessage();

		// Set the message header(filter) properties
		for (Map.Entry<String, Object> entry : headerPropertyMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			msg.setObjectProperty(key, value);
		}

		// Message payload
		msg.setText(payload);
		msgProducer.send(queue, msg);
		// Closing the session also closes its producer.
		session.close();

	}

	/**
	 * Reads the file line by line in charEncoding and appends the platform line separator after
	 * every line, so line endings are normalized and a trailing separator is always added:
	 * "a\r\nb" becomes "a\nb\n" where the separator is "\n". An empty file gives an empty string.
	 */
	private String extractContent(File catalogFile) throws IOException {
		
		

		String lineSeparator = System.getProperty("line.separator");

		String nextLine = "";
		StringBuffer stringBuffer;
		
		String fileContent = null;

		BufferedReader bufferedReader = null;

		try {
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(catalogFile),charEncoding));
			stringBuffer = new StringBuffer();

			while ((nextLine = bufferedReader.readLine()) != null) {
				stringBuffer.append(nextLine);
				stringBuffer.append(lineSeparator);
			}

			fileContent = stringBuffer.toString();
			
		} finally {
			// Closes the reader, and with it the file stream, even when reading fails.
			if (null != bufferedReader)
				bufferedReader.close();
		}
		return fileContent;

	}

	/**
	 * Looks up the connection factory through JNDI once, under a lock on the class, and reuses it;
	 * every call still creates a new connection with the given credentials.
	 */
	private Connection getConnection(String initialContextFactory, String url, String user, String pass, String jmsJndiConnectionFactory, String ssl_security_protocol, String ssl_enable_verify_host) throws NamingException, JMSException {
		if (connectionFactory == null) {
			synchronized (UploadModels.class) {
				if (connectionFactory == null) {
					Hashtable<String, String> env = new Hashtable<String, String>();
					env.put(Context.SECURITY_CREDENTIALS, pass);
					env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
					env.put(Context.SECURITY_PRINCIPAL, user);
					env.put(Context.PROVIDER_URL, url);
					// Naming properties for SSL, passed as the trimmed strings read from the
					// properties.
					env.put("com.tibco.tibjms.naming.security_protocol", ssl_security_protocol);
					env.put("com.tibco.tibjms.naming.ssl_enable_verify_host", ssl_enable_verify_host);

					initialContext = new InitialContext(env);

					this.connectionFactory = (ConnectionFactory) this.initialContext.lookup(jmsJndiConnectionFactory);
				}
			}

		}

		// The connection is not started; starting is only needed to receive messages, and this
		// class only sends.
		return connectionFactory.createConnection(user, pass);
	}

}
