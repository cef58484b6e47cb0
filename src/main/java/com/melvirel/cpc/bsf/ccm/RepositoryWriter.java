package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

/**
 * The RepositoryWriter writes a CCM model back to the repository: the classes and views of a
 * package as class documents (.btx) and the package itself as package document (.bpx).
 *
 */
public class RepositoryWriter extends RepositoryIO
{
    /** Namespace prefix of packages made from a database schema without given namespace. */
    private static final String NAMESPACE_PREFIX = "http://schemas.melvirel.com/bsf/";

    /**
     * Make a package from the tables of a database schema and write it to the repository. Classes
     * of the package that exist in the repository are updated.
     *
     * @param dbSchemaXML The node holding the TableInfo nodes of the tables (0 if there are none).
     * @param packageName The name of the package.
     * @param javaPackage The Java package of the classes, or empty to keep it.
     * @param namespace The SOAP namespace of the package, or empty to keep it.
     *
     * @throws RepositoryException on errors.
     */
    public static void writePackageForDBSchema(int dbSchemaXML, String packageName,
                                               String javaPackage, String namespace)
    {
        CcmPackage ccmPackage = new DBSchemaReader().getBsfPackageFromDBSchema(dbSchemaXML,
                                                                               packageName);

        if ((javaPackage != null) && (javaPackage.length() > 0))
        {
            ccmPackage.setJavaName(javaPackage);
        }

        if ((namespace != null) && (namespace.length() > 0))
        {
            ccmPackage.setSOAPName(namespace);
        }
        else if (ccmPackage.getSOAPNamespace() == null)
        {
            ccmPackage.setSOAPName(NAMESPACE_PREFIX + ccmPackage.getName());
        }

        writePackage(ccmPackage);
    }

    /**
     * Write all classes and views of the package and then the package itself.
     *
     * @param ccmPackage The package to write.
     *
     * @throws RepositoryException if a class or the package could not be written.
     */
    public static void writePackage(ICcmPackage ccmPackage)
    {
        ICcmClassifier[] classes = ccmPackage.getClasses();

        for (int i = 0; i < classes.length; i++)
        {
            writeClass(classes[i]);
        }

        ICcmModelElement[] views = ccmPackage.getOwnedElements(ICcmView.class);

        for (int i = 0; i < views.length; i++)
        {
            writeClass(((ICcmView) views[i]).getRootViewClass());
        }

        writePackageXML(ccmPackage);
    }

    /**
     * Write the package document (name, namespace, java details and the class references).
     *
     * @param ccmPackage The package to write.
     *
     * @throws RepositoryException if the package could not be written.
     */
    public static void writePackageXML(ICcmPackage ccmPackage)
    {
        int packageXML = RepositoryPackage.writeToXML(ccmPackage, RepositoryAccess.getXMLDocument());

        // the writer takes the node over
        if (!PersistenceManager.getWriter().writePackage(ccmPackage.getName(), packageXML))
        {
            RepositoryException exception = new RepositoryException("Failed to set the content of package '" + 
                                                                    ccmPackage.getName() + "'");
            exception.setLocalizableMessage(WsAppServerAlertMessages.FAILED_TO_SET_PACKAGE_CONTENT,
                                            ccmPackage.getName());
            throw exception;
        }
    }

    /**
     * Write the class document of a class (or of the root view class of a view).
     *
     * @param ccmClass The class to write.
     *
     * @throws RepositoryException if the class could not be written.
     */
    public static void writeClass(ICcmClassifier ccmClass)
    {
        String packageName = ccmClass.getPackage().getName();
        int classXML = RepositoryClass.writeClassXML(ccmClass, RepositoryAccess.getXMLDocument());

        // the writer takes the node over
        if (!PersistenceManager.getWriter().writeClass(packageName, ccmClass.getName(), classXML))
        {
            RepositoryException exception = new RepositoryException("Failed to set the content of class '" + 
                                                                    ccmClass.getName() + "' in package '" + packageName + "'");
            exception.setLocalizableMessage(WsAppServerAlertMessages.FAILED_TO_SET_CLASS_CONTENT,
                                            ccmClass.getName(), packageName);
            throw exception;
        }
    }
}
