package com.melvirel.cpc.bsf.ccm.connector;

import com.melvirel.cpc.bsf.ccm.RepositoryClass;
import com.melvirel.cpc.bsf.ccm.RepositoryException;
import com.melvirel.cpc.bsf.ccm.RepositoryMethod;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.ccm.RepositoryWriter;
import com.melvirel.cpc.bsf.ccm.QueryViewClassGenerator;
import com.melvirel.cpc.bsf.ccm.ViewClassGenerator;
import com.melvirel.cpc.bsf.ccm.io.BusObjectClassWriter;
import com.melvirel.cpc.bsf.ccm.io.ClassRegistryManager;
import com.melvirel.cpc.bsf.ccm.io.CodeGenDetails;
import com.melvirel.cpc.bsf.ccm.io.JavaCompiler;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.connector.BsfConnector;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmView;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.soap.SOAPTransaction;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.ArrayList;

/**
 * Entry points of the design time functionality: reading and writing the model repository,
 * generating classes from queries, object layouts and database tables, generating the Java code
 * and the class registry of a package.
 *
 */
public class RepositoryAccess
{
    /**
     * New packages get this prefix followed by the package name as their namespace.
     */
    private static final String DEFAULT_NAMESPACE_PREFIX = "http://schemas.melvirel.com/xas/";

    /**
     * This document is shared by all design time calls, so it is only set inside the synchronized
     * accessor.
     */
    private static Document s_document;

    /**
     * Return the XML document used by the design time classes. Inside the SOAP processor that is
     * the document of the connector; otherwise a document is created once.
     *
     * @return The XML document.
     */
    public static synchronized Document getXMLDocument()
    {
        if (s_document == null)
        {
            // Throwable is caught because, outside the SOAP processor, touching BsfConnector can
            // fail with an Error such as a class loading or initialization failure, not only an
            // exception.
            try
            {
                s_document = BsfConnector.SUPER_DOC;
            }
            catch (Throwable t)
            {
                // not running inside the SOAP processor
            }

            // The connector's document may also just be null.
            if (s_document == null)
            {
                s_document = new Document();
            }
        }
        return s_document;
    }

    /**
     * Create the class registry of a package from the model, check it and store it in the
     * repository.
     *
     * @param packageName The name of the package.
     *
     * @return A copy of the class registry that was stored; the caller deletes it.
     *
     * @throws RepositoryException on errors.
     */
    public static int createClassRegistry(String packageName)
    {
        ICcmPackage ccmPackage = loadPackage(new RepositoryReader(), packageName);
        Document doc = getXMLDocument();
        String namespace = ccmPackage.getSOAPName();

        int registry = doc.createElement("classregistry");
        // The package namespace is written once. Class entries repeat a namespace only when it
        // differs from this one.
        putText(doc, "namespace", namespace, registry);

        ICcmModelElement[] elements = ccmPackage.getOwnedElements(null);

        for (int i = 0; i < elements.length; i++)
        {
            // A view adds its root class as an ordinary entry and each other view class as an
            // inner class. The root is recognised by identity.
            if (elements[i] instanceof ICcmView)
            {
                ICcmView view = (ICcmView) elements[i];
                ICcmViewClass rootClass = view.getRootViewClass();
                addRegistryClass(doc, registry, rootClass, namespace, false);

                ICcmModelElement[] viewClasses = view.getOwnedElements(ICcmViewClass.class);

                for (int j = 0; j < viewClasses.length; j++)
                {
                    if (viewClasses[j] != rootClass)
                    {
                        addRegistryClass(doc, registry, (ICcmClass) viewClasses[j], namespace, true);
                    }
                }
            }
            else if (elements[i] instanceof ICcmClass)
            {
                // Elements that are neither views nor classes get no registry entry.
                addRegistryClass(doc, registry, (ICcmClass) elements[i], namespace, false);
            }
        }

        if (!ClassRegistryManager.validateClassRegistry(packageName, registry))
        {
            RepositoryException exception = new RepositoryException("Failed to generate the class registry for package '" + 
                                                                    packageName + "' with namespace '" + namespace + "': " + Node.writeToString(registry, false));
            exception.setLocalizableMessage(WsAppServerAlertMessages.FAILED_TO_GENERATE_CLASS_REGISTRY_WITH_NAMESPACE,
                                            packageName, namespace);
            // The registry is not attached to any parent, so it is deleted here. The message text
            // was built from it above, before this deletion.
            Node.delete(registry);
            throw exception;
        }

        // the writer takes the node over
        int result = Node.duplicate(registry);

        // outside a SOAP transaction (the command-line tools) the writer is the system user of o=system, whose
        // class registries the runtime (runtime.ClassRegistry.loadRegistry) reads from the ISV space
        boolean written = SOAPTransaction.getCurrentSOAPTransaction() == null
            ? PersistenceManager.getWriter().writeClassRegistry(packageName, registry, "isv")
            : PersistenceManager.getWriter().writeClassRegistry(packageName, registry);
        // On failure only the copy is deleted, because the original was handed to the writer. The
        // registry must not be touched here after the write call.
        if (!written)
        {
            Node.delete(result);
            RepositoryException exception = new RepositoryException("Could not update the class registry of package '" + 
                                                                    packageName + "'");
            exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_UPDATE_CLASS_REGISTRY,
                                            packageName);
            throw exception;
        }

