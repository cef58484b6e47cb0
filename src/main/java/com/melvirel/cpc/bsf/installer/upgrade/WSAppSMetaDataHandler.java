/*
 * Adds a generated template id to class contents (BTX) and class registry entries (CMX) in the XML
 * store of every organization and then of the ISV space, and can reverse that. In each store,
 * classes with no templateid or the old default one get a new GUID; the registry pass reuses the
 * GUID recorded for the same organization, package and class so both places agree. Both passes
 * record changed keys in static tables, and rollback touches only those keys, so it only reverts
 * what a migrate in the same JVM recorded. BTX must run before CMX in each store because the
 * registry pass reads the BTX table.
 */
package com.melvirel.cpc.bsf.installer.upgrade;

import com.melvirel.cpc.bsf.ccm.persistence.xmlstore.XMLStoreReader;
import com.melvirel.cpc.bsf.ccm.persistence.xmlstore.XMLStoreWriter;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.util.guid.Guid;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

import java.util.Hashtable;

public class WSAppSMetaDataHandler 
{
	/**
	 * Id treated as unset: classes holding it get a fresh id, and registry rollback writes it
	 * back.
	 */
	private static final String DEFAULT_OLD_TEMPLATE_ID = "1020";
	/**
	 * Joined with an organization DN to name the user that opens that organization's store.
	 */
	private static final String SYSTEM_USER = "cn=SYSTEM,cn=organizational users,";
	private static final String ORG_VERSION = "organization";
    private static final String ISV_VERSION = "isv";
    /**
     * Created on the first organization lookup and shared by all instances.
     */
    private static LDAPDirectory directory = null;
    private static final String ldapRoot = EIBProperties.getProperty("ldap.root");   
    MelvirelLogger isvpLogger;
    private static final String SYSTEM_ORG = "o=system,"+ldapRoot;
    /**
     * Cached so migrate and a later rollback on the same instance walk the same organization list.
     */
    private String[] orgs = null;
    /**
     * Key is organization + package + class, value the GUID written into class content; filled by
     * migrate and checked by rollback.
     */
    private static Hashtable<String,String> BTX_TemplateID = new Hashtable<String,String>();
    /**
     * Same key as the BTX table, holding the id written into the registry entry.
     */
    private static Hashtable<String,String> CMX_TemplateID = new Hashtable<String,String>();
    
    /**
     * Searches the whole subtree under the LDAP root for organization entries and returns their
     * DNs, an empty array when none exist.
     */
    private String[] getAllOrganzations() throws DirectoryException
    {
      if(directory==null)
          directory = new LDAPDirectory();
      
      String[] organizations = null;
      LDAPEntry[] orgEntries = directory.search(ldapRoot, 2, "(objectClass=organization)",null,false);
      organizations = new String[orgEntries.length];
      for(int i=0;i<orgEntries.length;i++)
    	  organizations[i] = orgEntries[i].getDN();
      
      return organizations;
    }
    
    public void setISVPLogger(MelvirelLogger isvpLogger)
    {
    	this.isvpLogger = isvpLogger;
    }
	
    /**
     * Class references without a ref attribute are skipped. On migrate a class is written only if
     * setTemplateID accepted the new GUID; on rollback only recorded classes are written, and
     * their templateid element is removed rather than reset to the old default.
     */
    private void updatePackageWithTemplateId(XMLStoreReader reader,XMLStoreWriter writer,String stPackageName,String organization,String version,boolean isrollback) throws Exception
    {
    	int iPackageContent = reader.getPackageContent(stPackageName, version);
        if(isvpLogger.isInfoEnabled())
        	isvpLogger.info("updating the BTX in package :"+stPackageName);
        
        int[] classes = Find.match(iPackageContent, "?<class>");
        for (int k=0;k<classes.length;k++)
        {                            
            String stClassName = Node.getAttribute(classes[k], "ref");
            if (stClassName==null)
              continue;
            
            int classContent = reader.getClassContent(stPackageName, stClassName, version);
            // Plain concatenation, for example organization "o=a", package "P" and class "C" give
            // "o=aPC"; in the ISV space the null organization becomes the text "null".
            String key = organization+stPackageName+stClassName;
           
            if(!isrollback)
            {
            	String templateId = Guid.createGuid().toString();
            	if(setTemplateID(classContent, templateId))
            	{
            		BTX_TemplateID.put(key, templateId);
                    writer.writeClass(stPackageName, stClassName, classContent, version); 
            	}
            }
            else
            {
            	if(BTX_TemplateID.containsKey(key))
            	{
            		removeTemplateID(classContent);
            		writer.writeClass(stPackageName, stClassName, classContent, version);
            	}            	
            }
        }
    }
    
