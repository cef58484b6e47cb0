/*
 * Moves the WS-AppServer processor configurations stored in LDAP, and the standalone
 * bsfconfig.xml, to the layout written by ConfigurationHandler, and keeps what is needed to undo
 * that. migrate finds processor entries by their labeleduri, parses each stored configuration into
 * the shared document, rewrites it when its configuration elements use the BsfConnector
 * implementation, and writes it back with the rollback node passed along. It then points
 * wsapps.properties at the bsf folder and, if bsfconfig.xml exists, rewrites it after cloning the
 * original. rollback replays the gathered LDAP undo entries and restores the cloned file, while
 * deleteRollbackNode discards them. setISVPLogger must come first and migrate before the other
 * two, since they use the logger and handles it sets.
 */
package com.melvirel.cpc.bsf.installer.upgrade;

import com.eibus.connector.nom.Connector;
import com.eibus.contentmanagement.util.LDAPUtilities;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

public class UpdateWSAppSProcessor 
{
    /**
     * Text of the last failure, read by callers through getErrorMessage after migrate or rollback
     * returns false.
     */
    String errorMsg;
    LDAPDirectory directory;
    /**
     * Static, so every instance shares it; it holds the parsed configurations, the rollback
     * element and the file clone, and ConfigurationHandler is handed the same document.
     */
    static Document doc;
    Connector connector;
    /**
     * Handle of the element that gathers LDAP undo entries; 0 means none or already released.
     */
    int rollbackNode;
    
    /**
     * Handle of the clone of bsfconfig.xml taken before rewriting; 0 tells rollback there is no
     * file to restore.
     */
    int oldbsfconfigxml;
    String bsfconfigfilepath;

    MelvirelLogger isvpLogger;

    /**
     * Only configuration elements whose implementation attribute equals this class name are
     * rewritten.
     */
    private final static String WSAPP_SERVER_IMPLEMENTATION_CLASS ="com.melvirel.cpc.bsf.connector.BsfConnector";
    public String getErrorMessage() 
    {
    	return errorMsg;
    }
    
    public void setISVPLogger(MelvirelLogger isvpLogger)
    {
    	this.isvpLogger = isvpLogger;
    }
    
    /**
     * Returns false with errorMsg set when the directory lookup or an LDAP update fails, and
     * throws when a stored configuration cannot be parsed; failures in the properties or
     * bsfconfig.xml steps only set errorMsg, so it still returns true.
     */
    public boolean migrate(Connector connector,Document document)
        throws Exception
    {
    	if(isvpLogger.isInfoEnabled())
    		isvpLogger.info("Migrate : " +getClass().getName());
        
    	String searchPattern = "labeleduri=http://schemas.melvirel.com/WS-AppServer/1.0";
    	this.connector = connector;
        LDAPDirectory directory = connector.getMiddleware().getDirectory();
        doc = document;
        if(doc == null)
        	doc = new Document();
        // Created before any LDAP write so every update call below has an element to record its
        // undo data under.
        rollbackNode = doc.createElement("rollback");
        Vector<LDAPEntry> processorEntries = new Vector<LDAPEntry>();
        try
        {
            processorEntries = LDAPUtilities._getSOAPProcessorsByMachine(directory,searchPattern);
        }
        catch(DirectoryException e)
        {
        	errorMsg = e.getMessage();
        	if(isvpLogger.isErrorEnabled())
        		isvpLogger.error(errorMsg);
        	return false;
        }
        for(int i = 0; i < processorEntries.size(); i++)
        {
            boolean isChangeRequired = true;
            String processorConfig = processorEntries.get(i).getAttribute("bussoapprocessorconfiguration").getStringValue();
            String processorDN = processorEntries.get(i).getDN();
            int iConfigurations = 0;
            try 
            {
                iConfigurations = doc.parseString(processorConfig);
            } 
            catch (Exception e)
            {
            	errorMsg = e.getMessage();             
            	throw e;
            }
            
            // A false result means the entry needs no change, so nothing is written for it.
            isChangeRequired = changeToC3SWSAppSConfiguration(iConfigurations);
            if(isChangeRequired)
            {
                String newConfig = Node.writeToString(iConfigurations, false);
                boolean isSuccess = LDAPUtilities._updateProcessorConfiguration(processorDN, newConfig,rollbackNode);
                if(!isSuccess)
                {
                	errorMsg = "Failed to update COBOC Processor config : " + processorDN;
                	return false;
                }
            }
        }
        
        if(isvpLogger.isInfoEnabled())
             isvpLogger.info("updating wsapps.properties file..");
        // Errors here are logged and kept in errorMsg but do not stop the migration.
        updateWSAppSPropertiesFile();
        
        File bsfconfig = new File(EIBProperties.getInstallDir()+"/bsf/bsfconfig.xml");
        // Without the standalone file no clone is taken, so a later rollback only replays the LDAP
        // changes.
        if (bsfconfig.exists()==false) {
             if(isvpLogger.isInfoEnabled())
              isvpLogger.info("Standalone bsfconfig.xml is not exist.");        
            return true;
        }
        if(isvpLogger.isInfoEnabled())
          isvpLogger.info("migrating the standalone wsappserver configuration file");
        migrateStandaloneWSAppSConfigurationFile(bsfconfig.getAbsolutePath(),doc);
        
       return true;
    }
    
