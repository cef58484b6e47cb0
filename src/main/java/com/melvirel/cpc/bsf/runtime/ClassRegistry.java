package com.melvirel.cpc.bsf.runtime;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.cache.CachedReflection;
import com.melvirel.cpc.bsf.ccm.persistence.IReader;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.BSFAlertDefinitions;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.localization.message.MessageSet;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.File;
import java.io.FileFilter;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * This is a class registry to connect the scripting classes with their namespace/tag pairs.
 * 
 */
public class ClassRegistry
{

	static private MelvirelLogger Logger = 
            MelvirelLogger.getMelvirelLogger( ClassRegistry.class );

	// Mapping between <class namespace:tag name> to ClassInformation object.
	static private Hashtable NamespaceAndTagContentByOrganization = new Hashtable();
	// Mapping between <class name> to ClassInformation object.
	static private Hashtable ClassNameContentByOrganization = new Hashtable();
	// Mapping between <class namespace:name> to ClassInformation object.
	static private Hashtable NamespaceAndClassNameContentByOrganization = new Hashtable();

	static private String[] stOrganizations;

	/**
	 * A shared document used only to create the request parameter nodes, which are deleted right
	 * after they are added.
	 */
	static private Document DOCUMENT = new Document();

	final private static String ISV_SPACE_KEY = "ISV_SPACE";

	private static final String CLASS_REGISTRY_PATH = EIBProperties.getInstallDir() + File.separatorChar +
			"bsf" + File.separatorChar + "runtime" + File.separatorChar + "classmap";
	private static final String CLASS_REGISTRY_EXT = ".cmx";

	/**
	 * System user prefix.
	 */
	private static final String SYS_USER_PREFIX = "cn=SYSTEM,cn=organizational users,";

	/**
	 * The organization of the system user.
	 */
	private static final String ORG_SYSTEM = "o=system,"+ EIBProperties.getProperty( "ldap.root" );

	
	/**This constant represents the organization namespace used to identify organization specific classmap file*/
	private static final String VERSION_ORG = "organization";
	/**This constant represents the isv namespace used to identify isv specific classmap file**/
	private static final String VERSION_ISV = "isv";
	
	/**This is the ldap namespace**/
	private static final String LDAP_NAMESPACE = "http://schemas.melvirel.com/1.0/ldap";
	
	/**XPath expression used to simplify retrieving organizations in the corresponding method**/
	private static String tupleOldEntryExpression = null;
	

	/**
	 * This constant holds the ldap method name used to obtain the list of organizations.
	 */
	private final static String GETORG_METHOD_NAME = "GetOrganizations";


	/**
	 * This constant holds the dn value used to get the list of organizations.
	 */
	private final static String DN_VALUE_FOR_GETORG = EIBProperties.getProperty( "ldap.root" );

	/**
	 * Expression used to extract single entries from the latest GetOrganizations SOAP response.
	 */
	private final static String GETORG_RES_ENTRY_PATTERN =
	  "?<GetOrganizationsResponse><tuple><old><entry>";

	private final static String RECEIVER_PATTERN = "?<receiver><component>";

    private static MessageSet localMessageSet;

	/**
	 * ReadWriteLock for accessing the single object instance.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/** The read lock for the class registry. */
	private static ReentrantReadWriteLock.ReadLock readLock = lock.readLock();

	/** The write lock for the class registry. */
	private static ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