    /**
     * The class name comes from each entry's tag element, and the registry is written once after
     * the loop even if no entry changed.
     */
    private void updateClassRegistry(XMLStoreReader reader,XMLStoreWriter writer,String stPackageName,String organization,String version,boolean isrollback) throws Exception
    {
        if(isvpLogger.isInfoEnabled())
        	isvpLogger.info("Updating the CMX of package :"+stPackageName);
    	
    	int classRegistryNode = reader.getClassRegistry(stPackageName, version);
        int[] classNodes = Find.match(classRegistryNode, "?<class>");
    	for(int j=0;j<classNodes.length;j++)
        {
            String stClassName = Node.getDataElement(classNodes[j], "tag", null);
            if (stClassName==null)
                continue;
            
            String key = organization+stPackageName+stClassName;
            if(!isrollback)
            {
            	// Reusing the BTX GUID keeps class and registry ids equal; a class whose content
            	// already had its own id was not recorded, so its registry entry gets a fresh
            	// GUID.
            	String templateId = BTX_TemplateID.get(key);
            	if(templateId==null)
            		templateId = Guid.createGuid().toString();
            	
            	if(setTemplateID(classNodes[j],templateId))
            	{
            		CMX_TemplateID.put(key, templateId);
            	}   
            }
            else 
            {
            	if(CMX_TemplateID.containsKey(key))
            	{
            		setDefaultTemplateID(classNodes[j]);
            	}
            }
        }
    	writer.writeClassRegistry(stPackageName, classRegistryNode, version);		
    }
    
    /**
     * Returns false and leaves the node unchanged when an existing templateid differs from the
     * default, compared ignoring case; otherwise sets the new id, creating the element when
     * absent. For example "1020" is replaced while "abc" is kept.
     */
    private boolean setTemplateID(int classContent,String templateId)
    {
    	int oldTemplateIdNode = Find.firstMatch( classContent, "<class><templateid>" );
        if( oldTemplateIdNode != 0 )
        {
            String oldTemplateId = Node.getData(oldTemplateIdNode);
            if(!DEFAULT_OLD_TEMPLATE_ID.equalsIgnoreCase(oldTemplateId))
            {            	
            	return false;
            }            
            Node.setDataElement( classContent, "templateid", templateId );
        }
        else
        {
            Node.setDataElement( classContent, "templateid", templateId );
        }
    	return true;
    }
    
    private void removeTemplateID(int classContent)
    {
    	int templateIdNode = Find.firstMatch(classContent,"<class><templateid>" );
        if(templateIdNode > 0)
        {
        	Node.delete(templateIdNode);
        }
    }
    
    /**
     * Rewrites only an existing templateid element; entries without one are left as they are.
     */
    private void setDefaultTemplateID(int classContent)
    {
    	int templateIdNode = Find.firstMatch(classContent,"<class><templateid>" );
        if(templateIdNode > 0)
        {
        	Node.setDataElement(classContent, "templateid", DEFAULT_OLD_TEMPLATE_ID);
        }
    }
    
