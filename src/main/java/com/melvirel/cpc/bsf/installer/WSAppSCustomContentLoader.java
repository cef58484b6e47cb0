/*
 * Writes the properties file that the embedded application server reads, pointing it at the BSF
 * default configuration file and the runtime deploy folder under the install directory. Loading a
 * package calls one update routine, which creates the config directory if needed and then writes
 * both entries. Failures are not thrown: they are logged and appended to the shared load status in
 * the inherited reusable properties.
 */
package com.melvirel.cpc.bsf.installer;

import com.eibus.contentmanagement.ISVContentManager;
import com.eibus.contentmanagement.ISVPackage;
import com.eibus.util.system.EIBProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * A custom content installer class for wsappserver used in the embedded integration.
 */
public class WSAppSCustomContentLoader extends ISVContentManager
{

    /**
     * These paths are built when the instance is created, from the install directory current at
     * that moment.
     */
    private String stConfigfileDir = EIBProperties.getInstallDir() + File.separator + "components"
            + File.separator + "wsappserver" + File.separator + "config";

    private String stConfigfilePath = stConfigfileDir + File.separator + "wsapps.properties";

    private String stBsfConfigFile = EIBProperties.getInstallDir() + File.separator + "bsf"
            + File.separator + "bsfconfig.xml";

    private String stDeployFolder = EIBProperties.getInstallDir() + File.separator + "bsf"
            + File.separator + "runtime" + File.separator + "deploy";

    /**
     * Constructor for the WSAppSCustomContentLoader object
     */
    public WSAppSCustomContentLoader()
    {

        super();

    }

    /**
     * The package and content item arguments are not used; every load only rewrites the properties
     * file.
     */
    public void load(ISVPackage isvpackage, int contentItem, int logcontentItem) throws Exception
    {
        updateWSAppSProperties();
    }

    /**
     * Populate property file with certain values
     */
    private void updateWSAppSProperties()
    {
        if (isvpLogger.isInfoEnabled())
            isvpLogger.info("updating wsapps.properties file");
        Properties wsappsProperties = new Properties();
        try
        {
            File configFileDir = new File(stConfigfileDir);
            if(!configFileDir.exists())
            	configFileDir.mkdirs();
            
            File propertiesFile = new File(stConfigfilePath);
            if (!propertiesFile.exists())
            {
                propertiesFile.createNewFile();
            }

            wsappsProperties.setProperty("wsappserver.default.config.file", stBsfConfigFile);
            wsappsProperties.setProperty("wsappserver.deploy.folder", stDeployFolder);
            // Opening the stream truncates the file, so any earlier entries are replaced by just
            // these two keys; try-with-resources closes the stream even if storing fails.
            try (FileOutputStream out = new FileOutputStream(stConfigfilePath))
            {
                wsappsProperties
                        .store(
                                out,
                                "This file holds the configuration for WS-AppServer default deploy folder and \r default DSO configuration file to be used in embedded mode");
            }
        }
        catch (Exception e)
        {
            // Any failure from creating directories, creating the file or writing ends here, and
            // the early return skips the completion log line.
            publishError("Error while updating wsapps.properties file :" + e.getMessage());
            return;
        }
        if (isvpLogger.isInfoEnabled())
            isvpLogger.info("updating wsapps.properties file completed.");
    }

    /**
     * publish an error to the ISVPLogger
     * 
     * @param msg -
     *            the error message
     */
    private void publishError(String msg)
    {
        if (isvpLogger.isErrorEnabled())
        {
            isvpLogger.error(msg);
        }
        String sStatus = (String) reusableProperties.get("load_status");
        // Appends rather than replaces, with a space before the message, so status text from
        // earlier steps is kept.
        reusableProperties.put("load_status", sStatus + " " + msg);
    }

}
