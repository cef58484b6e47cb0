/*
 * Base class for clients of the XML store service. It holds the user name given at construction
 * and the constants that subclasses use to build requests and parse responses: the request
 * namespace, method names, repository folder paths, key extensions and element and attribute
 * names. Subclasses build a SOAPRequestObject, create its parameter nodes in the document from
 * getDocument, and send it through sendAndWait.
 */
package com.melvirel.cpc.bsf.installer.xmlstore;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.eibus.xml.nom.Document;

public class XMLStoreClient {

    /**
     * User name stamped onto every request sent through sendAndWait; it is set once in the
     * constructor and used as given.
     */
    protected String _stUser;
    protected final static String stNameSpace                    = "http://schemas.melvirel.com/1.0/xmlstore";
    protected final static String stUpdateMethodName             = "UpdateXMLObject";

    // Reader methods
    protected final static String stGetXMLObjectMethodName       = "GetXMLObject";
    protected final static String stGetCollectionMethodName      = "GetCollection";

    // Package and runtime path
    protected final static String stPackagesPath                 = "/Melvirel/WS-AppServer/repository/packages";
    /**
     * Keys are the folder path, stKeySeperator and a file name with one of the extensions below;
     * for example, package Sales gives /Melvirel/WS-AppServer/repository/packages/Sales/Sales.bpx.
     */
    protected final static String stRuntimePath                  = "/Melvirel/WS-AppServer/runtime/classregistry";

    protected final static String stPackageExt                   = ".bpx";
    protected final static String stClassExt                     = ".btx";
    protected final static String stClassRegistryExt             = ".cmx";
    protected final static String stKeySeperator                 = "/";

    protected final static String stTupleElement                 = "tuple";
    protected final static String stNewElement                   = "new";

    protected final static String stKeyElement                   = "key";
    protected final static String stFolderText                   = "folder";

    protected final static String stKeyAttribute                 = "key";
    protected final static String stNameAttribute                = "name";
    protected final static String stLastModifiedAttribute        = "lastModified";
    protected final static String stVersionAttribute             = "version";
    protected final static String stRecursiveAttribute           = "recursive";
    protected final static String stLevelAttribute               = "level";

    protected final static String stIsFolderAttribute            = "isFolder";

    protected final static String stTypeInstance                 = "instance";

    //Default
    protected final static String stRecursiveDefault             = "false";

    // Version types
    protected final static String stVersionOrganization          = "organization";
    protected final static String stVersionUser                  = "user";
    protected final static String stVersionIsv                   = "isv";
    
    protected final static String stSoapFaultPattern             = "?<SOAP:Fault>";
    
    protected final static String stGetCollectionResponseTuplePattern = "?<GetCollectionResponse><tuple>"; 
    
    /**
     * Matches the old element inside a GetXMLObject response tuple, which is where the stored
     * object content sits.
     */
    protected final static String stGetXMLObjectResponseTupleOldPattern  = "?<GetXMLObjectResponse><tuple><old>";
    
    protected final static String stGetXMLObjectResponseTuplePattern  = "?<GetXMLObjectResponse><tuple>";
    
    public XMLStoreClient(String stUser) {
        _stUser = stUser;
    }
    
    protected Document getDocument() {
        return RepositoryAccess.getXMLDocument();
    }
    
    /**
     * Overwrites any user already set on the request with this client's user, then executes it and
     * returns the response node handle. The caller must delete that response.
     */
    protected int sendAndWait(SOAPRequestObject reqObject) {
        reqObject.setUser(_stUser);
        return reqObject.execute();
    }
}
