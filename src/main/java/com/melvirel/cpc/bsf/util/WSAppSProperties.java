package com.melvirel.cpc.bsf.util;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.system.EIBProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class WSAppSProperties 
{
	/**
	 * Filled once by the static initializer below. If loading fails it stays empty, and every
	 * getter then returns null.
	 */
	private static Properties wsappsProperties = new Properties();

	private static final String WSAPPS_STANDALONE_CONFIG_FILE = "wsappserver.default.config.file";

	private static final String WSAPPS_DEPLOY_FOLDER = "wsappserver.deploy.folder";

	private static MelvirelLogger sLogger = MelvirelLogger.getMelvirelLogger(WSAppSProperties.class);	
	
	/**
	 * The properties file loading path.
	 * All wsapps properties are loaded from this file.
	 */
	private static String filePath = null;	
	
	static {
		// If no install dir is known, the file name alone is used, which resolves against the
		// process working directory.
		String wcpInstallDir = EIBProperties.getInstallDir();
                String dirSep = System.getProperty("file.separator");
                String propFileName = "wsapps.properties";
		try {
			if(wcpInstallDir != null) {
                                filePath = wcpInstallDir + dirSep
                                          + "components" + dirSep
                                          + "wsappserver" + dirSep
                                          + "config" + dirSep
                                          + propFileName;
                        } else {
                                filePath = propFileName;
                        }
			// load the property file here
			loadPropertiesFile(filePath);
		}
		catch (Exception e) {
			// A load failure is only logged. The class still initializes, so callers must expect
			// null from every property.
			if(sLogger.isErrorEnabled()) {
				sLogger.error(e.getMessage());
			}
		}
	}

	/**
	 * Loads the specific properties file.
	 * 
	 * @param filePath The path of the property file which should be loaded.
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static void loadPropertiesFile(String filePath) throws FileNotFoundException, IOException {
		wsappsProperties.load(new FileInputStream(filePath));
	}

	/**
	 * Gets the value of the specific property mentioned
	 * 
	 * @param key The name of the property.
	 * @return The value of the property.
	 */
	public static String getProperty(String key) {
		return wsappsProperties.getProperty(key);
	}
			
	public static String getConfigFilePath() {
		return wsappsProperties.getProperty(WSAPPS_STANDALONE_CONFIG_FILE);
	}
	
	/**
	 * Returns null when the key is absent. BsfClassLoader treats null or empty as no deploy
	 * folder.
	 */
	public static String getDeployFolderPath() {
		return wsappsProperties.getProperty(WSAPPS_DEPLOY_FOLDER);
	}	
}
