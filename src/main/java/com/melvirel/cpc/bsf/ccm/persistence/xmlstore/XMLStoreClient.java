package com.melvirel.cpc.bsf.ccm.persistence.xmlstore;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.eibus.xml.nom.Document;

/**
 * The base class for all XML store clients. It contains functionality to send
 * a request to the server. 
 *
 */
 public class XMLStoreClient
{
	/**
	 * The user to use when sending requests to the server.
	 */
	protected String		_stUser;

	protected final static String stNameSpace = "http://schemas.melvirel.com/1.0/xmlstore";
               
	protected final static String stUpdateMethodName = "UpdateXMLObject";
	protected final static String stGetXMLObjectMethodName = "GetXMLObject";
	protected final static String stGetCollectionMethodName = "GetCollection";
	
	protected final static String stPackagesPath = "/Melvirel/WS-AppServer/repository/packages";
	protected final static String stRuntimePath = "/Melvirel/WS-AppServer/runtime/classregistry";

	protected final static String stPackageExt = ".bpx";
	protected final static String stClassExt = ".btx";
	protected final static String stClassRegistryExt = ".cmx";
	/**
	 * Joins folder path, package or registry name and file name into a store key.
	 */
	protected final static String stKeySeperator =  "/";

	protected final static String stTupleElement = "tuple";
	protected final static String stNewElement = "new";
	protected final static String stKeyElement = "key";
	protected final static String stFolderText = "folder";

	protected final static String stKeyAttribute = "key";
	protected final static String stNameAttribute = "name";
	protected final static String stLastModifiedAttribute = "lastModified";
	protected final static String stVersionAttribute = "version";
	protected final static String stRecursiveAttribute = "recursive";
	protected final static String stLevelAttribute = "level";
	protected final static String stIsFolderAttribute = "isFolder";

	protected static final String stTypeInstance = "instance";

	/**
	 * Every GetCollection folder request in the reader sends this as its recursive attribute.
	 */
	protected final static String stRecursiveDefault = "false";

	protected static final String stVersionOrganization = "organization";
	protected static final String stVersionUser = "user";
	protected static final String stVersionIsv = "isv";
	
	protected static final String stSoapFaultPattern = "?<SOAP:Fault>";	
	protected static final String stGetCollectionResponseTuplePattern = "?<GetCollectionResponse><tuple>";
	protected static final String stGetXMLObjectResponseTupleOldPattern = "?<GetXMLObjectResponse><tuple><old>";
	protected static final String stGetXMLObjectResponseTuplePattern = "?<GetXMLObjectResponse><tuple>";
		
	/**
	 * Get the XML document used for building request nodes.
	 * @return The XML document provided by the repository access.
	 */
	protected Document getDocument () {
		// Request nodes are built in this shared document. Callers delete each one after adding it
		// to a request.
		return RepositoryAccess.getXMLDocument();
	}
	
	
	/**
	* Create a new XMLStoreClient with the given user.
	*
	* @param stUser The user to use when connecting to the XML store.
	*/
	public XMLStoreClient (String stUser)
	{
		_stUser = stUser;
	}
	
	/**
	* Execute the given SOAP request object and wait for its response.
	*
	* @param reqObject The SOAP request object to execute.
	* @return The response node.
	*/
	protected int sendAndWait (
		SOAPRequestObject reqObject)
	{
		// The user is set on every request just before it runs, so all requests go out as the user
		// given to the constructor.
		reqObject.setUser(_stUser);
		return reqObject.execute();
	}
}