	/**
	 * Runs once when the class is first used. Any failure is only logged, so the class still loads
	 * and lookups see whatever was stored before the failure, possibly nothing.
	 */
	static
	{
		try
		{
			writeLock.lock();
			loadRegistry();
		}
		catch (Throwable t)
		{
			if (Logger.isEnabled(Severity.FATAL))
			{
				Logger.log(Severity.FATAL, "Error in loading class registry", t);
			}
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Reload the complete class registry.
	 */
	public static void reload()
	{
		Spy.send("XAS","Reloading the runtime class registry...");
		Hashtable oldNamespaceAndTag = null;
		Hashtable oldClassName = null;
		Hashtable oldNamespaceAndClassName = null;
		boolean loaded = false;
		try
		{
			writeLock.lock();
			oldNamespaceAndTag = NamespaceAndTagContentByOrganization;
			oldClassName = ClassNameContentByOrganization;
			oldNamespaceAndClassName = NamespaceAndClassNameContentByOrganization;
			init();
			loadRegistry();		
			loaded = true;
		}
		finally
		{
			// A failure in loadRegistry() leaves the three tables half-filled, so the tables
			// captured before init() are put back. Only getOrganizations() can throw out of
			// loadRegistry(), because ISV and per-organization load errors are caught and logged
			// there. stOrganizations is assigned only after getOrganizations() returns, so it also
			// keeps its previous list.
			if (!loaded && oldNamespaceAndTag != null)
			{
				// Keep the previously loaded registry when loading fails.
				NamespaceAndTagContentByOrganization = oldNamespaceAndTag;
				ClassNameContentByOrganization = oldClassName;
				NamespaceAndClassNameContentByOrganization = oldNamespaceAndClassName;
			}
			writeLock.unlock();
		}
	}

	/**
	 * Replaces all three tables with new ones. reload() keeps the old references first so they can
	 * be restored.
	 */
	private static void init()
	{
		NamespaceAndTagContentByOrganization = new Hashtable();
		ClassNameContentByOrganization = new Hashtable();
		NamespaceAndClassNameContentByOrganization = new Hashtable();
	}

	/**
	 * Looks up a key in the ISV space of the given top level table.
	 */
	private static ClassInformation getContentFromIsvSpace(
		Hashtable hTopLevelTable,
		String stKey)
	{
		Hashtable hIsvContent = (Hashtable) hTopLevelTable.get(ISV_SPACE_KEY);
		ClassInformation ciInformation = null;
		if (hIsvContent != null)
		{
			ciInformation = (ClassInformation) hIsvContent.get(stKey);
		}
		return ciInformation;
	}

	private static ClassInformation getContentByNamespaceAndTag(String stKey) throws BsfRuntimeException
	{
		String stOrganization = getCurrentOrganization();
		Hashtable contentByNamespaceAndTag = (Hashtable) NamespaceAndTagContentByOrganization.get(stOrganization);
		
		if (contentByNamespaceAndTag != null)
		{
			ClassInformation ciContent = ((ClassInformation) contentByNamespaceAndTag.get(stKey));
			if (ciContent == null)
			{
				// Lookup order is the caller's organization table first, then the shared ISV
				// space. An organization entry therefore hides an ISV entry with the same key.
				ciContent = getContentFromIsvSpace(
						NamespaceAndTagContentByOrganization,
					stKey);
			}
			
			return ciContent;
		}
		else
			return getContentFromIsvSpace(NamespaceAndTagContentByOrganization,stKey);
	}

	private static ClassInformation getContentByClassName(String stKey) throws BsfRuntimeException
	{

		String stOrganization =getCurrentOrganization();
		Hashtable contentByClassName = (Hashtable) ClassNameContentByOrganization.get(stOrganization);
		if (contentByClassName != null)
		{
			ClassInformation ciContent = ((ClassInformation) contentByClassName.get(stKey));
			if (ciContent == null)
			{
				ciContent =  getContentFromIsvSpace(
						ClassNameContentByOrganization,
					stKey);
			}
			return ciContent;
		}
		else
			return getContentFromIsvSpace(ClassNameContentByOrganization,stKey);
	}

	/**
	 * Returns the namespace for a given class name
	 * @param className
	 * @return	The namespace for the class.
	 * @throws BsfClassRegistryException
	 */
	public static String getNamespaceByClassName(String className) throws BsfClassRegistryException
	{
		// No read lock is taken here, unlike the other public lookups.
		String stOrganization = getCurrentOrganization();

		Hashtable contentByClassName = (Hashtable) ClassNameContentByOrganization.get(stOrganization);

		ClassInformation ci = null;

		if (contentByClassName != null)
		{
			ci = ((ClassInformation) contentByClassName.get(className));
			if (ci == null)
			{
				ci = getContentFromIsvSpace(
					ClassNameContentByOrganization,
					className);
			}
			if (ci == null)
			{
				BsfRuntimeException exception = new BsfRuntimeException("Class '" + className + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND_IN_CLASS_REGISTRY, className);
				throw exception;
			}
			else
			{
				String namespace = ci.getNamespace();
				if (namespace == null)
				{
					BsfClassRegistryException exception = new BsfClassRegistryException("No namespace defined for class '" + className + "' in ClassRegistry");
					exception.setLocalizableMessage(WsAppServerAlertMessages.NO_NAMESPACE_DEFINED_FOR_CLASS, className);
					throw exception;
				}

				return namespace;
			}
		}
		else
		{
			ci = getContentFromIsvSpace(ClassNameContentByOrganization, className);
		}
		if (ci == null)
		{
			BsfRuntimeException exception = new BsfRuntimeException("Class '" + className + "' not found in ClassRegistry");
			exception.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND_IN_CLASS_REGISTRY, className);
			throw exception;
		}
		else
		{
			String namespace = ci.getNamespace();
			if (namespace == null)
			{
				BsfClassRegistryException exception = new BsfClassRegistryException("No namespace defined for class '" + className + "' in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.NO_NAMESPACE_DEFINED_FOR_CLASS, className);
				throw exception;
			}

			return namespace;
		}
	}

	private static ClassInformation getContentByNamespaceAndClassName(String stKey)
		 throws  BsfRuntimeException
	{
		
		String stOrganization = getCurrentOrganization();

		Hashtable contentByNamespaceAndClassName = (Hashtable) NamespaceAndClassNameContentByOrganization.get(stOrganization);

		if (contentByNamespaceAndClassName != null)
		{
			ClassInformation ciContent = ((ClassInformation) contentByNamespaceAndClassName.get(stKey));
			if (ciContent == null)
			{
				ciContent = getContentFromIsvSpace(
						NamespaceAndClassNameContentByOrganization,
						stKey);
			}
			return ciContent;
		}
		else
			return getContentFromIsvSpace(NamespaceAndClassNameContentByOrganization,stKey);
	}

	private static void setContentByNamespaceAndTag(
		String stOrganization,
		String stKey,
		ClassInformation ciInformation)
	{
		Hashtable contentByNamespaceAndTag = (Hashtable) NamespaceAndTagContentByOrganization.get(stOrganization);
		if (contentByNamespaceAndTag == null)
		{
			contentByNamespaceAndTag = new Hashtable();
			NamespaceAndTagContentByOrganization.put(stOrganization, contentByNamespaceAndTag);
		}
		contentByNamespaceAndTag.put(stKey, ciInformation);
	}

	private static void setContentByClassName(
		String stOrganization,
		String stKey,
		ClassInformation ciInformation)
	{
		Hashtable contentByClassName = (Hashtable) ClassNameContentByOrganization.get(stOrganization);
		if (contentByClassName == null)
		{
			contentByClassName = new Hashtable();
			ClassNameContentByOrganization.put(stOrganization, contentByClassName);
		}
		contentByClassName.put(stKey, ciInformation);
	}

	private static void setContentByNamespaceAndClassName(
		String stOrganization,
		String stKey,
		ClassInformation ciInformation)
	{
		Hashtable contentByNamespaceAndClassName = (Hashtable) NamespaceAndClassNameContentByOrganization.get(stOrganization);
		if (contentByNamespaceAndClassName == null)
		{
			contentByNamespaceAndClassName = new Hashtable();
			NamespaceAndClassNameContentByOrganization.put(stOrganization, contentByNamespaceAndClassName);
		}
		contentByNamespaceAndClassName.put(stKey, ciInformation);
	}

	/**
	 * This method will load the list of organizations below the LDAP root,
	 * sorted in ascending order.
	 * 
	 * @return List of organizations.
	 */
	private static String[] getOrganizations()
	{
		SOAPRequestObject reqObject = new SOAPRequestObject(
		      "http://schemas.melvirel.com/1.0/ldap", GETORG_METHOD_NAME, null, null);
		int iDn = DOCUMENT.createTextElement("dn", DN_VALUE_FOR_GETORG);
		int iSort = DOCUMENT.createTextElement("sort", "ascending");
		reqObject.addParameterAsXml(iDn);
		reqObject.addParameterAsXml(iSort);
		Node.delete(iDn);
		Node.delete(iSort);

		// The request runs as the system user so that it does not depend on the caller's
		// credentials.
		reqObject.setUser(SYS_USER_PREFIX + ORG_SYSTEM);
		int response = reqObject.execute();

		// The expression is built once, from the prefix bound to the ldap namespace, and reused
		// for every later GetOrganizations response.
		if(tupleOldEntryExpression == null)
		{
			createUtilExpression();
		}

		// The dn attributes are copied into strings before the response document is deleted below.
		int [] iEntries = XPathUtil.match(response, tupleOldEntryExpression);
		String[] stEntries = new String[iEntries.length];
		for (int i = 0; i < iEntries.length; i++)
		{
			stEntries[i] = Node.getAttribute(iEntries[i],"dn");
		}
		//Clean up the SOAP response that we obtained
		Node.delete(Node.getRoot(response));

		return stEntries;
	}

	/**
	 * For a given tag and namespace, returns class after checking in the class registry.
	 * @param tag
	 * @param namespace
	 * @return	Class for the given tag and namespace.
	 * @throws	BsfClassRegistryException
	 */
	public static Class getClassForTagAndNamespace(String tag, String namespace)
	    throws BsfClassRegistryException
	{
		String uri = makeKey(namespace, tag);
		try
		{
			readLock.lock();
			ClassInformation classInformationObj = getContentByNamespaceAndTag(uri);

			if (classInformationObj == null)
			{
				// The alert is raised only when the alert definition exists, and it is raised
				// before the exception is thrown.
				if (BSFAlertDefinitions.MELVIREL_ORC_1001 != null)
				BSFAlertDefinitions.MELVIREL_ORC_1001.issueAlert(null, new
				                                                 String[] { tag + " " + namespace });
				
				BsfClassRegistryException exception = new BsfClassRegistryException("URI '" + uri + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.URI_NOT_FOUND, uri);
				throw exception;
			}
			else
			{
				String className = classInformationObj.getClassName();
				if (className == null)
				{
					if (BSFAlertDefinitions.MELVIREL_ORC_1001 != null)
					BSFAlertDefinitions.MELVIREL_ORC_1001.issueAlert(null, new
				        String[] { tag + " " + namespace });
					
					BsfClassRegistryException exception = new BsfClassRegistryException("No class name defined for URI '" + uri + " '");
					exception.setLocalizableMessage(WsAppServerAlertMessages.NO_CLASS_NAME_DEFINED_FOR_URI, uri);
					throw exception;
				}
				// The alert definition is set on the shared CachedReflection instance before the
				// class is resolved through it.
				CachedReflection cachedReflection = CachedReflection.getInstance();
				cachedReflection.setAlertDefinition(BSFAlertDefinitions.MELVIREL_ORC_2003);
				return cachedReflection.getClassObject(className).getKlas();
			}
		} catch (BsfClassRegistryException bcre)
		{
			throw bcre;
		} catch (Throwable t)
		{
			// Any other failure, including the organization lookup, is wrapped with only its
			// toString() text.
			throw new BsfClassRegistryException(t.toString());
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * For a given tag and namespace, returns package namespace after checking in the
	 * class registry.
	 * @param tag
	 * @param namespace
	 * @return	String representing the package namespace.
	 * @throws BsfClassRegistryException
	 */
	public static String getPackageNamespaceForTagAndNamespace(String tag, String namespace)
	    throws BsfClassRegistryException
	{
		String uri = makeKey(namespace, tag);
		try
		{
			readLock.lock();
			ClassInformation classInformationObj = getContentByNamespaceAndTag(uri);
			if (classInformationObj == null)
			{
				if (BSFAlertDefinitions.MELVIREL_ORC_1001 != null)
				BSFAlertDefinitions.MELVIREL_ORC_1001.issueAlert(null, new
				                                                 String[] { tag + " " + namespace });
				
				BsfClassRegistryException exception = new BsfClassRegistryException("URI '" + uri + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.URI_NOT_FOUND, uri);
				throw exception;
			}
			else
			{
				return classInformationObj.getPackageNamespace();
			}
		} catch (BsfClassRegistryException bcre)
		{
			throw bcre;
		} catch (Throwable t)
		{
			throw new BsfClassRegistryException(t.toString());
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * For a given class name, returns the template id used in .ws file after checking
	 * in the class registry.
	 * @param className
	 * @return	ID used in the .ws file.
	 * @throws BsfClassRegistryException
	 */
	public static String getTemplateIdForClassName(String className)
	    throws BsfClassRegistryException
	{
		try
		{
			readLock.lock();
			ClassInformation classInformationObj = getContentByClassName(className);
			if (classInformationObj == null)
			{
				BsfClassRegistryException exception = new BsfClassRegistryException("Class '" + className + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND_IN_CLASS_REGISTRY, className);
				throw exception;
			}
			else
			{
				return classInformationObj.getTemplateId();
			}
		} catch (BsfClassRegistryException bcre)
		{
			throw bcre;
		} catch (Throwable t)
		{
			throw new BsfClassRegistryException(t.toString());
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * For a given class name, returns the tag defined for the class.
	 * @param className
	 * @return	Tag defined for the class.
	 * @throws BsfClassRegistryException
	 */
	public static String getTagForClassName(String className) throws BsfClassRegistryException
	{
		try
		{
			readLock.lock();
			ClassInformation classInformationObj = getContentByClassName(className);
			if (classInformationObj == null)
			{
				BsfClassRegistryException exception = new BsfClassRegistryException("Class '" + className + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND_IN_CLASS_REGISTRY, className);
				throw exception;
			}
			else
			{
				String tag = classInformationObj.getTagName();
				if (tag == null)
				{
					BsfClassRegistryException exception = new BsfClassRegistryException("No tag defined for class '" + className + "' in ClassRegistry");
					exception.setLocalizableMessage(WsAppServerAlertMessages.NO_TAG_DEFINED_FOR_CLASS, className);
					throw exception;
				}
				return tag;
			}
		} catch (BsfClassRegistryException bcre)
		{
			throw bcre;
		} catch (Throwable t)
		{
			throw new BsfClassRegistryException(t.toString());
		}
		finally
		{
			readLock.unlock();
		}
	}

	/**
	 * Gets additional properties specified for a class in the class registry.
	 * @param className
	 * @param key
	 * @return	Value of the property
	 * @throws BsfClassRegistryException
	 */
	public static String getPropertyOfClass(String className, String key)
	    throws BsfClassRegistryException
	{
		// Unlike the sibling getters, there is no Throwable handler here, so errors other than the
		// ones thrown below reach the caller unwrapped.
		try
		{
			readLock.lock();
			ClassInformation classInformationObj = getContentByClassName(className);
			if (classInformationObj == null)
			{
				BsfClassRegistryException exception = new BsfClassRegistryException("Class '" + className + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND_IN_CLASS_REGISTRY, className);
				throw exception;
			}
			else
			{
				return classInformationObj.getProperty(key);
			}
		}
		finally
		{
			readLock.unlock();
		}
	}

	private static final String CCF = "ccf";

	private static final String MAP = "ccfmap";


	/**Get the ccf property from the class registry
	 * @param className
	 * @return	Value
	 * @throws BsfClassRegistryException
	 */
	public static String getCCFClassName(String className)
	    throws BsfClassRegistryException
	{
		return getPropertyOfClass(className, CCF);
	}

	/**Gets the map name from the class registry
	 * @param className
	 * @return	Value
	 * @throws BsfClassRegistryException
	 */
	public static String getMapName(String className)
	    throws BsfClassRegistryException
	{
		return getPropertyOfClass(className, MAP);
	}

	/**This method gets the organization from dn.
	 * 
	 * @param stDN
	 * @return	The organization part of the dn.
	 */
	private static String getOrgFromDN(String stDN)
	{
		// Returns everything after the first ",o". For example, "cn=u1,cn=organizational
		// users,o=org1,cn=x" gives "o=org1,cn=x". When ",o" is absent, indexOf gives -1, so the
		// whole string is returned.
		return stDN.substring( stDN.indexOf(",o")+1, stDN.length());
	}

	/**
	 * This method validates the current organization against the list of organizations.
	 * 
	 * @param stOrganization
	 * @return <code>true</code> if organization found else <code>false</code>.
	 */
	private static boolean isOrganizationValid(String stOrganization)
	{
		// Returns false until the organization list has been loaded, and compares DNs by exact
		// string match.
		if(stOrganizations != null)
		{
			for(int i=0; i < stOrganizations.length; i++)
			{
				if(stOrganizations[i].equals(stOrganization))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static String getCurrentOrganization() throws BsfRuntimeException
	{
		try
		{
			// A missing SOAP transaction, credentials or user shows up as a NullPointerException,
			// which sends the lookup to BSF.getOrganization(). Only that fallback value is checked
			// against stOrganizations. The value taken from the transaction is used as is.
			return getOrgFromDN(SOAPTransaction.getCurrentSOAPTransaction().getUserCredentials()
                    .getOrganizationalUser());
		}
		catch(NullPointerException npException)
		{
			String stOrganization = BSF.getOrganization();
			if(stOrganization == null){
				BsfRuntimeException exception = new BsfRuntimeException("Failed to load the cmx for current organization");
				exception.setLocalizableMessage(WsAppServerAlertMessages.FAILED_TO_LOAD_CMX);
				throw exception;
			}
			if(isOrganizationValid(stOrganization))
				return stOrganization;
			else{
				BsfRuntimeException exception = new BsfRuntimeException("Invalid organizational context");
				exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_ORGANIZATIONAL_CONTEXT);
				throw exception;
			}
		}
	}

	private static void loadRegistry()
	{

		try
		{
			// ISV class maps are read with the system user of the system organization. They are
			// stored under ISV_SPACE_KEY in the same top-level tables as the organizations, so
			// every organization can fall back to them.
			String stOrganization = ORG_SYSTEM;
			IReader isvReader = PersistenceManager.getReader(SYS_USER_PREFIX + stOrganization);

			int isvRegistryNodes[] =
				isvReader.getClassRegistryNodes(VERSION_ISV);

			for (int j = 0; j < isvRegistryNodes.length; j++)
			{
				// The root is taken before loadPackage() and deleted after it, which frees the
				// whole response document. loadPackage() keeps only strings, and
				// setAdditionalInfo() copies the text of the info children, so nothing stored
				// refers to the deleted nodes.
				int respEnvNode = Node.getRoot(isvRegistryNodes[j]);
				loadPackage(isvRegistryNodes[j] , ISV_SPACE_KEY);
				Node.delete(respEnvNode);
			}

		}
		catch (Throwable t)
		{
			if (Logger.isEnabled(Severity.ERROR))
			{
				Logger.log(Severity.ERROR, "Error in loading class registry for organization : " + ORG_SYSTEM, t);
			}
		}
		
		// Not wrapped in a try, so a failed GetOrganizations request ends the load. reload() then
		// restores the previous tables.
		stOrganizations = getOrganizations();
		
		for (int i = 0; i < stOrganizations.length; i++)
		{
			// Each organization is loaded on its own, so one failing organization is logged and
			// the rest still load.
			try
			{
				IReader orgReader = PersistenceManager.getReader(SYS_USER_PREFIX + stOrganizations[i]);

				int orgRegistryNodes[] =
					orgReader.getClassRegistryNodes(VERSION_ORG);

				for (int j = 0; j < orgRegistryNodes.length; j++)
				{
					int respEnvNode = Node.getRoot(orgRegistryNodes[j]);
					loadPackage(orgRegistryNodes[j] , stOrganizations[i]);
					Node.delete(respEnvNode);
				}
			}
			catch (Throwable t)
			{
				if (Logger.isEnabled(Severity.ERROR))
				{
					Logger.log(Severity.ERROR, "Error in loading class registry for organization : " + stOrganizations[i], t);
				}
			}
		}
	}

	private static File[] getClassRegistryFiles()
	{
		File classRegistryDir = new File(CLASS_REGISTRY_PATH);
		if (classRegistryDir != null && classRegistryDir.isDirectory())
		{
			FileFilter fileFilter = new FileFilter()
			{
				public boolean accept(File file)
				{
					if (!file.isDirectory() && file.getPath().endsWith(CLASS_REGISTRY_EXT))
					{
						return true;
					}
					return false;
				}
			};
			return classRegistryDir.listFiles(fileFilter);
		}
		// An empty array, not null, when the classmap directory does not exist.
		return new File[0];
	}

	private static void loadPackage(int fileNode, String stOrganization)
	{
		int namespaceNode = Find.firstMatch(fileNode, "<classregistry><namespace>");
		String namespace = Node.getData(namespaceNode);
		int[] classNodes = Find.match(fileNode, "<classregistry><class>");

		for (int c = 0; c < classNodes.length; c++)
		{
			String tag = Node.getDataWithDefault(Find.firstMatch(classNodes[c], "<class><tag>"), null);
			// An absent innerclass element defaults to "false". Inner classes are still registered
			// by class name and by namespace:className, but never by namespace:tag.
			boolean isInner = new Boolean(Node.getDataWithDefault(Find.firstMatch(classNodes[c], "<class><innerclass>"), "false")).booleanValue();
			String className = Node.getData(Find.firstMatch(classNodes[c], "<class><classname>"));
			String templateID = Node.getData(Find.firstMatch(classNodes[c], "<class><templateid>"));
			int infoNode = Find.firstMatch(classNodes[c], "<class><info>");
			String namespaceForClass = Node.getData(Find.firstMatch(classNodes[c], "<class><namespace>"));

			// A class without its own namespace element takes the namespace of the enclosing
			// classregistry file.
			if (namespaceForClass == null)
			{
				namespaceForClass = namespace;
			}

			// Creating class information object.
			ClassInformation classInformation = new ClassInformation();

			// Setting different elements into class information object.
			if (namespace != null)
			{
				classInformation.setPackageNamespace(namespace);
			}

			if (tag != null)
			{
				classInformation.setTagName(tag);
			}

			if (namespaceForClass != null)
			{
				classInformation.setNamespace(namespaceForClass);
			}

			if (className != null)
			{
				classInformation.setClassName(className);
			}

			if (templateID != null)
			{
				classInformation.setTemplateId(templateID);
			}

			if (infoNode != 0)
			{
				classInformation.setAdditionalInfo(infoNode);
			}

			// Setting class information against namespace:tag
			if (tag != null && namespaceForClass != null && !isInner)
			{
				setContentByNamespaceAndTag(
					stOrganization,
					makeKey(namespaceForClass, tag),
					classInformation);
			}

			// Setting class information against className.
			if (className != null)
			{
				setContentByClassName(stOrganization, className, classInformation);
			}

			// Setting class information against namespace:className.
			if (className != null && namespaceForClass != null)
			{
				setContentByNamespaceAndClassName(
					stOrganization,
					makeKey(namespaceForClass, className),
					classInformation);
			}
		}
		// This logs the whole file node, so it has to run before the caller deletes the document.
		if (Logger.isEnabled(Severity.INFO))
		{
			Logger.log(Severity.INFO, "ClassRegistry, Loaded class registry : " + Node.writeToString(fileNode, true));
		}
	}

	private static String makeKey(String namespace, String tag)
	{
		return namespace + ":" + tag;
	}

	/**
	 * For a given class name and namespace, returns the tag name after checking in the
	 * class registry.
	 * @param className
	 * @param namespace
	 * @return	Tag name defined for the class.
	 * @throws BsfClassRegistryException
	 */
	public static String getTagnameForClassAndNamespace(String className, String namespace)
	    throws BsfClassRegistryException
	{
		String uri = makeKey(namespace, className);
		try
		{
			readLock.lock();
			ClassInformation classInformationObj = getContentByNamespaceAndClassName(uri);
			if (classInformationObj == null)
			{
				if (BSFAlertDefinitions.MELVIREL_ORC_1001 != null)
				BSFAlertDefinitions.MELVIREL_ORC_1001.issueAlert(null, new String[] { uri });

				BsfClassRegistryException exception = new BsfClassRegistryException("URI '" + uri + "' not found in ClassRegistry");
				exception.setLocalizableMessage(WsAppServerAlertMessages.URI_NOT_FOUND, uri);
				throw exception;
			}
			else
			{
				String tagName = classInformationObj.getTagName();
				if (tagName == null)
				{
					if (BSFAlertDefinitions.MELVIREL_ORC_1001 != null)
					BSFAlertDefinitions.MELVIREL_ORC_1001.issueAlert(null, new String[] { uri });

					BsfClassRegistryException exception = new BsfClassRegistryException("No tag name defined for URI '" + uri + " '");
					exception.setLocalizableMessage(WsAppServerAlertMessages.NO_TAG_NAME_DEFINED_FOR_URI, uri);
					throw exception;
				}
				return tagName;
			}
		} catch (BsfClassRegistryException bcre)
		{
			throw bcre;
		} catch (Throwable t)
		{
			if (BSFAlertDefinitions.MELVIREL_ORC_1001 != null)
			BSFAlertDefinitions.MELVIREL_ORC_1001.issueAlert(null, new String[] { uri });
			throw new BsfClassRegistryException(t.toString());
		}
		finally
		{
			readLock.unlock();
		}
	}

	private static class ClassInformation
	{
		/**
		 * Tag name of the class.
		 */
		private String tagName;
		/**
		 * Name of the class.
		 */
		private String className;
		/**
		 * Id used in ws.
		 */
		private String templateId;
		/**
		 * Namespace to which this class belongs.
		 */
		private String namespace;
		/**
		 * Constructor
		 */
		public ClassInformation()
		{
		}

		private String packageNamespace;

		/**
		 * Constructor
		 * @param tagName
		 * @param className
		 * @param templateId
		 */
		public ClassInformation(String tagName, String className, String templateId)
		{
			this.tagName = tagName;
			this.className = className;
			this.templateId = templateId;
		}

		/**
		 * Additional properties if any.
		 */
		private Hashtable info = new Hashtable();

		public String getTagName()
		{
			return tagName;
		}

		public String getClassName()
		{
			return className;
		}

		public String getTemplateId()
		{
			return templateId;
		}

		/**
		 * @param tagName
		 */
		public void setTagName(String tagName)
		{
			this.tagName = tagName;
		}

		public String getNamespace()
		{
			return namespace;
		}

		public void setNamespace(String namespace)
		{
			this.namespace = namespace;
		}

		public String getPackageNamespace()
		{
			return packageNamespace;
		}

		public void setPackageNamespace(String packageNamespace)
		{
			this.packageNamespace = packageNamespace;
		}

		/**
		 * @param className
		 */
		public void setClassName(String className)
		{
			this.className = className;
		}

		/**
		 * @param templateId
		 */
		public void setTemplateId(String templateId)
		{
			this.templateId = templateId;
		}

		/**
		 * Set additional properties if available for ClassInformation object.
		 * @param infoXML	Node representing additional properties.
		 */
		public void setAdditionalInfo(int infoXML)
		{
			// Only direct child elements are read, each stored as element name to text. An empty
			// element gives "", and a repeated name keeps the last value.
			int childElement = Node.getFirstElement(infoXML);

			if (childElement == 0)
			{
				return;
			}

			String key = Node.getName(childElement);

			info.put(key, Node.getDataWithDefault(childElement, ""));

			while ((childElement = Node.getNextElement(childElement)) != 0)
			{
				info.put(Node.getName(childElement), Node.getDataWithDefault(childElement, ""));
			}
		}

		/**
		 * Gets the value of a property if exists.
		 * @param key
		 * @return	Value of the key if exists else null.
		 */
		public String getProperty(String key)
		{
			// Returns null for a null key or an unknown property.
			if (info != null && key != null)
			{
				return (String) info.get(key);
			}
			return null;
		}

		/**
		 * Method that formats this object in different ways. It is mainly used for the alerts
		 */
		public String formatString(boolean byClass)
		{
			String uri =
				"URI" + ":" + (namespace != null ? namespace : "-- no namespace --") + ":" + (tagName != null ? tagName : "-- no tag --") + " ";
			String clazz = "class" + ":" + (className == null ? "-- no class --" + " " : className + " ");
			String template = "template" + ":" + templateId;

			// The byClass flag decides whether the class part or the URI part comes first. The
			// template part is always last.
			if (byClass)
			{
				return clazz + uri + template;
			}
			else
			{
				return uri + clazz + template;
			}
		}

	}

	/**This methods gets the namespace that is associated with the actual
	 * implementation being used to process soap messages and creates an
	 * expression that can be reused for all the organization specific
	 * implementation of GetOrganizations ldap method
	 * */
	private synchronized static void createUtilExpression()
	{
		String prefix = XPathUtil.getAssociatedBinding(LDAP_NAMESPACE);

		// For example, with prefix "p" this gives
		// "//p:GetOrganizationsResponse/p:tuple/p:old/p:entry".
		tupleOldEntryExpression =
			"//"+prefix +":GetOrganizationsResponse/"+
			prefix+":tuple/"+prefix+":old/"+
			prefix+":entry";
	}

}
