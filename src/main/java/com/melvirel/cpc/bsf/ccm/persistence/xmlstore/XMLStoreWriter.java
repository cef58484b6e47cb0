package com.melvirel.cpc.bsf.ccm.persistence.xmlstore;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.ccm.RepositoryException;
import com.melvirel.cpc.bsf.ccm.persistence.IReader;
import com.melvirel.cpc.bsf.ccm.persistence.IWriter;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.util.guid.Guid;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.File;

/**
 * The writer class to write components into xmlstore.
 */
public class XMLStoreWriter extends XMLStoreClient implements IWriter
{
	/**
	 * The result tag name.
	 */
	private static final String stResultElement = "result";

	/**
	 * File tag.
	 */
	private static final String stFileElement = "file";

	/**
	 * The root path of all packages.
	 */
	private static final String PACKAGES_PATH = EIBProperties.getInstallDir()
			+ File.separatorChar + "bsf"
			+ File.separatorChar + "repository"
			+ File.separatorChar + "packages";

	/**
	 * The path for the ClassRegistry files.
	 */
	private static final String CLASS_REGISTRY_PATH = EIBProperties
			.getInstallDir()
			+ File.separatorChar
			+ "bsf"
			+ File.separatorChar
			+ "runtime" + File.separatorChar + "classmap";

	/**
	 * A xpath pattern , used to locate the <templateid> elements.
	 */
	private static final String stClassTemplateIdPattern = "?<class><templateid>";

	/**
	 * Name of the copy methods.
	 */
	private static final String stCopyMethodName = "CopyRules";

	/**
	 * Namespace of the copy methods.
	 */
	private static final String stCopyMethodNamespace = "http://schemas.melvirel.com/ruleengine/4.2";

	/**
	 * The default template id of the classes in a class registry.
	 */
	private static final String stDefaultTemplateId = "1020";

	/**
	 * The sourceuribinding tag.
	 */
	private static final String stSourceUriBindingTag = "sourceuribinding";

	/**
	 * The target uri binding tag.
	 */
	private static final String stTargetUriBindingTag = "targeturibinding";

	/**
	 * A xpath pattern , used to locate the <classes><class> elements.
	 */
	private static final String stClassesClassPattern = "?<classes><class>";

	/**
	 * The ref attribute name.
	 */
	private static final String stRefAttribute = "ref";

	/**
	 * The namespace of the repository request objects.
	 */
	private static final String XML_STORE_REQUEST_NAMESPACE = "http://schemas.melvirel.com/1.0/xmlstore";

	/**
	 * The XPATH expression which will match the tuples of a collection.
	 * <b>//&lt;prefix&gt;:GetCollectionResponse/&lt;prefix&gt;:tuple</b>
	 * 
	 */
	private static String tupleExpression = null;

	/**
	 * The XPATH expression which will match tuple/old elements corresponding to
	 * XmlStore. <b><tt>//&lt;prefix&gt;:GetXMLObjectResponse/&lt;prefix&
	 * gt;:tuple/&lt;prefix&gt;:old</tt></b>
	 * 
	 */
	private static String xmlTupleOLDExpression = null;

	/**
	 * The XPATH expression which will match the tuple tags for XMLStore.
	 * <b>//&lt;prefix&gt:GetXMLObjectResponse/&lt;prefix&gt:tuple</b>
	 */
	private static String xmlTupleExpression = null;

