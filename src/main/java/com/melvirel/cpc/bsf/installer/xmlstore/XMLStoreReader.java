/*
 * Reads repository data from the XML store for a chosen version by sending GetCollection and
 * GetXMLObject requests, and returns either names or detached XML nodes. The listing methods query
 * the packages or class registry folder without recursion and filter the returned tuples. The
 * content methods build a key from a folder path, a name and an extension, then call getXMLObject.
 * The XPath expressions for both response shapes are built once from the prefix bound to the store
 * namespace and kept in static fields that every instance shares. Each method deletes the response
 * it receives, except that getCollection leaves a non-empty response to its caller.
 */
package com.melvirel.cpc.bsf.installer.xmlstore;

import com.melvirel.cpc.bsf.ccm.persistence.IReader;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Vector;

public class XMLStoreReader extends XMLStoreClient implements IReader {
    private static final String FALSE = "false";
    private static final String XML_STORE_REQUEST_NAMESPACE = "http://schemas.melvirel.com/1.0/xmlstore";

    /**
     * Null until createUtilExpression fills them on first use; later calls reuse the strings.
     */
    private static String tupleExpression = null;
    private static String xmlTupleOLDExpression = null;
    private static String xmlTupleExpression = null;

    /**
     * The constructor with user 
     * @param stUser
     */
    public XMLStoreReader(String stUser) {
        super(stUser);
    }
    
    
    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getRepositoryPackages()
     */
    @Override
    public String[] getRepositoryPackages() {
        // Without an explicit version the organization version is read.
        return getRepositoryPackagesFromVersion(stVersionOrganization);
    }
    
    /**
     * A method to get the  repository packages.
     * @param version
     * @return String[]
     */
    @Override
    public String[] getRepositoryPackages(String version) {
        return getRepositoryPackagesFromVersion(version);
    }

    /**
     * This is a private method to get the packages with the given versions
     * @param version
     * @return the names of the package folders
     */
    private String[] getRepositoryPackagesFromVersion(String version) {
        SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreClient.stNameSpace, 
                XMLStoreClient.stGetCollectionMethodName, null, null );
        
        Document doc = super.getDocument();
        int iFolder = doc.createTextElement(XMLStoreClient.stFolderText, 
                XMLStoreClient.stPackagesPath);
        
