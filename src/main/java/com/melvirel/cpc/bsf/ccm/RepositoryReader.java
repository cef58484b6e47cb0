package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The RepositoryReader reads and parses XML documents containing design model definitions into a
 * CCM model.
 *
 */
public class RepositoryReader extends RepositoryIO
{
    private static final String TAG_CLASS = "class";
    private static final String TAG_VIEW = "view";

    /**
     * Maps a package name to its RepositoryPackage. Once a package is cached, getPackage no longer
     * reads it from the persistence layer.
     */
    private Hashtable m_packages = new Hashtable();

    /**
     * Construct a RepositoryReader.
     */
    public RepositoryReader()
    {
        // Runs once per reader, before any package is requested.
        StandardTypes.load(this);
    }

    /**
     * Return the package. Issues an applicationException if the package is not found or does not
     * exist and is not created.
     *
     * @param packageName The name of the package to be found/created.
     * @param create Whether or not to create the package if it does not exist.
     *
     * @return An instance of a CcmPackage.
     *
     * @throws RepositoryException on errors, for instance Package information not valid or Package
     *         inaccessible.
     */
    public CcmPackage getPackage(String packageName, boolean create)
    {
        CcmPackage ccmPackage = null;

        try
        {
            ccmPackage = (CcmPackage) getPackage(packageName);
        }
        catch (RepositoryException re)
        {
            // Without create, a missing or unreadable package propagates as an exception. With
            // create, the exception is swallowed and a new package is returned. That package is
            // not put into the cache.
            if (!create)
            {
                throw re;
            }
        }

        if (ccmPackage == null)
        {
            ccmPackage = new CcmPackage();
            ccmPackage.setName(packageName);
            // The SOAP name is the fixed namespace prefix followed by the package name.
            ccmPackage.setSOAPName("http://schemas.melvirel.com/xas/" + packageName);
        }

        return ccmPackage;
    }

    /**
     * Return the package. An application exception is raised if the package is not found or does not
     * exist and is not created.
     *
     * @param packageName The name of the package to be found/created.
     *
     * @return An instance of a CcmPackage.
     *
     * @throws RepositoryException on errors, for instance Package information not valid or Package
     *         inaccessible.
     */
    public ICcmPackage getPackage(String packageName) throws RepositoryException
    {
        RepositoryPackage repPackage = (RepositoryPackage) m_packages.get(packageName);

        if (repPackage == null)
        {
            repPackage = loadPackage(packageName);
        }

        // loadPackage puts the package into the cache, so later calls find it there.
        return repPackage.getPackage();
    }

    /**
     * Register an already existing package.
     *
     * @param ccmPackage The package to register.
     */
    public void addPackage(CcmPackage ccmPackage)
    {
        // Replaces any package already cached under the same name.
        m_packages.put(ccmPackage.getName(), new RepositoryPackage(ccmPackage));
    }

    /**
     * Load the package; remove the XML.
     *
     * @param packageName The name of the package to be found/created.
     *
     * @return The repository package instance.
     *
     * @throws RepositoryException on errors.
     */
    private RepositoryPackage loadPackage(String packageName) throws RepositoryException
    {
        int packageXML = readPackage(packageName);
        RepositoryPackage repPackage = new RepositoryPackage(packageXML, packageName);
        // The package is cached before its classes are read. Type names that refer back to this
        // package then resolve from the cache instead of loading it again.
        m_packages.put(packageName, repPackage);
        
        // read classes
        handleClassesInPackage(packageName, packageXML, repPackage);
        
        // read views
        handleViewsInPackage(packageName, packageXML, repPackage);

        // Frees the package XML. The class nodes were already freed at the end of
        // handleClassesInPackage.
        Node.delete(packageXML);
        packageXML = 0;

        return repPackage;
    }
    
    /**
     * Load the package from the given XML; remove the XML.
     *
     * @param packageXML The package XML.
     * @param packageName The name of the package.
     *
     * @return The repository package instance.
     *
     * @throws RepositoryException on errors.
     */
    public RepositoryPackage loadPackage(int packageXML, String packageName) throws RepositoryException
    {
        // The caller hands over packageXML. It is deleted before this method returns.
        RepositoryPackage repPackage = new RepositoryPackage(packageXML, packageName);
        m_packages.put(packageName, repPackage);
        
        // read classes
        handleClassesInPackage(packageName, packageXML, repPackage);
        
        // read views
        handleViewsInPackage(packageName, packageXML, repPackage);

        Node.delete(packageXML);
        packageXML = 0;

        return repPackage;
    }

