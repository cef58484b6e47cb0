package com.melvirel.cpc.bsf.ccm.persistence.xmlstore;

import com.melvirel.cpc.bsf.ccm.persistence.IReader;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.xml.nom.Node;

import java.util.Vector;

/**
 * This class contains all the XML store querying functionality.
 *
 */
public class XMLStoreReader extends XMLStoreClient implements IReader
{
	/**
	 * Used as the default when a tuple has no isFolder attribute.
	 */
	private static final String FALSE = "false";
	/**
	 * This has the same value as stNameSpace in XMLStoreClient. The prefix lookup in
	 * createUtilExpression depends on it matching the response namespace.
	 */
	private static final String XML_STORE_REQUEST_NAMESPACE = "http://schemas.melvirel.com/1.0/xmlstore";
	/* Below are some expressions which we will need very often for collecting XML nodes from various responses */
	private static String tupleExpression = null;
	private static String xmlTupleOLDExpression = null;
	private static String xmlTupleExpression = null;

	/**
	 * Get a repository object from the XMLStore.
	 *
	 * @param stKey The key of the object to get.
	 * @param stVersion The version to use.
	 * @return The object node, unlinked from the response, or 0 if none was found.
	 */
	private int getXMLObject (String stKey, String stVersion)
	{
		// Create the GetXMLObject SOAP request
		SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreReader.XML_STORE_REQUEST_NAMESPACE, 
															XMLStoreClient.stGetXMLObjectMethodName, 
															null, null);
		int iKey = getDocument().createTextElement(XMLStoreClient.stKeyElement, stKey);      
		Node.setAttribute(iKey, XMLStoreClient.stVersionAttribute, stVersion);
		reqObject.addParameterAsXml(iKey);
		// The key element is deleted right after it is added as a parameter, and iKey is not used
		// again.
		Node.delete(iKey);

		// Execute the request
		int iResponse = sendAndWait(reqObject);

		// createUtilExpression sets all three expressions in one call, so testing any one of them
		// is enough to know they are built.
		if(XMLStoreReader.xmlTupleOLDExpression == null)
			createUtilExpression();
		
