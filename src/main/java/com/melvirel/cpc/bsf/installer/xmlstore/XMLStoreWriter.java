package com.melvirel.cpc.bsf.installer.xmlstore;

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
 * The implementation of the IWriter class connecting to the XMLStore.
 */
public class XMLStoreWriter extends XMLStoreClient implements IWriter
{
    /**
     * The static result element.
     */
    private static final String stResultElement = "result";

    /**
     * The static file element.
     */
    private static final String stFileElement = "file";

    /**
     * The BPX directory for WS-AppServer.
     */
    private static final String PACKAGES_PATH = EIBProperties.getInstallDir() + File.separatorChar + "bsf" +
            File.separatorChar + "repository" + File.separatorChar + "packages";

    /**
     * The class registry store for WS-AppServer.
     */
    private static final String CLASS_REGISTRY_PATH = EIBProperties.getInstallDir() + File.separatorChar + "bsf" +
            File.separatorChar + "runtime" + File.separatorChar + "classmap";

    /**
     * The find pattern for template IDs in the class registry.
     */
    private static final String stClassTemplateIdPattern = "?<class><templateid>";

    /**
     * The name of the method in the rule engine to copy templates.
     */
    private static final String stCopyMethodName = "CopyRules";

    /**
     * The namespace of the method in the rule engine to copy templates.
     */
    private static final String stCopyMethodNamespace = "http://schemas.melvirel.com/ruleengine/4.2";

    /**
     * The default template ID.
     */
    private static final String stDefaultTemplateId = "1020";

    /**
     * The name of the source URI element.
     */
    private static final String stSourceUriBindingTag = "sourceuribinding";

    /**
     * The name of the target URI element.
     */
    private static final String stTargetUriBindingTag = "targeturibinding";

    /**
     * The find pattern for the classes in a package.
     */
    private static final String stClassesClassPattern = "?<classes><class>";

    /**
     * The reference attribute.
     */
    private static final String stRefAttribute = "ref";

    /**
     * The request namespace of the XMLStore.
     */
    private static final String XML_STORE_REQUEST_NAMESPACE = "http://schemas.melvirel.com/1.0/xmlstore";

    /**
     * The cached XPath expression for GetCollection results.
     */
    private static String tupleExpression = null;

    /**
     * The cached XPath expression for the old element of GetXMLObject results.
     */
    private static String xmlTupleOLDExpression = null;

    /**
     * The cached XPath expression for GetXMLObject results.
     */
    private static String xmlTupleExpression = null;

    /**
     * Prepares a SOAP request for template copy.
     *
     * @param   stRegistryName      The registry name.
     * @param   stTemplateId        The old template ID.
     * @param   stTargetTemplateId  The new template ID.
     * @param   stReceiver          The receiver.
     *
     * @return  The SOAP request.
     */
    private SOAPRequestObject prepareSoapRequestForTemplateCopy(String stRegistryName, String stTemplateId,
                                                                String stTargetTemplateId, String stReceiver)
    {
        // The registry name does not appear in the request; only the source and target template
        // IDs are sent, each as a separate parameter element.
        SOAPRequestObject reqObject = new SOAPRequestObject(stCopyMethodNamespace, stCopyMethodName, null, null);
        int iSourceUriBinding = getDocument().createTextElement(stSourceUriBindingTag, stTemplateId);
        reqObject.addParameterAsXml(iSourceUriBinding);
        Node.delete(iSourceUriBinding);
        int iTargetUriBinding = getDocument().createTextElement(stTargetUriBindingTag, stTargetTemplateId);
        reqObject.addParameterAsXml(iTargetUriBinding);
        Node.delete(iTargetUriBinding);
        // A receiver is set only when one is given and non-empty, so null and "" behave the same.
        if (stReceiver != null && !stReceiver.equals(""))
        {
            reqObject.setReceiver(stReceiver);
        }
        return reqObject;
    }