    /**
     * Read the classes referenced by the package and resolve their attributes, indexes,
     * associations and methods.
     *
     * @param packageName The name of the package.
     * @param packageXML The package XML.
     * @param repPackage The repository package the classes are added to.
     *
     * @throws RepositoryException on errors.
     */
    private void handleClassesInPackage(String packageName, int packageXML, 
                                        RepositoryPackage repPackage)
    {
        // read classes
        int[] classes = Find.match(packageXML, RepositoryPackage.MATCH_CLASSES_CLASS);

        for (int i = 0; i < classes.length; i++)
        {
            int classRefXml = classes[i];
            String className = Node.getAttribute(classRefXml, RepositoryPackage.ATTR_CLASS_REF);
            // Every referenced definition is read here. Views are freed at once and read again by
            // handleViewsInPackage.
            int classXML = readClass(packageName, className);
            String rootTag = Node.getName(classXML);

            if (TAG_CLASS.equals(rootTag))
            {
                // The class XML stays alive until the cleanup loop below, because the later passes
                // read from it.
                RepositoryClass repClass = new RepositoryClass(classXML, repPackage.getPackage(), 
                                                               this, className);
                repPackage.addClass(repClass);
            }
            else
            {
                Node.delete(classXML);
            }
        }
        
        // handle attributes
        for (Enumeration attributeClasses = repPackage.getClasses(); 
                attributeClasses.hasMoreElements();)
        {
            // Each pass handles all classes before the next pass starts. So every class has its
            // attributes before indexes, associations and methods are handled; readParameterXML,
            // for example, looks up attributes of the class.
            RepositoryClass repClass = (RepositoryClass) attributeClasses.nextElement();
            repClass.handleAttributes(this);
        }
        
        // handle indexes
        for (Enumeration indexClasses = repPackage.getClasses();
                indexClasses.hasMoreElements();)
        {
            RepositoryClass repClass = (RepositoryClass) indexClasses.nextElement();
            repClass.handleIndexes(this);       
        }
        
        // handle associations
        for (Enumeration associationClasses = repPackage.getClasses(); 
                associationClasses.hasMoreElements();)
        {
            RepositoryClass repClass = (RepositoryClass) associationClasses.nextElement();
            repClass.handleAssociations(this);
        }

        // handle methods
        for (Enumeration methodClasses = repPackage.getClasses(); methodClasses.hasMoreElements();)
        {
            RepositoryClass repClass = (RepositoryClass) methodClasses.nextElement();
            repClass.handleMethods(this);
        }

        // cleanup classes
        for (Enumeration deleteClasses = repPackage.getClasses(); deleteClasses.hasMoreElements();)
        {
            RepositoryClass repClass = (RepositoryClass) deleteClasses.nextElement();
            // Frees the XML each RepositoryClass was built on. The classes stay registered, but
            // the node returned by their getXML is no longer valid.
            Node.delete(repClass.getXML());
        }
    }

    /**
     * Read the views referenced by the package.
     *
     * @param packageName The name of the package.
     * @param packageXML The package XML.
     * @param repPackage The repository package the views are added to.
     */
    private void handleViewsInPackage(String packageName, int packageXML, 
                                      RepositoryPackage repPackage)
    {
        // read views
        int[] classes = Find.match(packageXML, RepositoryPackage.MATCH_CLASSES_CLASS);
        
        for (int i = 0; i < classes.length; i++)
        {
            int classRefXml = classes[i];
            String className = Node.getAttribute(classRefXml, RepositoryPackage.ATTR_CLASS_REF);
            // Each definition is read a second time, after all classes are complete. Class
            // definitions are freed here without being used.
            int classXML = readClass(packageName, className);
            String rootTag = Node.getName(classXML);

            if (TAG_VIEW.equals(rootTag))
            {
                RepositoryView repView = new RepositoryView(classXML, repPackage.getPackage(),
                                                            this);
                repPackage.addView(repView);
            }

            Node.delete(classXML);
            classXML = 0;
        }
    }

    /**
     * Get the complete package XML (classes and views) from the repository.
     * @param packageName The name of the package.
     * @return The complete package XML.
     */
    public static int readPackage(String packageName)
    {
        // The caller becomes the owner of the returned node and deletes it when done, as
        // loadPackage does.
        return (PersistenceManager.getReader().getPackageContent(packageName));
    }

    /**
     * Get the XML of a class or view from the repository.
     *
     * @param packageName The name of the package.
     * @param className The name of the class.
     *
     * @return The class XML.
     */
    public int readClass(String packageName, String className)
    {
        return (PersistenceManager.getReader().getClassContent(packageName, className));
    }
}