	/**
	 * This method creates the <b>CopyRules</b> method request for this class
	 * registry element.
	 * 
	 * @param stRegistryName
	 *            The name of the class registry the elements of which are being
	 *            processed.
	 * @param stTemplateId
	 *            The template id, whose rules should be cloned.
	 * @param stTargetTemplateId
	 *            The target template id to be created for the copied rules.
	 * @param stReceiver
	 *            The receiver that is to be used for making the remote
	 *            invocations.
	 * @return The <code>SOAPRequestObject<code> representing the <b>CopyRules
	 * </b> request for a class registry element.
	 */
	private SOAPRequestObject prepareSoapRequestForTemplateCopy(
			String stRegistryName, String stTemplateId,
			String stTargetTemplateId, String stReceiver)
	{
		SOAPRequestObject reqObject = new SOAPRequestObject(
				stCopyMethodNamespace, stCopyMethodName, null, null);

		// The parameter element is deleted right after being added to the request, so the document
		// keeps no temporary node.
		int iSourceUriBinding = getDocument().createTextElement(
				XMLStoreWriter.stSourceUriBindingTag, stTemplateId);
		reqObject.addParameterAsXml(iSourceUriBinding);
		Node.delete(iSourceUriBinding);

		int iTargetUriBinding = getDocument().createTextElement(
				XMLStoreWriter.stTargetUriBindingTag, stTargetTemplateId);
		reqObject.addParameterAsXml(iTargetUriBinding);
		Node.delete(iTargetUriBinding);

		// The receiver is only set when it is non-empty. Otherwise the request is sent without an
		// explicit receiver.
		if (stReceiver != null && !stReceiver.equals(""))
		{
			reqObject.setReceiver(stReceiver);
		}
		return reqObject;
	}

	/**
	 * Generic metdo to update an object in the XML store.
	 * 
	 * @param stKey
	 *            The key of the XML object.
	 * @param stVersion
	 *            The version where the XML object is to be stored.
	 * @param stLastModified
	 *            The last modified for the objec in the XML store file.
	 * @param iObject
	 *            The object to be written
	 * 
	 */
	private boolean updateObject(String stKey, String stVersion,
			String stLastModified, int iObject)
	{
		int iResponse = 0;

		SOAPRequestObject reqObject = new SOAPRequestObject(
				XML_STORE_REQUEST_NAMESPACE, "UpdateXMLObject", null, null);
		int iTuple = getDocument().createElement("tuple");
		Node.setAttribute(iTuple, "key", stKey);
		Node.setAttribute(iTuple, "version", stVersion);
		// lastModified is left off when getLastModified found none, for instance when the object
		// does not yet exist in that version.
		if (stLastModified != null)
		{
			Node.setAttribute(iTuple, "lastModified", stLastModified);
		}
		int iNewElement = Node.createElement("new", iTuple);
		Node.appendToChildren(iObject, iNewElement);
		reqObject.addParameterAsXml(iTuple);
		Node.delete(iTuple);

		iResponse = sendAndWait(reqObject);

		if (iResponse > 0)
		{
			// The whole response tree is released through its root.
			Node.delete(Node.getRoot(iResponse));
		}
		// Returns true whatever the response holds.
		return true;
	}

	/**
	 * Get the last modified attribute from an object stored in the XML store.
	 * 
	 * @param stKey
	 *            The key of the XML store object.
	 * @param stVersion
	 *            The version from which the object is to be read.
	 * @return The last modified <code>String</code> attribute for the object.
	 * 
	 */
	private String getLastModified(String stKey, String stVersion)
	{
		SOAPRequestObject reqObject = new SOAPRequestObject(
				XML_STORE_REQUEST_NAMESPACE, "GetXMLObject", null, null);

		int iKey = getDocument().createTextElement("key", stKey);
		Node.setAttribute(iKey, "version", stVersion);
		reqObject.addParameterAsXml(iKey);
		Node.delete(iKey);

		int iResponse = sendAndWait(reqObject);
		// The three expressions are built together on first use. createUtilExpression is
		// synchronized, so a concurrent first call only rebuilds the same strings.
		if (xmlTupleExpression == null)
		{
			createUtilExpression();
		}
		int iTupleNode = XPathUtil.firstMatch(iResponse, xmlTupleExpression);
		String stLastModified = null;
		// lastModified is only read when a response came back; otherwise the result is null.
		if (iResponse > 0)
		{
			stLastModified = Node.getAttribute(iTupleNode, "lastModified");
			// The attribute is read before the response is deleted, because the tuple node belongs
			// to that response.
			Node.delete(Node.getRoot(iResponse));
		}

		return stLastModified;
	}