        Node.setAttribute(iFolder, XMLStoreClient.stVersionAttribute, version);
        Node.setAttribute(iFolder, XMLStoreClient.stRecursiveAttribute, 
                XMLStoreClient.stRecursiveDefault);
        reqObject.addParameterAsXml(iFolder);
        Node.delete(iFolder);
        int iResponse = sendAndWait(reqObject);
        // The expressions are built on first use. Because createUtilExpression is synchronized,
        // concurrent first calls only build the same strings again.
        if(tupleExpression == null) {
            createUtilExpression();
        }
        // Selects every tuple directly under GetCollectionResponse, one per entry in the queried
        // folder.
        int[] iAllTuples = XPathUtil.match(iResponse, tupleExpression);
        if (iAllTuples.length == 0) {
            // The whole response document is freed through its root, so no tuple handles may be
            // used after this.
            Node.delete(Node.getRoot(iResponse));
            return new String[0];
        }
        Vector vPackages = new Vector();
        for (int i = 0; i < iAllTuples.length; i++) {
            // A tuple without isFolder defaults to "false", so only entries explicitly marked
            // "true" count as packages. The folder's name attribute becomes the package name.
            if ( (Node.getAttribute(iAllTuples[i], stIsFolderAttribute, XMLStoreClient.stRecursiveDefault)).equals("true")) {
                vPackages.addElement(Node.getAttribute(iAllTuples[i], stNameAttribute));
            }
        }
        Node.delete(Node.getRoot(iResponse));
        String[] stPackages = new String[vPackages.size()];
        vPackages.copyInto(stPackages);
        return stPackages;
    }

    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getClassRegistries
     */
    @Override
    public String[] getClassRegistries(String version) {
        SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreClient.stNameSpace, 
                XMLStoreClient.stGetCollectionMethodName, null, null );
        
        Document doc = super.getDocument();
        int iFolder = doc.createTextElement(XMLStoreClient.stFolderText, 
                XMLStoreClient.stRuntimePath);
        
        Node.setAttribute(iFolder, XMLStoreClient.stVersionAttribute, version);
        Node.setAttribute(iFolder, XMLStoreClient.stRecursiveAttribute, 
                XMLStoreClient.stRecursiveDefault);
        reqObject.addParameterAsXml(iFolder);
        Node.delete(iFolder);
        
        // Same GetCollection request as for packages, but on the class registry runtime folder.
        int iResponse = sendAndWait(reqObject );
        if(tupleExpression == null) {
            createUtilExpression();
        }
        int[] iAllTuples = XPathUtil.match(iResponse, tupleExpression);
        if (iAllTuples.length == 0) {
            Node.delete(Node.getRoot(iResponse));
            return new String[0];
        }
        Vector vPackages = new Vector();
        for (int i = 0; i < iAllTuples.length; i++) {
            // Keeps only files whose name ends with .cmx. A missing isFolder counts as a file, and
            // a missing name yields "", which fails the extension test. The returned names include
            // the extension.
            if ( (Node.getAttribute(iAllTuples[i], stIsFolderAttribute, XMLStoreClient.stRecursiveDefault)).equals(FALSE) &&
                    (Node.getAttribute(iAllTuples[i], stNameAttribute, "").endsWith(stClassRegistryExt))) {
                vPackages.addElement(Node.getAttribute(iAllTuples[i], stNameAttribute));
            }
        }
        Node.delete(Node.getRoot(iResponse));
        String[] stPackages = new String[vPackages.size()];
        vPackages.copyInto(stPackages);
        return stPackages;
    }

    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getPackageContent(java.lang.String)
     */
    @Override
    public int getPackageContent(String packageName) {
        // For package Sales this reads /Melvirel/WS-AppServer/repository/packages/Sales/Sales.bpx
        // from the organization version, giving 0 when no old content is returned.
        return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + packageName + 
                XMLStoreClient.stKeySeperator + packageName + XMLStoreClient.stPackageExt, stVersionOrganization);
    }

    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getPackageContent(java.lang.String, java.lang.String)
     */
    @Override
    public int getPackageContent(String stPackageName, String stVersion) {
        return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + stPackageName + 
                XMLStoreClient.stKeySeperator + stPackageName + XMLStoreClient.stPackageExt, stVersion);
    }

    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getClassContent(java.lang.String, java.lang.String)
     */
    @Override
    public int getClassContent(String packageName, String stClassName) {
        // Classes live in their package folder; package Sales and class Order give
        // .../packages/Sales/Order.btx.
        return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + packageName + 
                XMLStoreClient.stKeySeperator + stClassName + XMLStoreClient.stClassExt, stVersionOrganization);
    }
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getClassContent(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public int getClassContent(String packageName, String stClassName, String stVersion) {
        return getXMLObject(XMLStoreClient.stPackagesPath + XMLStoreClient.stKeySeperator + 
                packageName + XMLStoreClient.stKeySeperator + stClassName + XMLStoreClient.stClassExt, stVersion);
    }
    
    
    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getClassRegistry(java.lang.String)
     */
    @Override
    public int getClassRegistry(String stRegistryName) {
        // Registry r gives the key /Melvirel/WS-AppServer/runtime/classregistry/r.cmx, read from
        // the organization version.
        return getXMLObject(XMLStoreClient.stRuntimePath + XMLStoreClient.stKeySeperator + 
                stRegistryName + stClassRegistryExt, stVersionOrganization);
    }

    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getClassRegistry(java.lang.String, java.lang.String)
     */
    @Override
    public int getClassRegistry(String stRegistryName, String stVersion) {
        return getXMLObject(XMLStoreClient.stRuntimePath + XMLStoreClient.stKeySeperator + 
                stRegistryName + stClassRegistryExt, stVersion);
    }

    
    /** (non-Javadoc)
     * @see com.melvirel.cpc.bsf.ccm.persistence.IReader#getClassRegistryNodes(java.lang.String)
     */
    @Override
    public int[] getClassRegistryNodes(String stVersion) {
        // Lists every runtime folder entry, folders included, and fetches each by its key
        // attribute. The result therefore has one slot per tuple, and a slot is 0 where a fetch
        // returned nothing.
        int[] iRegistryMetadataTuples = getCollection(stVersion);
        int[] iRegistryTuples = new int[iRegistryMetadataTuples.length];
        int responseNode = 0;
        for (int i = 0; i < iRegistryMetadataTuples.length; i++) {
            // All tuples belong to one response document, so its root is taken once and deleted
            // only after the loop. Deleting it earlier would invalidate the tuples still to be
            // read.
            if(responseNode == 0) {
                responseNode = Node.getRoot(iRegistryMetadataTuples[i]);
            }
            iRegistryTuples[i] = getXMLObject(Node.getAttribute(iRegistryMetadataTuples[i], stKeyAttribute), stVersion);
        }
        // When there are no tuples, getCollection has already deleted the response, so
        // responseNode stays 0 and nothing is deleted twice.
        if(responseNode != 0) {
            Node.delete(responseNode);
        }
        return iRegistryTuples;
    }

    
    
    ///////////////////////////////// Helper Methods//////////////////////////

    private int getXMLObject(String stKey, String stVersion) {
        final SOAPRequestObject reqObject = new SOAPRequestObject(XML_STORE_REQUEST_NAMESPACE, 
                XMLStoreClient.stGetXMLObjectMethodName, null, null );
        // The key text is the full store path; the version attribute selects which layer of the
        // store is read.
        final int iKey = super.getDocument().createTextElement(XMLStoreClient.stKeyElement, stKey);
       
        Node.setAttribute(iKey, XMLStoreClient.stVersionAttribute, stVersion);
        reqObject.addParameterAsXml(iKey);
        Node.delete(iKey);
        final int iResponse = sendAndWait(reqObject);
        if(xmlTupleOLDExpression == null) {
            createUtilExpression();
        }
        // Only content under tuple/old is read, and its first child element is the stored object.
        int iOldNode = XPathUtil.firstMatch(iResponse, xmlTupleOLDExpression);

        int retNode = 0;
        if(iOldNode > 0){
            retNode = Node.getFirstChildElement(iOldNode);
            // Unlinking detaches the object from the response so that it survives the delete
            // below; the caller then owns and must delete it.
            if (retNode != 0) {
                Node.unlink(retNode);
            }
        }
        Node.delete(iResponse);
        return retNode;
    }
    
    private int[] getCollection(String stVersion) {
        SOAPRequestObject reqObject = new SOAPRequestObject(XMLStoreClient.stNameSpace, 
                 XMLStoreClient.stGetCollectionMethodName, null, null );
         
         Document doc = super.getDocument();
         int iFolder = doc.createTextElement(XMLStoreClient.stFolderText, 
                 XMLStoreClient.stRuntimePath);
         
         Node.setAttribute(iFolder, XMLStoreClient.stVersionAttribute, stVersion);
         Node.setAttribute(iFolder, XMLStoreClient.stRecursiveAttribute, 
                 XMLStoreClient.stRecursiveDefault);
         reqObject.addParameterAsXml(iFolder);
         Node.delete(iFolder);
         int iResponse = sendAndWait(reqObject);
         
         if(tupleExpression == null) {
             createUtilExpression();
         }
         // Same tuple expression as the listing methods, so the caller receives one node handle
         // per entry in the runtime folder.
         int[] iMetadataTuples = XPathUtil.match(iResponse, tupleExpression);

         // when tuples are found the response document is kept, the caller deletes it
         // after reading the tuples
         if (iMetadataTuples.length == 0) {
             Node.delete(Node.getRoot(iResponse));
         }
         return iMetadataTuples;
    }


    /**
     * Replaces all the xpaths with the one having the correct namespace
     */
    private static synchronized void createUtilExpression() {
        // Uses the prefix XPathUtil associates with the store namespace. With prefix ns,
        // tupleExpression becomes //ns:GetCollectionResponse/ns:tuple and xmlTupleOLDExpression
        // becomes //ns:GetXMLObjectResponse/ns:tuple/ns:old.
        String prefix = XPathUtil.getAssociatedBinding(XML_STORE_REQUEST_NAMESPACE);
        tupleExpression = "//" + prefix + ":" + stGetCollectionMethodName + "Response/" + prefix + ":" + 
                XMLStoreClient.stTupleElement;
        
        xmlTupleOLDExpression = "//" + prefix + ":" + stGetXMLObjectMethodName + "Response/" + prefix + 
                ":" + XMLStoreClient.stTupleElement + "/" + prefix + ":old";
        
        xmlTupleExpression = "//" + prefix + ":" + stGetXMLObjectMethodName + "Response/" + prefix + 
                ":" + XMLStoreClient.stTupleElement;
    }
    
    
}
