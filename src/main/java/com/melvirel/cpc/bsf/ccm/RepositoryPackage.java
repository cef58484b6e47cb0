package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The RepositoryPackage class implements reading from and writing to a XML document containing a
 * Package.
 *
 */
public class RepositoryPackage extends RepositoryRoot
{
    // property names
    private static final String PROP_NAMESPACE = "namespace";

    // node names
    private static final String NODE_PACKAGE = "package";
    private static final String NODE_CLASSES = "classes";
    private static final String NODE_CLASS = "class";

    static final String ATTR_CLASS_REF = "ref";

    /**
     * Find pattern for every class element under the classes element. The reader uses it for
     * classes and views alike, because views are also written as class references.
     */
    static final String MATCH_CLASSES_CLASS = "?<" + NODE_CLASSES + "><" + NODE_CLASS + ">";

    /**
     * Filled by the reader after construction. getClasses enumerates the classes in the order they
     * were added.
     */
    private Vector m_classes = new Vector();
    private Vector m_views = new Vector();
    private CcmPackage m_ccmPackage;

    private static final String PROP_JAVA_SRCDIR = "srcdir";
    private static final String PROP_JAVA_BINDIR = "bindir";

    /**
     * Creates a new RepositoryPackage object.
     *
     * @param ccmPackage The package to wrap.
     */
    public RepositoryPackage(CcmPackage ccmPackage)
    {
        // This constructor has no XML, so the base class holds node 0.
        m_ccmPackage = ccmPackage;
    }

    /**
     * Creates a new RepositoryPackage object.
     *
     * @param packageXML XML that contains a package definition.
     * @param packageName The name of the package in the Repository.
     *
     * @throws RepositoryException If the name stored in the XML differs from the given name.
     */
    public RepositoryPackage(int packageXML, String packageName)
    {
        super(packageXML);
        m_ccmPackage = new CcmPackage();
        
        String name = getValue(PROP_NAME, packageXML);

        // A missing name element falls back to the repository name. A name that is present must
        // match it exactly, case included, or reading fails.
        if (name == null)
        {
            name = packageName;
        }
        else if (!packageName.equals(name))
        {
            RepositoryException exception = new RepositoryException("Name stored inside Package (" + 
                                                                    name + ") differs from name in the Repository (" + packageName + ")");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NAME_STORED_IN_PACKAGE_XML_IS_DIFFERENT,
                                            name, packageName);
            throw exception;
        }

        m_ccmPackage.setName(name);
        // If there is no namespace element, the SOAP name is set to null.
        m_ccmPackage.setSOAPName(getValue(PROP_NAMESPACE, packageXML));

        // java stuff
        int javaDetailsNode = getNode(PROP_JAVA_DETAILS, packageXML);

        // getNode returns 0 when there is no java element. The Java name and directories then stay
        // unset.
        if (javaDetailsNode != 0)
        {
            m_ccmPackage.setJavaName(getValue(PROP_JAVA_NAME, javaDetailsNode));
            m_ccmPackage.setJavaSrcDir(getValue(PROP_JAVA_SRCDIR, javaDetailsNode));
            m_ccmPackage.setJavaBinDir(getValue(PROP_JAVA_BINDIR, javaDetailsNode));
        }
    }
    
    /**
     * Return Package (for Repository Reader)
     *
     * @return The package described in me.
     */
    public CcmPackage getPackage()
    {
        return m_ccmPackage;
    }
    
    public void addClass(RepositoryClass repClass)
    {
        m_classes.addElement(repClass);
    }

    public void addView(RepositoryView repView)
    {
        m_views.addElement(repView);
    }

    public Enumeration getClasses()
    {
        return m_classes.elements();
    }
    
    public Enumeration getViews()
    {
        return m_views.elements();
    }
    
    /**
     * Write a package definition as XML.
     *
     * @param ccmPackage A Package to convert to XML
     * @param doc on what document should the set of nodes be appended
     *
     * @return The newly created package root Node.
     */
    public static int writeToXML(ICcmPackage ccmPackage, Document doc)
    {
        // The package element is created without a parent, so the caller has to attach the
        // returned node.
        int packageNode = doc.createElement(NODE_PACKAGE);

        String packageName = ccmPackage.getName();
        putValue(PROP_NAME, packageName, packageNode, doc);

        String javaPackageName = ccmPackage.getJavaName(false);

        // A Java name equal to the package name is left out, so the java element only carries
        // values that differ from the defaults.
        if (packageName.equals(javaPackageName))
        {
            javaPackageName = null;
        }

        String javaSrcDir = ccmPackage.getJavaSrcDir();
        String javaBinDir = ccmPackage.getJavaBinDir();

        if ((javaPackageName != null) || (javaSrcDir != null) || (javaBinDir != null))
        {
            int javaDetailsNode = putNode(PROP_JAVA_DETAILS, packageNode, doc);

            if (javaPackageName != null)
            {
                putValue(PROP_JAVA_NAME, javaPackageName, javaDetailsNode, doc);
            }
            
            if (javaSrcDir != null)
            {
                putValue(PROP_JAVA_SRCDIR, javaSrcDir, javaDetailsNode, doc);
            }

            if (javaBinDir != null)
            {
                putValue(PROP_JAVA_BINDIR, javaBinDir, javaDetailsNode, doc);
            }
        }

        putValue(PROP_NAMESPACE, ccmPackage.getSOAPName(), packageNode, doc);

        // The classes element is always written, even when the package has no classes or views.
        int classesNode = putNode(NODE_CLASSES, packageNode, doc);

        // add classes

        ICcmClassifier[] classes = ccmPackage.getClasses();
        
        for (int i = 0; i < classes.length; i++)
        {
            ICcmClassifier classifier = classes[i];
            int classNode = putNode(NODE_CLASS, classesNode, doc);
            putAttrValue(ATTR_CLASS_REF, classifier.getName(), classNode);
        }
        
        // add views
        ICcmModelElement[] views = ccmPackage.getOwnedElements(ICcmView.class);

        // Each view is written as a class reference to its root view class, in the same classes
        // element. The reader tells views from classes by the root tag of each loaded definition.
        for (int i = 0; i < views.length; i++)
        {
            ICcmView view = (ICcmView) views[i];
            int classNode = putNode(NODE_CLASS, classesNode, doc);
            putAttrValue(ATTR_CLASS_REF, view.getRootViewClass().getName(), classNode);
        }

        return packageNode;
    }
}