		// Returns the object in the response
		int iOldNode = XPathUtil.firstMatch(iResponse, XMLStoreReader.xmlTupleOLDExpression);		
		// Stays 0 when there is no old element or it has no child element.
		int retNode = 0;
		if (iOldNode > 0) {
			retNode = Node.getFirstChildElement(iOldNode);
			if (retNode != 0) {
				// Unlinking detaches the object from the response so it survives the response
				// delete below; the caller then owns the returned node and must delete it.
				Node.unlink(retNode);
			}
		}	
		// The response is deleted on every path, whether or not an object was found.
		Node.delete(iResponse);
		return retNode;
	}

	/**
	 * Gets the structure of the class registry folder from the XML store. This method
	 * executes a single getCollection request.
	 *
	 * @param stVersion The version of the collection.
	 * @return All the tuples in the response.
	 */
	private int[] getCollection (String stVersion)
	{
		// Create a GetCollection SOAP request
		SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreReader.XML_STORE_REQUEST_NAMESPACE, 
															XMLStoreClient.stGetCollectionMethodName, 
															null, null);
		int iFolder = getDocument().createTextElement(XMLStoreClient.stFolderText, 
				XMLStoreClient.stRuntimePath);
		Node.setAttribute(iFolder, XMLStoreClient.stVersionAttribute, stVersion);
		Node.setAttribute(iFolder, XMLStoreClient.stRecursiveAttribute, XMLStoreClient.stRecursiveDefault);
		reqObject.addParameterAsXml(iFolder);
		Node.delete(iFolder);

		// Execute the request
		int iResponse = sendAndWait(reqObject);

		if(XMLStoreReader.tupleExpression == null)
			createUtilExpression();
		// Returns all tuples in the response
		int[] iMetadataTuples = XPathUtil.match(iResponse, XMLStoreReader.tupleExpression);

		// The response is deleted here only when no tuples matched. Otherwise the returned tuples
		// still live in it, and the caller must delete their root after use.
		if(iMetadataTuples.length == 0)
			Node.delete(Node.getRoot(iResponse));

		return iMetadataTuples;
	}

	/**
	 * Create a new XMLStoreReader with the given user.
	 *
	 * @param stUser The user to use when connecting to the XML store.
	 */
	public XMLStoreReader (String stUser)
	{
		super(stUser);
	}



	/**
	 * Get a list of packages. This method executes a single getCollection request.
	 *
	 * @return The list of packages.
	 */
	@Override
	public String[] getRepositoryPackages ()
	{
		// Without an explicit version, the organization version is read.
		return getRepositoryPackagesFromVersion(XMLStoreClient.stVersionOrganization);
	}
	
	/**
	 * Get a list of packages. This method executes a single getCollection request.
	 *
	 * @return The list of packages.
	 */
	@Override
	public String[] getRepositoryPackages (String version)
	{
		return getRepositoryPackagesFromVersion(version);
	}
	
	/**
	 * Retrieves all the repository packages for current stVersion.
	 *
	 * @param stVersion the repository stVersion
	 * @return the repository packages
	 */
	private String[] getRepositoryPackagesFromVersion (String stVersion)
	{
		SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreReader.XML_STORE_REQUEST_NAMESPACE, 
															XMLStoreClient.stGetCollectionMethodName, 
															null, null);
		int iFolder = getDocument().createTextElement(XMLStoreClient.stFolderText, 
				XMLStoreClient.stPackagesPath);
		Node.setAttribute(iFolder, XMLStoreClient.stVersionAttribute, stVersion);
		Node.setAttribute(iFolder, XMLStoreClient.stRecursiveAttribute, XMLStoreClient.stRecursiveDefault);
		reqObject.addParameterAsXml(iFolder);
		Node.delete(iFolder);

		// Execute the request
		int iResponse = sendAndWait(reqObject);
		
		if(XMLStoreReader.tupleExpression == null)
			createUtilExpression();
		// Returns all tuples in the response
		int[] iAllTuples = XPathUtil.match(iResponse, XMLStoreReader.tupleExpression);

		if(iAllTuples.length == 0)
		{
			Node.delete(Node.getRoot(iResponse));
			// No tuples gives an empty array, never null, and the response has already been freed.
			return new String[0];
		}

		Vector vPackages = new Vector();      
		for(int i=0; i < iAllTuples.length; i++)
		{
			// Add the packages to the reply          
			if (Node.getAttribute(iAllTuples[i], XMLStoreClient.stIsFolderAttribute, FALSE).equals("true"))              
				vPackages.addElement(Node.getAttribute(iAllTuples[i], XMLStoreClient.stNameAttribute));
		}
		Node.delete(Node.getRoot(iResponse));

		String[] stPackages = new String[vPackages.size()];
		vPackages.copyInto(stPackages);
		return stPackages;
	}

	/**
	 * Get a list of the class registries. This method executes a single getCollection request.
	 *
	 * @param stVersion The version of the class registries.
	 * @return The list of class registries.
	 */
	@Override
	public String[] getClassRegistries (String stVersion)
	{
		SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreReader.XML_STORE_REQUEST_NAMESPACE, 
															XMLStoreClient.stGetCollectionMethodName, 
															null, null);
		int iFolder = getDocument().createTextElement(XMLStoreClient.stFolderText, 
				XMLStoreClient.stRuntimePath);
		Node.setAttribute(iFolder, XMLStoreClient.stVersionAttribute, stVersion);
		Node.setAttribute(iFolder, XMLStoreClient.stRecursiveAttribute, XMLStoreClient.stRecursiveDefault);
		reqObject.addParameterAsXml(iFolder);
		Node.delete(iFolder);

		// Execute the request
		int iResponse = sendAndWait(reqObject);
		
		if(XMLStoreReader.tupleExpression == null)
			createUtilExpression();
		// Returns all tuples in the response
		int[] iAllTuples = XPathUtil.match(iResponse, XMLStoreReader.tupleExpression);

		if(iAllTuples.length == 0)
		{
			Node.delete(Node.getRoot(iResponse));
			return new String[0];
		}

		Vector vPackages = new Vector();
		for(int i=0; i < iAllTuples.length; i++)
		{
			// Add the class registries to the reply
				if (Node.getAttribute(iAllTuples[i], XMLStoreClient.stIsFolderAttribute, FALSE).equals(FALSE)
					&& Node.getAttribute(iAllTuples[i], XMLStoreClient.stNameAttribute, "").endsWith(XMLStoreClient.stClassRegistryExt))
				{
					vPackages.addElement(Node.getAttribute(iAllTuples[i], XMLStoreClient.stNameAttribute));
				}
		}
		Node.delete(Node.getRoot(iResponse));

		String[] stPackages = new String[vPackages.size()];
		vPackages.copyInto(stPackages);
		return stPackages;
	}

	/**
	 * Get a package from the XML store.
	 *
	 * @param stPackageName The name of the package to get.
	 * @return The node from the XML store which contains the content of the
	 * package.
	 */
	@Override
	public int getPackageContent (String stPackageName)
	{
		// For package "Foo" the key is "/Melvirel/WS-AppServer/repository/packages/Foo/Foo.bpx":
		// the package folder, then a file named after the package.
		return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + stPackageName + 
				XMLStoreClient.stKeySeperator + stPackageName + XMLStoreClient.stPackageExt, XMLStoreClient.stVersionOrganization);
	}

	/**
	 * Get a package from the XML store.
	 *
	 * @param stPackageName The name of the package to get.
	 * @param stVersion The version of the package to get.
	 * @return The node from the XML store which contains the content of the
	 * package.
	 */
	@Override
	public int getPackageContent (String stPackageName, String stVersion)
	{
		return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + stPackageName + 
				XMLStoreClient.stKeySeperator + stPackageName + XMLStoreClient.stPackageExt, stVersion);
	}

	/**
	 * Get a class from the XML store.
	 *
	 * @param stPackageName The name of the package the class is in.
	 * @param stClassName The name of the class to get from the XML store.
	 * @return The node which contains the class as it was stored in the XML
	 * store.
	 */
	@Override
	public int getClassContent (String stPackageName, String stClassName)
	{
		// For package "Foo" and class "Bar" the key is
		// "/Melvirel/WS-AppServer/repository/packages/Foo/Bar.btx".
		return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + stPackageName + 
				XMLStoreClient.stKeySeperator + stClassName + XMLStoreClient.stClassExt, XMLStoreClient.stVersionOrganization);
	}

	/**
	 * Get a class from the XML store.
	 *
	 * @param stPackageName The name of the package the class is in.
	 * @param stClassName The name of the class to get from the XML store.
	 * @param stVersion The version of the class to get.
	 * @return The node which contains the class as it was stored in the XML
	 * store.
	 */
	@Override
	public int getClassContent (String stPackageName, String stClassName, String stVersion)
	{
		return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + stPackageName + 
				XMLStoreClient.stKeySeperator + stClassName + XMLStoreClient.stClassExt, stVersion);
	}

	/**
	 * Get a class registry from the XML store.
	 *
	 * @param stRegistryName The name of the class registry to get.
	 * @return The node which contains the class registry as it was stored in
	 * the XML store.
	 */
	@Override
	public int getClassRegistry (String stRegistryName)
	{
		// For registry "Reg" the key is "/Melvirel/WS-AppServer/runtime/classregistry/Reg.cmx",
		// with no package folder in between.
		return getXMLObject(XMLStoreClient.stRuntimePath + XMLStoreClient.stKeySeperator + stRegistryName + 
				XMLStoreClient.stClassRegistryExt, XMLStoreClient.stVersionOrganization);
	}

	/**
	 * Get a class registry from the XML store.
	 *
	 * @param stRegistryName The name of the class registry to get.
	 * @param stVersion The version of the class registry to get.
	 * @return The node which contains the class registry as it was stored in
	 * the XML store.
	 */
	@Override
	public int getClassRegistry (String stRegistryName, String stVersion)
	{
		return getXMLObject(XMLStoreClient.stRuntimePath + XMLStoreClient.stKeySeperator + stRegistryName + 
				XMLStoreClient.stClassRegistryExt, stVersion);
	}

	/**
	 * This method will return an array of all of the class registry nodes from the XMLStore.
	 *
	 * @param stVersion The version of the class registry nodes to return.
	 * @return An array of all of the class registry nodes.
	 */
	@Override
	public int[] getClassRegistryNodes (String stVersion)
	{
		int[] iRegistryMetadataTuples = getCollection(stVersion);
		int[] iRegistryTuples = new int[iRegistryMetadataTuples.length];

		int responseNode = 0;
		for (int i = 0; i < iRegistryMetadataTuples.length; i++)
		{
			// All tuples come from one response, so the root of the first one is enough to free it
			// once. With no tuples, getCollection has already deleted the response and
			// responseNode stays 0.
			if (responseNode == 0)
				responseNode = Node.getRoot(iRegistryMetadataTuples[i]);
			// Each tuple's key attribute is used as the full key, so this sends one GetXMLObject
			// request per registry. An entry is 0 when that request returns no object.
			iRegistryTuples[i] =
				getXMLObject(Node.getAttribute(iRegistryMetadataTuples[i], XMLStoreClient.stKeyAttribute), stVersion);
		}

		if (responseNode != 0)
			Node.delete(responseNode);

		return iRegistryTuples;
	}
	
	/**
	 * Creates the utility expressions to be used for parsing the response values.
	 */
	private static synchronized void createUtilExpression() {
		// Every expression uses the prefix bound to the XML store namespace, so it matches the
		// namespaced response elements. If the prefix were "x", tupleExpression would be
		// "//x:GetCollectionResponse/x:tuple".
		String prefix = XPathUtil.getAssociatedBinding(XMLStoreReader.XML_STORE_REQUEST_NAMESPACE);
		XMLStoreReader.tupleExpression = "//" + prefix + ":GetCollectionResponse/" + prefix + ":" + XMLStoreClient.stTupleElement;
		XMLStoreReader.xmlTupleOLDExpression = "//" + prefix + ":GetXMLObjectResponse/" + prefix + ":" + XMLStoreClient.stTupleElement + "/" +
		prefix + ":old";
		XMLStoreReader.xmlTupleExpression = "//" + prefix + ":GetXMLObjectResponse/" + prefix + ":" + XMLStoreClient.stTupleElement;
	}
}