    /**
     * Updates a file in XML store.
     *
     * @param   stKey           The persistent name.
     * @param   stVersion       The version to write.
     * @param   stLastModified  The lastModified date.
     * @param   iObject         The XML object.
     *
     * @return  <code>true</code> if the update was successful.
     */
    private boolean updateObject(String stKey, String stVersion, String stLastModified, int iObject)
    {
        // The result is true whatever the store answers; the response is only freed here.
        int iResponse = 0;
        SOAPRequestObject reqObject = new SOAPRequestObject(XML_STORE_REQUEST_NAMESPACE, "UpdateXMLObject", null, null);
        int iTuple = getDocument().createElement("tuple");
        Node.setAttribute(iTuple, "key", stKey);
        Node.setAttribute(iTuple, "version", stVersion);
        // With no lastModified value the tuple carries no lastModified attribute, which is the
        // case for an object not yet found in the store.
        if (stLastModified != null)
        {
            Node.setAttribute(iTuple, "lastModified", stLastModified);
        }
        int iNewElement = Node.createElement("new", iTuple);
        // The object is appended under <new>, so it becomes part of the tuple deleted below;
        // callers must not use iObject after this call.
        Node.appendToChildren(iObject, iNewElement);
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
     * Gets the last modified date of the last version of an object in the XML store.
     *
     * @param   stKey      The persistent name.
     * @param   stVersion  The version to use.
     *
     * @return  The last modified date as string.
     */
    private String getLastModified(String stKey, String stVersion)
    {
        SOAPRequestObject reqObject = new SOAPRequestObject(XML_STORE_REQUEST_NAMESPACE, "GetXMLObject", null, null);
        int iKey = getDocument().createTextElement("key", stKey);
        Node.setAttribute(iKey, "version", stVersion);
        reqObject.addParameterAsXml(iKey);
        Node.delete(iKey);
        int iResponse = sendAndWait(reqObject);

        // The three expressions are built together, so checking one of them is enough before first
        // use.
        if (xmlTupleExpression == null)
        {
            createUtilExpression();
        }

        // Yields no node when the store holds no tuple for the key, and the result is then null,
        // which makes updateObject send no lastModified and deleteObject send nothing.
        int iTupleNode = XPathUtil.firstMatch(iResponse, xmlTupleExpression);
        String stLastModified = null;
        if (iResponse > 0)
        {
            stLastModified = Node.getAttribute(iTupleNode, "lastModified");
            Node.delete(Node.getRoot(iResponse));
        }
        return stLastModified;
    }

    /**
     * Reads the class registry from the given version.
     *
     * @param   stKey      The key of class registry.
     * @param   stVersion  The version to use.
     *
     * @return  The class registry.
     */
    private int readClassRegistry(String stKey, String stVersion)
    {
        SOAPRequestObject reqObject = new SOAPRequestObject(XML_STORE_REQUEST_NAMESPACE, "GetXMLObject", null, null);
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

        // The registry is the first element under <old> in the GetXMLObject response.
        int iOldNode = XPathUtil.firstMatch(iResponse, xmlTupleOLDExpression);

        if (iOldNode > 0)
        {
            iClassRegistry = Node.getFirstChildElement(iOldNode);
            if (iClassRegistry != 0)
            {
                // The registry is unlinked so it survives deleting the response document below;
                // the caller then owns it.
                Node.unlink(iClassRegistry);
            }
        }
        Node.delete(Node.getRoot(iResponse));
        // Returns 0 when the response has no <old> element or it has no child element.
        return iClassRegistry;
    }

    /**
     * Loads an XML file.
     *
     * @param   stFilePath  The file path.
     *
     * @return  The NOM node of the loaded file.
     */
    private int loadFile(String stFilePath)
    {
        try
        {
            // Any load failure gives 0, which every caller treats as "skip this file".
            return getDocument().load(stFilePath);
        }
        catch (Exception eException)
        {
            return 0;
        }
    }

    /**
     * Deletes an object from the XML store. If no last modified date is given, this method
     * returns true without sending a request.
     *
     * @param   stKey           The persistent name.
     * @param   stLastModified  The lastModified date.
     *
     * @return  <code>true</code> if the delete was successful.
     */
    private boolean deleteObject(String stKey, String stLastModified)
    {
        // A null lastModified means the object was not found, so there is nothing to delete and
        // this counts as success.
        if (stLastModified == null)
        {
            return true;
        }
        int iResponse = 0;
        SOAPRequestObject reqObject = new SOAPRequestObject(XML_STORE_REQUEST_NAMESPACE, "UpdateXMLObject", null, null);
        // Unlike updateObject, the tuple has no <new> child; only key, version and lastModified
        // are sent, always in the organization version.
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
     * Deletes a package from the repository in the XMLStore. The folder structure is
     * "/Melvirel/WS-AppServer/repository/packages/&lt;package name&gt;"
     *
     * @param   stPackageName  The package name to identify the folder.
     *
     * @return  <code>true</code> if the delete was successful.
     */
    private boolean deleteFolder(String stPackageName)
    {
        int iResponse = 0;
        SOAPRequestObject reqObject = new SOAPRequestObject(XML_STORE_REQUEST_NAMESPACE, "GetCollection", null, null);
        // Lists only the direct children of the packages folder, because recursive is false, so
        // the package folder itself appears as one tuple.
        int iFolder = getDocument().createTextElement("folder", "/Melvirel/WS-AppServer/repository/packages");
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
        // An empty listing means there is no package folder to delete; the response is still freed
        // first.
        if (iAllTuples.length == 0)
        {
            Node.delete(Node.getRoot(iResponse));
            return true;
        }
        String stLastModified = null;
        for (int i = 0; i < iAllTuples.length; i++)
        {
            // Only a folder entry whose name equals the package name matches; a file with that
            // name is skipped because isFolder defaults to "false".
            if (Node.getAttribute(iAllTuples[i], "isFolder", "false").equals("true") &&
                    Node.getAttribute(iAllTuples[i], "name").equals(stPackageName))
            {
                stLastModified = Node.getAttribute(iAllTuples[i], "lastModified");
                break;
            }
        }
        if (iResponse > 0)
        {
            Node.delete(Node.getRoot(iResponse));
        }
        // The folder key has no trailing file name, for example
        // "/Melvirel/WS-AppServer/repository/packages/Sales".
        if (stLastModified != null)
        {
            String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName;
            return deleteObject(stKey, stLastModified);
        }
        return true;
    }

    /**
     * Customizes a package.
     *
     * @param  stPackageName  The package name.
     */
    private void customizePackage(String stPackageName)
    {
        // Read the package from the ISV version.
        IReader reader = PersistenceManager.getReader(_stUser);

        // Write the package in the org version.
        int iPackageContent = reader.getPackageContent(stPackageName, "isv");
        // Each <class> under <classes> names its class in the ref attribute.
        int[] iClasses = Find.match(iPackageContent, stClassesClassPattern);
        // Find.match may give null, so both null and an empty result skip the class loop.
        if (iClasses != null && iClasses.length > 0)
        {
            for (int i = 0; i < iClasses.length; i++)
            {
                String stClassName = Node.getAttribute(iClasses[i], stRefAttribute);
                if (stClassName != null)
                {
                    int iClassContent = reader.getClassContent(stPackageName, stClassName,
                                                               "isv");
                    if (iClassContent > 0)
                    {
                        writeClass(stPackageName, stClassName, iClassContent);
                    }
                }
            }
        }
        // The classes are written before the package itself, and a package that cannot be read
        // from isv writes neither.
        if (iPackageContent > 0)
        {
            writePackage(stPackageName, iPackageContent);
        }
    }

    /**
     * Creates a new client.
     *
     * @param  stUser  The user to use.
     */
    public XMLStoreWriter(String stUser)
    {
        super(stUser);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#writePackage(java.lang.String, int)
     */
    @Override
    public boolean writePackage(String stPackageName, int iPackageXml)
    {
        // For package "Sales" the key is
        // "/Melvirel/WS-AppServer/repository/packages/Sales/Sales.bpx".
        String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" + stPackageName +
                ".bpx";
        // The current lastModified is sent with the update, so it is read right before writing.
        String stLastModified = getLastModified(stKey, "organization");
        return updateObject(stKey, "organization", stLastModified, iPackageXml);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#writeClass(java.lang.String, java.lang.String, int)
     */
    @Override
    public boolean writeClass(String stPackageName, String stClassName, int iClassXml)
    {
        String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" +
                stClassName + ".btx";
        String stLastModified = getLastModified(stKey, "organization");
        return updateObject(stKey, "organization", stLastModified, iClassXml);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#writeClass(java.lang.String, java.lang.String, int, String)
     */
    @Override
    public boolean writeClass(String stPackageName, String stClassName, int iClassXml,
                              String version)
    {
        String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" +
                stClassName + ".btx";
        String stLastModified = getLastModified(stKey, version);
        return updateObject(stKey, version, stLastModified, iClassXml);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#deletePackage(java.lang.String)
     */
    @Override
    public boolean deletePackage(String stPackageName)
    {
        String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" +
                stPackageName + ".bpx";
        String stLastModified = getLastModified(stKey, "organization");
        // The .bpx file is removed first, and the folder entry only after that.
        if (deleteObject(stKey, stLastModified))
        {
            return deleteFolder(stPackageName);
        }
        return false;
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#deleteClass(java.lang.String, java.lang.String)
     */
    @Override
    public boolean deleteClass(String stPackageName, String stClassName)
    {
        String stKey = "/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" +
                stClassName + ".btx";
        String stLastModified = getLastModified(stKey, "organization");
        return deleteObject(stKey, stLastModified);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#writeClassRegistry(java.lang.String, int)
     */
    @Override
    public boolean writeClassRegistry(String stRegistryName, int iClassRegistry)
            throws RepositoryException
    {
        // For registry "Sales" the key is
        // "/Melvirel/WS-AppServer/runtime/classregistry/Sales.cmx".
        String stKey = "/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName +
                ".cmx";
        String stLastModified = getLastModified(stKey, "organization");
        return updateObject(stKey, "organization", stLastModified, iClassRegistry);
    }

    /**
     * @see com.melvirel.cpc.bsf.ccm.persistence.IWriter#writeClassRegistry(java.lang.String, int, java.lang.String)
     */
    @Override
    public boolean writeClassRegistry(String stRegistryName, int iClassRegistry, String version)
            throws RepositoryException
    {
        String stKey = "/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName +
                ".cmx";
        String stLastModified = getLastModified(stKey, version);
        return updateObject(stKey, version, stLastModified, iClassRegistry);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#deleteClassRegistry(java.lang.String)
     */
    @Override
    public boolean deleteClassRegistry(String stRegistryName)
    {
        String stKey = "/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName +
                ".cmx";
        String stLastModified = getLastModified(stKey, "organization");
        return deleteObject(stKey, stLastModified);
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#migratePackage(java.lang.String, java.lang.String)
     */
    @Override
    public int migratePackage(String stPackageName, String stVersion)
    {
        // Write the BPX file.
        File fBpxFile = new File(PACKAGES_PATH + File.separatorChar + stPackageName +
                File.separatorChar + stPackageName + ".bpx");
        // Files are read from the install directory and written into the version given by
        // stVersion, not into organization.
        if (fBpxFile.exists())
        {
            int iBpx = loadFile(fBpxFile.getPath());
            // A file that fails to load is skipped without any error.
            if (iBpx > 0)
            {
                String stLastModified = getLastModified("/Melvirel/WS-AppServer/repository/packages/" + stPackageName +
                        "/" + stPackageName + ".bpx", stVersion);
                updateObject("/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" + stPackageName +
                        ".bpx", stVersion, stLastModified, iBpx);
            }
        }

        // Write the BTX files.
        File fPackageFolder = new File(PACKAGES_PATH + File.separatorChar + stPackageName);
        if (fPackageFolder.exists())
        {
            File[] files = fPackageFolder.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                // Only .btx files are migrated, and each one keeps its file name in the store key.
                if (files[i].getName().endsWith(".btx"))
                {
                    int iBtx = loadFile(files[i].getPath());
                    if (iBtx != 0)
                    {
                        String stLastModified = getLastModified("/Melvirel/WS-AppServer/repository/packages/" + stPackageName +
                                "/" + files[i].getName(), stVersion);
                        updateObject("/Melvirel/WS-AppServer/repository/packages/" + stPackageName + "/" + files[i].getName(),
                                stVersion, stLastModified, iBtx);
                    }
                }
            }
        }

        // Write the CMX file.
        File fCmxFile = new File(CLASS_REGISTRY_PATH + File.separatorChar + stPackageName +
                ".cmx");
        if (fCmxFile.exists())
        {
            int iCmx = loadFile(fCmxFile.getPath());
            if (iCmx > 0)
            {
                String stLastModified = getLastModified("/Melvirel/WS-AppServer/runtime/classregistry/" + stPackageName +
                        ".cmx", stVersion);
                updateObject("/Melvirel/WS-AppServer/runtime/classregistry/" + stPackageName + ".cmx",
                        stVersion, stLastModified, iCmx);
            }
        }
        // The result element is created whether or not any file existed or loaded.
        return getDocument().createTextElement(stResultElement, "Package " + stPackageName + " migrated");
    }

    /**
     * @see  com.melvirel.cpc.bsf.ccm.persistence.IWriter#customizeClassRegistry(java.lang.String,
     *       java.lang.String)
     */
    @Override
    public int customizeClassRegistry(String stRegistryName, String stReceiver)
    {
        // The registry name is also used as the package name, so the package and its classes are
        // copied to organization before the registry is read from isv.
        customizePackage(stRegistryName);
        int iClassRegistry = readClassRegistry("/Melvirel/WS-AppServer/runtime/classregistry/" + stRegistryName +
                ".cmx", "isv");
        // Without an isv registry nothing further can be customized, so this fails with a
        // localizable message.
        if (iClassRegistry == 0)
        {
            BsfRuntimeException exception = new BsfRuntimeException("Could not read class registry : " + stRegistryName);

            exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_READ_CLASS_REGISTRY,
                                            stRegistryName);

            throw exception;
        }

        int[] iTemplateIds = Find.match(iClassRegistry, stClassTemplateIdPattern);
        SOAPRequestObject sReqObject = null;
        if (iTemplateIds.length > 0)
        {
            // Copy each template.
            for (int i = 0; i < iTemplateIds.length; i++)
            {
                // A templateid element with no data yields "", which is then not copied.
                String stTemplateId = Node.getDataWithDefault(iTemplateIds[i], "");

                // First assign a unique ID.
                String stTargetTemplateId = Guid.createGuid().toString();

                // Now set the new template id in the class registry.
                Node.setDataElement(Node.getParent(iTemplateIds[i]), Node.getName(iTemplateIds[i]),
                                    stTargetTemplateId);

                // Empty and default template IDs are not copied.
                if (!stTemplateId.equals("") &&
                        !stTemplateId.equals(stDefaultTemplateId))
                {
                    // All copy requests are chained onto the first one, so a single sendAndWait
                    // covers every template.
                    if (sReqObject == null)
                    {
                        sReqObject = prepareSoapRequestForTemplateCopy(stRegistryName, stTemplateId, stTargetTemplateId,
                                                                       stReceiver);
                    }
                    else
                    {
                        sReqObject.chain(prepareSoapRequestForTemplateCopy(stRegistryName, stTemplateId,
                                                                           stTargetTemplateId, stReceiver));
                    }
                }
            }
        }
        if (sReqObject != null)
        {
            sendAndWait(sReqObject);
        }
        // The copy is taken before writing, because writeClassRegistry appends the registry into
        // the request tuple and that tuple is deleted; the caller owns the returned copy.
        int iRetNode = Node.duplicate(iClassRegistry);
        writeClassRegistry(stRegistryName, iClassRegistry);
        return iRetNode;
    }

    /**
     * Creates the XPath expressions for usage in the class.
     */
    private static synchronized void createUtilExpression()
    {
        // The prefix bound to the XMLStore namespace is used. If it were "ns", tupleExpression
        // would be "//ns:GetCollectionResponse/ns:tuple".
        String prefix = XPathUtil.getAssociatedBinding(XML_STORE_REQUEST_NAMESPACE);
        tupleExpression        = "//" + prefix + ":GetCollectionResponse/" + prefix
                                 + ":tuple";
        xmlTupleOLDExpression  = "//" + prefix  + ":GetXMLObjectResponse/" + prefix
                                 + ":tuple/" + prefix  + ":old";
        xmlTupleExpression     = "//" + prefix  + ":GetXMLObjectResponse/" + prefix
                                 + ":tuple";
    }
}