	/**
	 * Get the ClassRegistry associated with the input.
	 * 
	 * @param stKey
	 *            The key of the ClassRegistry object.
	 * @param stVersion
	 *            The version from which the object is to be read.
	 * @return The class registry as an xml.
	 */
	private int readClassRegistry(String stKey, String stVersion)
	{
		SOAPRequestObject reqObject = new SOAPRequestObject(
				XML_STORE_REQUEST_NAMESPACE, "GetXMLObject", null, null);
		int iKey = getDocument().createTextElement("key", stKey);
		Node.setAttribute(iKey, "version", stVersion);
		reqObject.addParameterAsXml(iKey);
		Node.delete(iKey);

		int iResponse = sendAndWait(reqObject);
		int iClassRegistry = 0;

		if (xmlTupleOLDExpression == null)
		{
			createUtilExpression();
		}
		int iOldNode = XPathUtil.firstMatch(iResponse, xmlTupleOLDExpression);
		if (iOldNode > 0)
		{
			// The registry is unlinked from the response so it survives the deletion of the
			// response root below, and the caller then owns it. The result is 0 when there is no
			// old element or it has no child element.
			iClassRegistry = Node.getFirstChildElement(iOldNode);
			if (iClassRegistry != 0)
			{
				Node.unlink(iClassRegistry);
			}
		}
		Node.delete(Node.getRoot(iResponse));
		return iClassRegistry;
	}

	/**
	 * Loads the file in the memory.
	 * 
	 * @param stFilePath
	 *            The path to the file.
	 * @return The DataNode representing the file in the memory
	 */
	private int loadFile(String stFilePath)
	{
		// Any load failure yields 0, which the callers test for before writing.
		try
		{
			return getDocument().load(stFilePath);
		}
		catch (Exception eException)
		{
			// Any kind of error results in 0
		}
		return 0;

	}

	/**
	 * Generic method to delete an object from the XMLStore.
	 * 
	 * @param stKey
	 *            The key of the XMLStore object.
	 * @param stLastModified
	 *            The last modified value for the class object.
	 * @return If the delete request was successful.
	 */
	private boolean deleteObject(String stKey, String stLastModified)
	{

		// A null lastModified means the object was not found, and that counts as success with no
		// request sent.
		if (stLastModified == null)
		{
			return true;
		}

		int iResponse = 0;
		SOAPRequestObject reqObject = new SOAPRequestObject(
				XML_STORE_REQUEST_NAMESPACE, "UpdateXMLObject", null, null);

		// This is the same UpdateXMLObject request as in updateObject but without a <new> child.
		// It always targets the organization version.
		int iTuple = getDocument().createElement("tuple");

		Node.setAttribute(iTuple, "key", stKey);
		Node.setAttribute(iTuple, "version", "organization");
		Node.setAttribute(iTuple, "lastModified", stLastModified);

		reqObject.addParameterAsXml(iTuple);
		Node.delete(iTuple);
		iResponse = sendAndWait(reqObject);
		if (iResponse > 0)
		{
			Node.delete(Node.getRoot(iResponse));
		}
		return true;
	}

