/*
 * Runs the WS-AppServer content upgrade as an ISV content load step, but only when a DN from the
 * older product release exists in LDAP. upgrade runs the processor configuration, BTX/CMX and WSDL
 * migrations in that order and, once all succeed, discards the processor undo data. On any failure
 * it rolls back the processor and metadata steps it started, records the failure under load_status
 * and rethrows the exception.
 */
package com.melvirel.cpc.bsf.installer.upgrade;

import com.melvirel.cpc.bsf.installer.upgrade.wsdl.WSAppSWSDLManager;
import com.eibus.contentmanagement.ISVContentManager;
import com.eibus.contentmanagement.ISVPackage;
import com.eibus.contentmanagement.util.LDAPUtilities;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

public class WSAppSUpgradeManager  extends ISVContentManager
{          

    /**
     * Document of the content item, passed to the processor migration as the place for its parsed
     * and rollback nodes.
     */
    private static Document document;

    private static String LDAP_ROOT = EIBProperties.getProperty("ldap.root");
    /**
     * Existence of this DN marks an installation being upgraded from the older release.
     */
    private static String OLD_CoBOC_MethodSetdn = "cn=WS-AppServer Development Method Set,cn=Melvirel Orchestrator 4.2,"+LDAP_ROOT;
    private boolean isUpgradeFromC2 = false;     

    /**
     * A failed existence check is logged and treated as no upgrade, so nothing is changed.
     */
    public void load(ISVPackage isvPackage, int contentItemNode,int logcontentItem) throws Exception
    {
    	try
    	{
    		isUpgradeFromC2 =  LDAPUtilities._isDnExist(OLD_CoBOC_MethodSetdn);
    	}
    	catch(Exception e)
    	{
    		if(isvpLogger.isErrorEnabled())
    			isvpLogger.error("Check for c2 failed :"+e.getMessage(),e);
    	}
    	if(isUpgradeFromC2)
    		upgrade(isvPackage, contentItemNode,logcontentItem);        
    }
    
    public void upgrade(ISVPackage isvPackage, int contentItemNode,int logcontentItem) throws Exception
    {
    	if(isvpLogger.isInfoEnabled())
    		isvpLogger.info("Inside WSAppServer Upgrade Manager");
        document = Node.getDocument(contentItemNode);

        UpdateWSAppSProcessor wsappsProcessor = null;
        WSAppSMetaDataHandler wmHandler = null;
        try 
        {        	
        	// upgrade does nothing unless load has set this flag first.
        	if(isUpgradeFromC2)
        	{
        		//update the wsappserver processor configuration
    			wsappsProcessor = new UpdateWSAppSProcessor();
    			wsappsProcessor.setISVPLogger(isvpLogger);
        		updateWSAppSProcessorConfig(wsappsProcessor);

        		if(isvpLogger.isInfoEnabled())
        			isvpLogger.info("Updating BTX and CMX files");
                //Updating CMX,BTX and wsdl's files
                wmHandler = new WSAppSMetaDataHandler();
                wmHandler.setISVPLogger(isvpLogger);
                updateWSAppSBTXAndCMXFiles(wmHandler);
                
                WSAppSWSDLManager wsdlManager = new WSAppSWSDLManager();
                wsdlManager.setISVPLogger(isvpLogger);
                wsdlManager.migrate();
                
               //Discard the collected rollback information
                wsappsProcessor.deleteRollbackNode();
        	}
        } 
		 catch (Exception e)
		 {
			 if(isvpLogger.isErrorEnabled())
        		 isvpLogger.error(e.getMessage(),e);
			 if(isvpLogger.isInfoEnabled())
	    			isvpLogger.info("Rolling back the content");
			 // Non-null handlers mark the steps that were started; their rollback failures are
			 // logged and not thrown, so the original exception is the one rethrown.
			 if(wsappsProcessor!=null)
			 {				
				if(!wsappsProcessor.rollback())
				{
					if(isvpLogger.isErrorEnabled())
						isvpLogger.error(wsappsProcessor.getErrorMessage());
				}
			 }
			 if(wmHandler!=null)
			 {
			    try
			    {
			    	wmHandler.rollback();
			    }
			    catch(Exception ex)
			    {
			    	if(isvpLogger.isErrorEnabled())
	        	 		isvpLogger.error(ex.getMessage(),ex);
			    }
			 }
			 reusableProperties.put("load_status", "Failed to upgrade wsappserver content :"+e.getMessage());
			throw e;
		}
        if(isvpLogger.isInfoEnabled())
        	isvpLogger.info("WS-AppSever isvp upgraded successfully.");
    }
   private void updateWSAppSBTXAndCMXFiles(WSAppSMetaDataHandler wmHandler) throws Exception
   {
	   try
	   {
		   wmHandler.migrate();
	   }
	   catch(Exception e)
	   {
		   throw e;
	   }
   }
   
    /**
     * Turns a false result into an exception carrying the processor's error message, so upgrade
     * takes its rollback path.
     */
    private void updateWSAppSProcessorConfig(UpdateWSAppSProcessor wsappsProcessor) throws Exception
    {
    	boolean isUpdated = true;
        try
        {
            isUpdated = wsappsProcessor.migrate(ISVContentManager.connector,document);
            if(!isUpdated)
            {
                throw new Exception(wsappsProcessor.getErrorMessage());
            }
        }
        catch(Exception e)
        {
        	throw e;
        }
    }
}