    /**
     * Returns whether the tree changed. It stops with false at the first element whose
     * implementation is not BsfConnector, even if earlier elements were already updated in memory,
     * so the caller writes nothing; with several matching elements only the last
     * updateConfiguration result counts, unless a loggerconfiguration element is removed, which
     * forces true.
     */
    private boolean changeToC3SWSAppSConfiguration(int iConfigurations) throws Exception
    {
        boolean bRet = false;
        int[] iConfigs = Find.match(iConfigurations,"?<configuration>");
        if(iConfigs.length <= 0)
        {
            return false;
        }
        
        for(int i=0;i<iConfigs.length;i++)
        {
        	ConfigurationHandler.setDocument(doc);
            String implClass = Node.getAttribute(iConfigs[i], "implementation");

            if(!WSAPP_SERVER_IMPLEMENTATION_CLASS.equals(implClass))
            {
            	if(isvpLogger.isInfoEnabled())
            		isvpLogger.info(implClass + " does not match with WSAppS implementation class.");
                return false;
            }
            
            bRet = ConfigurationHandler.updateConfiguration(iConfigs[i]);
        }
        int loggerConfig = Find.firstMatch(iConfigurations,"?<loggerconfiguration>");
        // Find returns 0 when nothing matches, so only a positive handle means a logger
        // configuration was found.
        if(loggerConfig > 0)
        {
            Node.delete(loggerConfig);
            bRet = true;
        }
        return bRet;
    }
    /**
     * Undoes from the last rollback child back to the first, so the newest LDAP change is reverted
     * first, and stops with false at the first failed request. The finally block frees the
     * rollback element and the clone whatever the outcome, so a second call has nothing left to
     * undo.
     */
    public boolean rollback()
    {        
        int lastContentNode = Node.getLastChildElement(rollbackNode);
        try 
        {
            while(lastContentNode > 0)
            {   
                boolean isSuccess = LDAPUtilities._sendLDAPUpdateRequestForRollBack(lastContentNode);
                if(!isSuccess)
                {
                	errorMsg = "Failed to rollback :\n" + Node.writeToString(lastContentNode, false);
                	if(isvpLogger.isErrorEnabled())
                		isvpLogger.error("rollback :Failed");
                    return false;
                }
                lastContentNode = Node.getPreviousElement(lastContentNode);
            }
            if(oldbsfconfigxml > 0)
            {
                // Writes the original content kept by migrateStandaloneWSAppSConfigurationFile
                // back over bsfconfig.xml.
                Node.writeToFile(oldbsfconfigxml, oldbsfconfigxml, bsfconfigfilepath, 1);
            }
        }
        catch(Exception e)
        {
        	errorMsg = e.getMessage();
        	if(isvpLogger.isErrorEnabled())
        		isvpLogger.error("rollback :"+errorMsg);
            return false;
        }
        finally
        {
            if(rollbackNode > 0)
            {
                Node.delete(rollbackNode);
                rollbackNode = 0;
            }
            if(oldbsfconfigxml > 0)
            {
                Node.delete(oldbsfconfigxml);
                oldbsfconfigxml = 0;
            }
        }
        return true;
    }
    /**
     * If loading fails nothing is cloned and rollback leaves the file alone; if the rewrite fails
     * errorMsg is set but the file may keep its old content.
     */
    private void migrateStandaloneWSAppSConfigurationFile(String bsfconfigfile,Document doc)
    {
        int iConfiguration = 0;
        
        try
        {
            iConfiguration = doc.load(bsfconfigfile);
        }
        catch(XMLException e)
        {
            errorMsg = e.getMessage();
            if(isvpLogger.isErrorEnabled())
            	isvpLogger.error(errorMsg);
            return;
        }
        bsfconfigfilepath = bsfconfigfile;
        // Deep clone taken before any change, so rollback can restore the exact original tree.
        oldbsfconfigxml = Node.clone(iConfiguration,true);
        try
        {
            changeToC3SWSAppSConfiguration(iConfiguration);
            Node.writeToFile(iConfiguration, iConfiguration, bsfconfigfile, 1);
        }
        catch (Exception e)
        {
            errorMsg = "Failed to migrate the file to new configuration :"+e.getMessage();
            if(isvpLogger.isErrorEnabled())
            	isvpLogger.error(errorMsg);
        }
    }
    /**
     * Loads the existing properties first, so keys other than the default config file and deploy
     * folder are kept when the file is written back.
     */
    private void updateWSAppSPropertiesFile()
    {
        try
        {
           Properties wsappsProperties = new Properties();
           String stConfigfile = EIBProperties.getInstallDir()+File.separator+"components"+File.separator+"wsappserver"+File.separator+"config"+File.separator+"wsapps.properties";
           String stBsfConfigFile = EIBProperties.getInstallDir()+File.separator+"bsf"+File.separator+"bsfconfig.xml";
           String stDeployFolder = EIBProperties.getInstallDir()+File.separator+"bsf"+File.separator+"runtime"+File.separator+"deploy";

           wsappsProperties.load(new FileInputStream(stConfigfile));
           wsappsProperties.setProperty("wsappserver.default.config.file", stBsfConfigFile);
           wsappsProperties.setProperty("wsappserver.deploy.folder", stDeployFolder);

           wsappsProperties.store(new FileOutputStream(stConfigfile), "");

        }
        catch (Exception e) 
        {
        	errorMsg = e.getMessage();
        	if(isvpLogger.isErrorEnabled())
        		isvpLogger.error(errorMsg);

        }
    }

    /**
     * Called after a successful upgrade; once the element is freed, rollback has no LDAP changes
     * to replay.
     */
    public void deleteRollbackNode()
    {
    	if(rollbackNode> 0)
        {
            Node.delete(rollbackNode);
            rollbackNode = 0;
        }
    }
}