	/**
	 * Delete a package folder.
	 * 
	 * @param stPackageName
	 *            The name of the package whose folder is to be deleted.
	 * @return The result of the delete, as a boolean value.
	 */
	private boolean deleteFolder(String stPackageName)
	{
		int iResponse = 0;
		SOAPRequestObject reqObject = new SOAPRequestObject(
				XML_STORE_REQUEST_NAMESPACE, "GetCollection", null, null);
		// The listing is non-recursive, so only the direct children of the packages folder are
		// checked.
		int iFolder = getDocument().createTextElement("folder",
				"/Melvirel/WS-AppServer/repository/packages");
		Node.setAttribute(iFolder, "version", "organization");
		Node.setAttribute(iFolder, "recursive", "false");
		reqObject.addParameterAsXml(iFolder);
		Node.delete(iFolder);

		iResponse = sendAndWait(reqObject);
		if (tupleExpression == null)
		{
			createUtilExpression();
		}
		int[] iAllTuples = XPathUtil.match(iResponse, tupleExpression);
		// An empty listing means there is no folder to delete, which is treated as success.
		if (iAllTuples.length == 0)
		{
			Node.delete(Node.getRoot(iResponse));
			return true;
		}
		String stLastModified = null;
		for (int i = 0; i < iAllTuples.length; i++)
		{
			// A tuple without isFolder counts as a file. Only a folder whose name equals the
			// package name matches, and the first match wins.
			if (Node.getAttribute(iAllTuples[i], "isFolder", "false").equals(
					"true")
					&& Node.getAttribute(iAllTuples[i], "name").equals(
							stPackageName))
			{
				stLastModified = Node.getAttribute(iAllTuples[i],
						"lastModified");
				break;
			}
		}
		// The response is released before deleteObject sends its own request. Only the
		// lastModified string is kept.
		if (iResponse > 0)
		{
			Node.delete(Node.getRoot(iResponse));
		}
		// A package with no folder entry counts as already deleted.
		if (stLastModified != null)
		{
			// The folder key is the package path without a file name. For package "Orders" it is
			// "/Melvirel/WS-AppServer/repository/packages/Orders".
			String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName;
			return deleteObject(stKey, stLastModified);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Copies the package and its classes from the isv version into the
	 * organization version.
	 * 
	 * @param stPackageName
	 *            The name of the package to be customized.
	 */
	private void customizePackage(String stPackageName)
	{
		IReader reader = PersistenceManager.getReader(_stUser);
		int iPackageContent = reader.getPackageContent(stPackageName, "isv");
		int[] iClasses = Find.match(iPackageContent, stClassesClassPattern);
		if (iClasses != null && iClasses.length > 0)
		{
			// Classes are written before the package. Entries without a ref attribute and classes
			// with no isv content are skipped.
			for (int i = 0; i < iClasses.length; i++)
			{
				String stClassName = Node.getAttribute(iClasses[i],
						stRefAttribute);
				if (stClassName != null)
				{
					int iClassContent = reader.getClassContent(stPackageName,
							stClassName, "isv");
					if (iClassContent > 0)
					{
						writeClass(stPackageName, stClassName, iClassContent);
					}
				}
			}
		}
		// The package is written to organization only when isv content exists.
		if (iPackageContent > 0)
		{
			this.writePackage(stPackageName, iPackageContent);
		}
	}

	/**
	 * The initial constructor.
	 * 
	 * @param stUser
	 *            The user for which stuff is to be read.
	 */
	public XMLStoreWriter(String stUser)
	{
		super(stUser);
	}

	/**
	 * @see IWriter#writePackage(String, int)
	 */
	@Override
	public boolean writePackage(String stPackageName, int iPackageXml)
	{
		// For package "Orders" the key is
		// "/Melvirel/WS-AppServer/repository/packages/Orders/Orders.bpx".
		String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/"
				+ stPackageName + ".bpx";
		// lastModified is read from the same version that is written, so the update refers to the
		// stored copy it replaces.
		String stLastModified = getLastModified(stKey, "organization");

		return updateObject(stKey, "organization", stLastModified, iPackageXml);
	}

	/**
	 * @see IWriter#writeClass(String, String, int)
	 */
	@Override
	public boolean writeClass(String stPackageName, String stClassName,
			int iClassXml)
	{
		String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/"
				+ stClassName + ".btx";
		String stLastModified = getLastModified(stKey, "organization");
		return updateObject(stKey, "organization", stLastModified, iClassXml);
	}

	/**
	 * @see IWriter#writeClass(String, String, int, String)
	 */
	@Override
	public boolean writeClass(String stPackageName, String stClassName,
			int iClassXml, String version)
	{
		String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/"
				+ stClassName + ".btx";
		String stLastModified = getLastModified(stKey, version);
		return updateObject(stKey, version, stLastModified, iClassXml);
	}

	/**
	 * @see IWriter#deletePackage(String)
	 */
	@Override
	public boolean deletePackage(String stPackageName)
	{
		String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/"
				+ stPackageName + ".bpx";
		String stLastModified = getLastModified(stKey, "organization");

		// The .bpx object is removed before its folder.
		if (deleteObject(stKey, stLastModified))
		{
			return deleteFolder(stPackageName);
		}
		else
		{
			return false;
		}
	}

	/**
	 * @see IWriter#deleteClass(String, String)
	 */
	@Override
	public boolean deleteClass(String stPackageName, String stClassName)
	{
		String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/"
				+ stClassName + ".btx";
		String stLastModified = getLastModified(stKey, "organization");

		return deleteObject(stKey, stLastModified);
	}

	/**
	 * @see IWriter#writeClassRegistry(String, int)
	 */
	@Override
	public boolean writeClassRegistry(String stRegistryName, int iClassRegistry)
			throws RepositoryException
	{
		// For registry "Orders" the key is
		// "/Melvirel/WS-AppServer/runtime/classregistry/Orders.cmx".
		String stKey = "/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName
				+ ".cmx";
		String stLastModified = getLastModified(stKey, "organization");
		return updateObject(stKey, "organization", stLastModified,
				iClassRegistry);
	}

	/**
	 * @see IWriter#writeClassRegistry(String, int, String)
	 */
	@Override
	public boolean writeClassRegistry(String stRegistryName,
			int iClassRegistry, String version) throws RepositoryException
	{
		String stKey = "/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName
				+ ".cmx";
		// lastModified is read from the same version that is written.
		String stLastModified = getLastModified(stKey, version);
		return updateObject(stKey, version, stLastModified, iClassRegistry);
	}

	/**
	 * @see IWriter#deleteClassRegistry(String)
	 */
	@Override
	public boolean deleteClassRegistry(String stRegistryName)
	{
		String stKey = "/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName
				+ ".cmx";
		String stLastModified = getLastModified(stKey, "organization");

		return deleteObject(stKey, stLastModified);
	}

	/**
	 * @see IWriter#migratePackage(String, String)
	 */
	@Override
	public int migratePackage(String stPackageName, String stVersion)
	{
		// Files are read from the local install directory and stored in the given version. The
		// order is .bpx, then .btx files, then the class registry named after the package.
		File fBpxFile = new File(PACKAGES_PATH + File.separatorChar
				+ stPackageName + File.separatorChar + stPackageName + ".bpx");
		// First make a call to check if the actual BPX file exists
		if (fBpxFile.exists())
		{
			// Load the file in nom
			int iBpx = this.loadFile(fBpxFile.getPath());
			if (iBpx > 0)
			{
				String stLastModified = getLastModified("/Melvirel/WS-AppServer/repository/packages"
						+ "/" + stPackageName + "/" + stPackageName + ".bpx",
						stVersion);
				this.updateObject("/Melvirel/WS-AppServer/repository/packages" + "/" + stPackageName
						+ "/" + stPackageName + ".bpx", stVersion,
						stLastModified, iBpx);
			}
		}
		// Now migrate the class files present in the package folder
		File fPackageFolder = new File(PACKAGES_PATH + File.separatorChar
				+ stPackageName);
		if (fPackageFolder.exists())
		{
			File[] files = fPackageFolder.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				// Only files ending in .btx in the package folder are migrated. Other files are
				// ignored.
				if (files[i].getName().endsWith(".btx"))
				{
					int iBtx = this.loadFile(files[i].getPath());
					if (iBtx != 0)
					{
						String stLastModified = getLastModified(
								"/Melvirel/WS-AppServer/repository/packages" + "/" + stPackageName
										+ "/" + files[i].getName(), stVersion);
						this.updateObject("/Melvirel/WS-AppServer/repository/packages" + "/"
								+ stPackageName + "/" + files[i].getName(),
								stVersion, stLastModified, iBtx);
					}
				}
			}
		}
		// Now deal with the CMX file associated with the bsf folder.
		File fCmxFile = new File(CLASS_REGISTRY_PATH + File.separatorChar
				+ stPackageName + ".cmx");
		if (fCmxFile.exists())
		{
			int iCmx = this.loadFile(fCmxFile.getPath());
			if (iCmx > 0)
			{
				String stLastModified = getLastModified(
						"/Melvirel/WS-AppServer/runtime/classregistry" + "/" + stPackageName
								+ ".cmx", stVersion);
				this.updateObject("/Melvirel/WS-AppServer/runtime/classregistry" + "/"
						+ stPackageName + ".cmx", stVersion, stLastModified,
						iCmx);
			}
		}
		// The result text is the same whether or not any file was found and stored.
		return getDocument().createTextElement(stResultElement,
				"Package " + stPackageName + " migrated");
	}

	/**
	 * @see IWriter#customizeClassRegistry(String, String)
	 */
	@Override
	public int customizeClassRegistry(String stRegistryName, String stReceiver)
	{
		// The package and its classes are copied from isv into organization first. The class
		// registry itself is then read from isv, not from the organization version.
		customizePackage(stRegistryName);
		int iClassRegistry = readClassRegistry("/Melvirel/WS-AppServer/runtime/classregistry"
				+ "/" + stRegistryName + ".cmx", "isv");
		// A registry missing from isv is an error here. The deletes treat a missing object as
		// success instead.
		if (iClassRegistry == 0)
		{
			BsfRuntimeException exception = new BsfRuntimeException(
					"Could not read class registry : " + stRegistryName);
			exception
					.setLocalizableMessage(
							WsAppServerAlertMessages.COULD_NOT_READ_CLASS_REGISTRY,
							stRegistryName);
			throw exception;
		}

		int[] iTemplateIds = Find.match(iClassRegistry,
				stClassTemplateIdPattern);
		SOAPRequestObject sReqObject = null;
		if (iTemplateIds.length > 0)
		{
			// Create a new set of template ids
			for (int i = 0; i < iTemplateIds.length; i++)
			{
				String stTemplateId = Node.getDataWithDefault(iTemplateIds[i],
						"");
				// Make a SOAP call to read the rules and associate it with
				// another template ID
				// Firstly creating the template id, replace the old template ID
				String stTargetTemplateId = Guid.createGuid().toString();
				// Every templateid element gets a fresh GUID, even empty or default ones. Only the
				// ids that pass the check below also have their rules copied to the new id.
				Node.setDataElement(Node.getParent(iTemplateIds[i]), Node
						.getName(iTemplateIds[i]), stTargetTemplateId);
				// Empty ids and the default template id "1020" get no CopyRules request, so they
				// end up with a new id and no copied rules.
				if (!stTemplateId.equals("")
						&& !stTemplateId.equals(stDefaultTemplateId))
				{
					// The first request is kept as the head and later ones are chained to it, so
					// all copies go out in the single sendAndWait below. With no qualifying ids,
					// no request is sent at all.
					if (sReqObject == null)
					{
						sReqObject = prepareSoapRequestForTemplateCopy(
								stRegistryName, stTemplateId,
								stTargetTemplateId, stReceiver);
					}
					else
					{
						sReqObject.chain(prepareSoapRequestForTemplateCopy(
								stRegistryName, stTemplateId,
								stTargetTemplateId, stReceiver));
					}
				}
			}
		}
		if (sReqObject != null)
		{
			sendAndWait(sReqObject);
		}
		// The copy is taken before writing, because updateObject appends the registry node under
		// the request tuple and then deletes that tuple. The caller receives this copy, which
		// holds the new template ids.
		int iRetNode = Node.duplicate(iClassRegistry);
		writeClassRegistry(stRegistryName, iClassRegistry);
		return iRetNode;

	}

	/**
	 * Creates the XPATHS to be used for data extraction from an XML Store response
	 */
	private static synchronized void createUtilExpression()
	{
		// The prefix is the one bound to the XML store namespace. With prefix "ns",
		// tupleExpression becomes "//ns:GetCollectionResponse/ns:tuple".
		String prefix = XPathUtil.getAssociatedBinding(XML_STORE_REQUEST_NAMESPACE);

		tupleExpression = "//" + prefix + ":GetCollectionResponse/" + prefix + ":tuple"; 
		xmlTupleOLDExpression = "//" + prefix + ":GetXMLObjectResponse/" + prefix
				+ ":tuple/" + prefix + ":old";
		xmlTupleExpression = "//" + prefix + ":GetXMLObjectResponse/" + prefix
				+ ":tuple";
	}
}