    /**
     * Organization spaces are processed first, then the ISV space under the "isv" version. Any
     * exception is logged and rethrown, leaving stores already written in their changed state.
     */
    private void migrateWSAppSContent(boolean isrollback) throws Exception
    {
    	if(isrollback)
    	{
    		if(isvpLogger.isInfoEnabled())
    			isvpLogger.info("Rolling back the BTX and CMX files ");
    	}
      else if(isvpLogger.isInfoEnabled())
    	isvpLogger.info("Updating the BTX and CMX files ");
      
      if(orgs==null)
    	  orgs = getAllOrganzations();
      try
      {
    	  for(int i=0;i<orgs.length;i++)
          {
          	String orgUser = SYSTEM_USER + orgs[i];
          	if(isvpLogger.isInfoEnabled())
              	isvpLogger.info("Updating the BTX and CMX files in organization :"+orgs[i]);
          	
          	XMLStoreReader reader = new XMLStoreReader(orgUser);
          	XMLStoreWriter writer = new XMLStoreWriter(orgUser);
              
              //Getting all Repository Packages in Organization space
              updateWSAppSBTX(reader, writer, orgs[i], ORG_VERSION,isrollback);
              
              //update class Registry file of each Package in the Organization
              updateWSAppSCMX(reader, writer, orgs[i],ORG_VERSION,isrollback);
          }
    	  
    	  if(isvpLogger.isInfoEnabled())
      	  	isvpLogger.info("Updating the BTX and CMX in ISV space");
    	  String orgUser = SYSTEM_USER+SYSTEM_ORG;
    	  XMLStoreReader reader = new XMLStoreReader(orgUser);
      	  XMLStoreWriter writer = new XMLStoreWriter(orgUser);
    	  
    	  updateWSAppSBTX(reader, writer, null, ISV_VERSION,isrollback);
    	  updateWSAppSCMX(reader, writer, null, ISV_VERSION,isrollback);
    	  if(isrollback)
      	  {
      		if(isvpLogger.isInfoEnabled())
      			isvpLogger.info("Rollbacking the BTX and CMX files is done.");
      	  }
          else if(isvpLogger.isInfoEnabled())
      	  	isvpLogger.info("Updating the BTX and CMX files is done.");
      }
      catch(Exception e)
      {
    	  if(isvpLogger.isErrorEnabled())
    	  	isvpLogger.error(e.getMessage());
    	  throw e;
      }      
    }    
    
    private void updateWSAppSBTX(XMLStoreReader reader,XMLStoreWriter writer,String organization,String version,boolean isrollback) throws Exception
    {
    	if(isvpLogger.isInfoEnabled())
          isvpLogger.info("Getting all repository packages from org :"+organization);
            
        String[] packages = reader.getRepositoryPackages(version);
      	for(int j=0;j<packages.length;j++)
      	{
      		String stPackageName = packages[j];
      		if(isvpLogger.isInfoEnabled())
              	isvpLogger.info("Going to update BTX in package :"+stPackageName);
      		updatePackageWithTemplateId(reader, writer, stPackageName, organization,version,isrollback);      		
      	}
    }
    private void updateWSAppSCMX(XMLStoreReader reader,XMLStoreWriter writer,String organization,String version,boolean isrollback) throws Exception
    {
    	String[] classRegistries = reader.getClassRegistries(version);
    	for(int i=0;i<classRegistries.length;i++)
    	{
    		// Takes the text before the first dot, so "Pkg.cmx" gives "Pkg"; a name with no dot
    		// makes indexOf return -1 and substring throw.
    		String packageName = classRegistries[i].substring(0,classRegistries[i].indexOf("."));
    		updateClassRegistry(reader, writer, packageName, organization,version,isrollback);
    	}
    }
    
    /**
     * Falls back to a class logger when none was set; rollback has no such fallback and relies on
     * the logger set here or through setISVPLogger.
     */
    public void migrate() throws Exception
    {
    	if(isvpLogger==null)
    		isvpLogger = MelvirelLogger.getMelvirelLogger(WSAppSMetaDataHandler.class);
        migrateWSAppSContent(false);
    }
    
    public void rollback() throws Exception
    {
    	migrateWSAppSContent(true);
    }
    
    /**
     * Runs the migration on its own and calls rollback after a failure; the process exits with
     * status 0 in both cases.
     */
    public static void main(String[] args) throws Exception
    {
    	WSAppSMetaDataHandler wm = null;
    	try
    	{
    		wm = new WSAppSMetaDataHandler();
            wm.migrate();
            System.out.println("BTX and CMX files migrated successfully.");
    	}
    	catch(Exception e)
    	{
    		System.out.println("BTX and CMX files migratation failed.");
    		System.out.println(e.getMessage());
    		e.printStackTrace();
    		wm.rollback();
    	}
    	System.exit(0);
    }
}