        // The caller owns the returned copy. generateJavaCodeEx attaches it to its own result
        // node.
        return result;
    }

    /**
     * Generate the Java classes of one class or of all classes of a package.
     *
     * @param packageName The name of the package.
     * @param className The name of the class, or "*" for all classes.
     * @param generateBaseClass Whether the base classes are written.
     * @param generateExtensionClass Whether the extension classes are written.
     * @param writeIndividualClassFiles Not used.
     * @param generateClassMap Whether the class registry of the package is made.
     * @param writeZIPFile Not used (the caller passes false).
     * @param sessionID Not used (the caller passes null).
     * @param javaOutputDirectory The directory of the Java sources.
     * @param overwriteBaseClass Whether existing base classes are overwritten.
     * @param overwriteExtensionClass Whether existing extension classes are overwritten.
     * @param compileJavaCode Whether the generated classes are compiled.
     * @param classOutputDir The directory of the compiled classes (null: the source directory).
     *
     * @return A &lt;generateJavaCode&gt; node with the generated files and the results.
     *
     * @throws RepositoryException on errors.
     */
    public static int generateJavaCodeEx(String packageName, String className,
                                         boolean generateBaseClass,
                                         boolean generateExtensionClass,
                                         boolean writeIndividualClassFiles,
                                         boolean generateClassMap, boolean writeZIPFile,
                                         String sessionID, String javaOutputDirectory,
                                         boolean overwriteBaseClass,
                                         boolean overwriteExtensionClass,
                                         boolean compileJavaCode, String classOutputDir)
    {
        // writeIndividualClassFiles, writeZIPFile and sessionID are not passed on to the
        // generator.
        CodeGenDetails details = new CodeGenDetails();
        details.generateBaseClass = generateBaseClass;
        details.generateExtensionClass = generateExtensionClass;
        details.overrideBaseClass = overwriteBaseClass;
        details.overrideExtensionClass = overwriteExtensionClass;
        details.compileJavaCode = compileJavaCode;
        details.generateClassMap = generateClassMap;
        details.sourceRootDir = javaOutputDirectory;
        details.outputRootDir = classOutputDir;

        ICcmPackage ccmPackage = loadPackage(new RepositoryReader(), packageName);
        ArrayList generated = new ArrayList();

        // Any name other than "*" goes through findClass, which throws if no such class exists.
        if ("*".equals(className))
        {
            BusObjectClassWriter.writeJavaClasses(ccmPackage, details, generated);
        }
        else
        {
            BusObjectClassWriter.writeJavaClass(findClass(ccmPackage, className), details, generated);
        }

        Document doc = getXMLDocument();
        int result = doc.createElement("generateJavaCode");

        for (int i = 0; i < generated.size(); i++)
        {
            doc.createTextElement("file", (String) generated.get(i), result);
        }

        // Compilation runs only when files were generated. Null errors means success, and in that
        // case the compile element is empty.
        if (compileJavaCode && !generated.isEmpty())
        {
            String errors = JavaCompiler.compileJava((String[]) generated.toArray(new String[0]),
                                                     details);
            int compileNode = putText(doc, "compile", (errors == null) ? "" : errors, result);
            Node.setAttribute(compileNode, "success", String.valueOf(errors == null));
        }

        // The registry is built from a freshly loaded package, after code generation.
        if (generateClassMap)
        {
            try
            {
                Node.appendToChildren(createClassRegistry(packageName), result);
            }
            catch (RuntimeException e)
            {
                // Only the result node is deleted; nothing here undoes the code generation that
                // already ran.
                Node.delete(result);
                RepositoryException exception = new RepositoryException("Failed to update the class registry of package '" + 
                                                                        packageName + "'", e);
                exception.setLocalizableMessage(WsAppServerAlertMessages.FAILED_TO_UPDATE_CLASS_REGISTRY_WITH_URI_BINDING_OR_NS,
                                                packageName);
                throw exception;
            }
        }

        return result;
    }

    /**
     * Generate a query view class from a query and the result of its validation, and store it in
     * the package.
     *
     * @param packageName The name of the package (it is created if it does not exist).
     * @param queryParam A node holding the query definition (name, derived, query).
     * @param validateResultParam A node holding the validation result (the column info).
     * @param parent Not used (the callers pass 0).
     *
     * @throws RepositoryException on errors.
     */
    public static void GenerateClassFromQuery(String packageName, int queryParam,
                                             int validateResultParam, int parent)
    {
        RepositoryReader reader = new RepositoryReader();
        CcmPackage ccmPackage = getOrCreatePackage(reader, packageName);
        // The query definition is the first child element of the parameter node.
        int queryXML = Node.getFirstChildElement(queryParam);

        CcmClass ccmClass = QueryViewClassGenerator.generateCcmClass(ccmPackage, queryXML,
                                                                     validateResultParam, reader);
        // With overwrite false, finder methods that already exist are kept. A class without a
        // primary key gets none.
        RepositoryMethod.addDefaultGetObjectMethodsForPrimaryIndex(ccmClass, false, reader);

        // The class is written before the package XML.
        RepositoryWriter.writeClass(ccmClass);
        RepositoryWriter.writePackageXML(ccmPackage);
    }

    /**
     * Add a finder method on the given attributes to a class and store the class.
     *
     * @param packageName The name of the package.
     * @param className The name of the class.
     * @param attributeList The names of the attributes, separated by ';'.
     * @param objectName The name of the objects to find: the method is get&lt;objectName&gt;Object
     *        or get&lt;objectName&gt;Objects.
     * @param unique Whether one object is found (or any number of objects, with a cursor).
     * @param parent Not used (the callers pass 0).
     *
     * @throws RepositoryException on errors.
     */
    public static void GenerateMethodForClass(String packageName, String className,
                                             String attributeList, String objectName,
                                             boolean unique, int parent)
    {
        RepositoryReader reader = new RepositoryReader();
        ICcmClass ccmClass = findClass(loadPackage(reader, packageName), className);

        ArrayList attributes = new ArrayList();
        // Blank entries and surrounding spaces are ignored, so "A; ;B;" yields A and B. An unknown
        // name throws before the class is changed.
        String[] attributeNames = attributeList.split(";");

        for (int i = 0; i < attributeNames.length; i++)
        {
            String attributeName = attributeNames[i].trim();

            if (attributeName.length() == 0)
            {
                continue;
            }

            ICcmAttribute attribute = ccmClass.getAttribute(attributeName);

            if (attribute == null)
            {
                RepositoryException exception = new RepositoryException("Attribute '" + attributeName + 
                                                                        "' does not exist in class '" + className + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_DOES_NOT_EXIST_IN_CLASS,
                                                attributeName, className);
                throw exception;
            }
            attributes.add(attribute);
        }

        // This is reached when the list is empty or holds only separators, such as ";;".
        if (attributes.isEmpty())
        {
            RepositoryException exception = new RepositoryException("At least one attribute must be specified");
            exception.setLocalizableMessage(WsAppServerAlertMessages.ATLEAST_ONE_ATTRIBUTE_MUST_BE_SPECIFIED);
            throw exception;
        }

        // For objectName "order line" and unique false this gives "getOrder_lineObjects".
        String methodName = "get" + RepositoryMethod.convertName(objectName) +
                            (unique ? "Object" : "Objects");
        // This always uses the single-lookup kind and overwrites an existing method of that name.
        // A non-unique method gets a cursor and a 0..n result.
        RepositoryMethod.addDefaultGetObjectMethod((CcmClass) ccmClass, methodName,
                                                   (ICcmAttribute[]) attributes.toArray(new ICcmAttribute[0]),
                                                   !unique, !unique, ICcmOperation.IMPLEMENTATION_GET_SINGLE, true, reader);

        // Only the class is written, because the package itself is unchanged.
        RepositoryWriter.writeClass(ccmClass);
    }

    /**
     * Generate a view class from an object layout and store it in the package.
     *
     * @param packageName The name of the package (it is created if it does not exist).
     * @param objectDefinitionParam A node holding the object layout.
     * @param parent Not used (the callers pass 0).
     *
     * @throws RepositoryException on errors.
     */
    public static void GenerateClassFromObjectDefinition(String packageName,
                                                        int objectDefinitionParam, int parent)
    {
        RepositoryReader reader = new RepositoryReader();
        CcmPackage ccmPackage = getOrCreatePackage(reader, packageName);
        // The object layout is the first child element of the parameter node.
        int layoutXML = Node.getFirstChildElement(objectDefinitionParam);

        CcmView view = new ViewClassGenerator(layoutXML, reader).generateCcmClass(ccmPackage);

        RepositoryWriter.writeClass(view.getRootViewClass());
        RepositoryWriter.writePackageXML(ccmPackage);
    }

    /**
     * Return the object layout of a class: the XML its objects have.
     *
     * @param packageName The name of the package.
     * @param className The name of the class.
     *
     * @return The object layout.
     *
     * @throws RepositoryException on errors.
     */
    public static int showObjectLayout(String packageName, String className)
    {
        ICcmModelElement element = findElement(loadPackage(new RepositoryReader(), packageName),
                                               className);

        // findElement never returns null and maps a view to its root view class, so this only
        // rejects other element kinds.
        if (!(element instanceof ICcmClass))
        {
            RepositoryException exception = new RepositoryException("Can not create an object layout for '" + 
                                                                    className + "' (" + element.getClass().getName() + ")");
            exception.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_CREATE_OBJECT_LAYOUT_FOR_THIS_ELEMENT_TYPE,
                                            className);
            throw exception;
        }

        return RepositoryClass.showClassLayoutXML((ICcmClass) element, getXMLDocument(), 0);
    }

    /**
     * Load a package from the repository.
     */
    private static ICcmPackage loadPackage(RepositoryReader reader, String packageName)
    {
        ICcmPackage ccmPackage = null;
        Throwable cause = null;

        try
        {
            ccmPackage = reader.getPackage(packageName);
        }
        catch (RuntimeException e)
        {
            cause = e;
        }

        // a package that is not in the repository is read as an empty package without namespace
        if ((ccmPackage == null) ||
                ((ccmPackage.getSOAPNamespace() == null) &&
                     (ccmPackage.getOwnedElements(null).length == 0)))
        {
            // Both a failed read and an empty package without a namespace end here. The cause is
            // null in the second case.
            RepositoryException exception = new RepositoryException("Could not load package '" + 
                                                                    packageName + "'", cause);
            exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_LOAD_PACKAGE,
                                            packageName);
            throw exception;
        }

        return ccmPackage;
    }

    /**
     * Load a package from the repository; a package that does not exist yet is created (with a
     * default namespace).
     */
    private static CcmPackage getOrCreatePackage(RepositoryReader reader, String packageName)
    {
        CcmPackage ccmPackage = reader.getPackage(packageName, true);

        // An existing namespace is kept; only a missing one gets the default prefix plus the
        // package name.
        if (ccmPackage.getSOAPNamespace() == null)
        {
            ccmPackage.setSOAPName(DEFAULT_NAMESPACE_PREFIX + packageName);
        }
        return ccmPackage;
    }

    /**
     * Find a class (or the root view class of a view) in a package.
     */
    private static ICcmClass findClass(ICcmPackage ccmPackage, String className)
    {
        ICcmModelElement element = findElement(ccmPackage, className);

        if (!(element instanceof ICcmClass))
        {
            RepositoryException exception = new RepositoryException("'" + className + "' in package '" + 
                                                                    ccmPackage.getName() + "' is not a class");
            exception.setLocalizableMessage(WsAppServerAlertMessages.CCM_ELEMENT_FOUND_IS_NOT_A_CLASS,
                                            className, ccmPackage.getName());
            throw exception;
        }

        return (ICcmClass) element;
    }

    /**
     * Find an element (or the root view class of a view) in a package.
     */
    private static ICcmModelElement findElement(ICcmPackage ccmPackage, String className)
    {
        ICcmModelElement element = ccmPackage.getOwnedElement(className, null);

        // A view is resolved to its root view class, so callers asking for a view name get a
        // class.
        if (element instanceof ICcmView)
        {
            element = ((ICcmView) element).getRootViewClass();
        }

        if (element == null)
        {
            RepositoryException exception = new RepositoryException("Could not find class '" + className + 
                                                                    "' in package '" + ccmPackage.getName() + "'");
            exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_FIND_CLASS_IN_PACKAGE,
                                            className, ccmPackage.getName());
            throw exception;
        }

        return element;
    }

    /**
     * Add the entry of a class to the class registry.
     */
    private static void addRegistryClass(Document doc, int registry, ICcmClass ccmClass,
                                         String packageNamespace, boolean innerClass)
    {
        int classNode = doc.createElement("class", registry);
        putText(doc, "tag", ccmClass.getName(), classNode);

        String namespace = ccmClass.getSOAPName();

        // A class namespace is written only when it differs from the package namespace, which the
        // registry already carries.
        if ((namespace != null) && !namespace.equals(packageNamespace))
        {
            putText(doc, "namespace", namespace, classNode);
        }

        putText(doc, "classname", RepositoryClass.makeJavaNameAsText(ccmClass), classNode);

        String templateID = ccmClass.getTemplateID();
        // Classes without a template ID get the default one, so the templateid element is always
        // present.
        putText(doc, "templateid", (templateID == null) ? RepositoryClass.DEFAULT_TEMPLATE_ID : templateID,
                classNode);

        if (innerClass)
        {
            putText(doc, "innerclass", "true", classNode);
        }
    }

    private static int putText(Document doc, String name, String text, int parent)
    {
        // A null text becomes an empty element, so the element is always created.
        return doc.createTextElement(name, (text == null) ? "" : text, parent);
    }
}
