/*
 * Pulls shared configuration files out of a database table into the local config folder under
 * TIBCO_OM_HOME. The constructor runs initiate, which loads JDBC settings from
 * configDBrepo.properties, lets environment variables override them and builds the upper-cased set
 * of file names to keep. downloadAllFiles then uses those settings and that set. It selects rows
 * whose version exceeds the lastRevision stored in revision.properties, writes the wanted ones to
 * disk and stores the highest version seen, so the next run only fetches newer rows.
 */
package com.tibco.fom.configShare;

import com.tibco.aff.logclient.AFFLogger;
import com.tibco.aff.logclient.AFFLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/*
 * Initiate Download process from the Database
 */
public class ShareConfigurationDownload{
	private static AFFLogger logger = AFFLoggerFactory.getLogger(ShareConfigurationDownload.class);
	  
    /**
     * Runs one download pass; a missing TIBCO_OM_HOME or properties file stops it in the
     * constructor with a RuntimeException, and database or file errors propagate out of main.
     */
    public static void main(String[] args) throws Exception {
		ShareConfigurationDownload download = new ShareConfigurationDownload();
		download.downloadAllFiles();
	}

    /**
     * Loads all settings eagerly, so a constructed instance has propertiesConfigDB and setKeys
     * set, or the constructor has thrown.
     */
    public ShareConfigurationDownload() {
		super();
		initiate();

	}
    
    private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by all instances; each construction overwrites it, and
	 * downloadAllFiles builds every path from it.
	 */
	private static String AF_CONFIG_HOME;
	private Properties propertiesConfigDB = null;
	private Set<String> setKeys = null;
	
	/*
	 * Load JDBC properties
	 */
	private void initiate(){
		AF_CONFIG_HOME    = System.getProperty("TIBCO_OM_HOME");
        if(AF_CONFIG_HOME==null)   throw new RuntimeException("Null TIBCO_OM_HOME set ");
        
        FileInputStream input = null;
	    try {
			input = new FileInputStream(AF_CONFIG_HOME+"/config/configDBrepo.properties");
		} catch (FileNotFoundException ex) {
			throw new RuntimeException("configDBrepo.properties Not found and TIBCO_OM_HOME set to ["+ AF_CONFIG_HOME + "]");
		}
	    if (input!=null){
	        propertiesConfigDB = new Properties();
	        try {
				propertiesConfigDB.load( input );
				input.close();
				
				// Environment values, trimmed, replace the file values, CONFIGURATOR_DB_FILESLIST
				// included, before the download filter is built from them.
				if(System.getenv("datasourceDriverClassName") != null){
        			propertiesConfigDB.setProperty("datasourceDriverClassName",System.getenv("datasourceDriverClassName").trim());
        		}
        		if(System.getenv("adminDsUrl") != null){
        			propertiesConfigDB.setProperty("adminDsUrl",System.getenv("adminDsUrl").trim());
        		}    			
        		if(System.getenv("adminDsUsername") != null){
        			propertiesConfigDB.setProperty("adminDsUsername",System.getenv("adminDsUsername").trim());
        		}    			
        		if(System.getenv("adminDsPassword") != null){
        			propertiesConfigDB.setProperty("adminDsPassword",System.getenv("adminDsPassword").trim());
        		}
        		if(System.getenv("CONFIGURATOR_DB_FILESLIST") != null){
        			propertiesConfigDB.setProperty("configurator.db.filesList",System.getenv("CONFIGURATOR_DB_FILESLIST").trim());
        		}    			

				// configurator.db.filesList must be set, in the file or the environment. It is upper-cased so that
				// matching against database file names ignores case.
				String keys = (String)propertiesConfigDB.get("configurator.db.filesList");
				keys = keys.toUpperCase();
				
				// Splits on commas with any surrounding whitespace, e.g. "a.xml , B.xml"
				// upper-cased to "A.XML , B.XML" becomes {"A.XML", "B.XML"}.
				setKeys = new HashSet<String>(Arrays.asList(keys.split("\\s*,\\s*")));
				// Upper-cased like the list so the removal matches regardless of case; a table row
				// with that name is then skipped.
				setKeys.remove("configDBRepo.properties".toUpperCase());
	        	
			} catch (IOException e) {
				 throw new RuntimeException(e);
			}
	    }		
	}
	
	/*
	 * Download files newer than the last revision into the local configuration folder
	 */
    public void downloadAllFiles() throws ClassNotFoundException, SQLException, IOException{
    	String methodName = "downloadAllFiles";
 	
    	if(propertiesConfigDB == null){
 			if (logger.isDebugEnabled()) {
 				logger.debug(null, methodName, null, "No propertiesConfigDB configured.");
			}
 			return;
 		}				
    			
		if(propertiesConfigDB!=null){
			// parseBoolean gives true only for "true" in any case; a missing or other value turns
			// the download off.
			Boolean enabled = Boolean.parseBoolean((String)propertiesConfigDB.get("adminDatasourceDbEnabled"));
			if(enabled==null || enabled == false){
	 			if (logger.isDebugEnabled()) {
	 				logger.debug(null, methodName, null, "No propertiesConfigDB configured.");
				}
	 			return;
			}
		}

		// Stays 0 when revision.properties is absent or has no lastRevision, so every row with a
		// positive version is fetched.
		int lastRevision = 0;
		
    	FileInputStream input = null;
	    try {
			input = new FileInputStream(AF_CONFIG_HOME+"/config/revision.properties");
		} catch (FileNotFoundException e) {
		}
	    if (input!=null){
	    	Properties prop = new Properties();
			prop.load( input );
			input.close();
			
			if(prop.get("lastRevision")!=null){
				lastRevision = Integer.parseInt((String)prop.get("lastRevision"));			
			}
			
	    }		
		
		String driver = propertiesConfigDB.getProperty("datasourceDriverClassName");
		// Registers the JDBC driver by class name; an unknown name throws ClassNotFoundException
		// to the caller.
		Class.forName(driver);
		Connection conn = DriverManager.getConnection(propertiesConfigDB.getProperty("adminDsUrl"),
				propertiesConfigDB.getProperty("adminDsUsername"),propertiesConfigDB.getProperty("adminDsPassword") );
		conn.setAutoCommit(false);

		PreparedStatement pstSelect = null;
		
		int finalrevision = 0;
		
		try{
			pstSelect = conn.prepareStatement("select filename, content, version from configuration where version > ?");
			pstSelect.setInt(1, lastRevision);
			ResultSet rs = pstSelect.executeQuery();
			while (rs.next()) {
				// The highest version is taken before the name filter, so filtered-out rows still
				// advance it: with rows at versions 5 and 7 where only the version 5 file is
				// wanted, 7 is stored and that row is not fetched again.
				finalrevision = rs.getInt("version") > finalrevision? rs.getInt("version") : finalrevision;
				String fileName = rs.getString("filename");
				
				if(!setKeys.contains(fileName.toUpperCase())){
					continue;
				}

				
				// Drivers whose class name contains "oracle" read content as a Blob, copied in
				// 1024-byte reads into memory and then written out; all other drivers use
				// getBytes.
				if (driver.contains("oracle")) {
					Blob lob = rs.getBlob("content"); 

                    // The row's filename is taken as a path under config, replacing any file of
                    // that name; the getBytes branch below does the same.
                    try (InputStream in = lob.getBinaryStream();
                            OutputStream outputStream = new FileOutputStream(AF_CONFIG_HOME+"/config/"+fileName)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        
                        int bufferSize = 1024;
                        int length = (int)lob.length();
                        byte[] buffer = new  byte[bufferSize];
                        while ((length = in.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                        out.writeTo(outputStream);
                    }
                    continue;

				}
				
				byte[] fileBytes = rs.getBytes("content"); 
				try (OutputStream outputStream = new FileOutputStream(AF_CONFIG_HOME+"/config/"+fileName)) {
					outputStream.write(fileBytes);
				}
			}
			
			// revision.properties is only rewritten when a row came back, and then always with a
			// positive version.
			if(finalrevision>0){
				try (FileOutputStream output = new FileOutputStream(AF_CONFIG_HOME+"/config//revision.properties")) {
					
					Properties prop = new Properties();
					prop.setProperty("lastRevision", String.valueOf(finalrevision));
					
					// save the last revision to the config folder
					prop.store(output, null);
				}
				
			}		
			
		}finally{
			if(pstSelect!=null){
				try {
					pstSelect.close();
				} catch (Exception ex) { 
					
				}
			}
			if(conn !=null){
				try {
					// Auto-commit was turned off, so the query ran inside a transaction; rolling
					// back ends it before close, as nothing was written to the database.
					conn.rollback();
				} catch (Exception ex) { 
					
				}
			}				
			
			try {
				conn.close();
			} catch (Exception ex) { 
				
			}
			
		}
			
    }
}
