package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;

/**
 * Implementation of the ICcmPackage interface.
 */
public class CcmPackage extends CcmNamespace
    implements ICcmPackage
{
    /** Destination source directory of the Java classes of the package. */
    private String m_javaSrcDir;
    /** Destination binary directory of the Java classes of the package. */
    private String m_javaBinDir;

    /**
     * Add the specified class to the package.
     * 
     * @param ccmClass The class to add to the package.
     */
    public void addClass(ICcmClassifier ccmClass)
    {
        // Inherits the namespace duplicate rule: a class whose name matches an existing class
        // ignoring case throws IllegalArgumentException.
        super.addOwnedElement(ccmClass);
    }

    /**
     * Return the class with the requested name in the package.
     * 
     * @param className The name of the class.
     * @return The return class if found otherwise null.
     */
    public ICcmClassifier getClass(String className)
    {
        // This lookup ignores case and matches any owned element implementing ICcmClassifier. It
        // overloads Object.getClass() by arity, not overrides it.
        return (ICcmClassifier) super.getOwnedElement(className, ICcmClassifier.class);
    }

    /**
     * Return all classes in the package
     * 
     * @return All classes in the package.
     */
    public ICcmClassifier[] getClasses()
    {
        // Only classifier elements are returned, in insertion order, copied into an array typed
        // for callers.
        ICcmModelElement[] modelElements = super.getOwnedElements(ICcmClassifier.class);
        ICcmClassifier classes[] = new ICcmClassifier[modelElements.length];
        for (int i = 0; i < modelElements.length; i++)
            classes[i] = (ICcmClassifier) modelElements[i];
        return classes;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // The SOAP name falls back to the plain name, so this never shows a null SOAP part unless
        // the name itself is null.
        return "CcmPackage[" + getName() + ";" + getSOAPName() + "]";
    }

    /**
     * Get the source directory of the package classes.
     * 
     * @return The source directory of the package classes.
     */
    public String getJavaSrcDir()
    {
        // The source and binary directories are stored as given. Both are null until set.
        return m_javaSrcDir;
    }

    /**
     * Get the binary directory of the package classes.
     * 
     * @return The binary directory of the package classes.
     */
    public String getJavaBinDir()
    {
        return m_javaBinDir;
    }

    /**
     * Set the binary directory of the package classes.
     * 
     * @param javaBinDir The binary directory to set.
     */
    public void setJavaBinDir(String javaBinDir)
    {
        m_javaBinDir = javaBinDir;
    }

    /**
     * Set the source directory of the package classes.
     * 
     * @param javaSrcDir The source directory to set.
     */
    public void setJavaSrcDir(String javaSrcDir)
    {
        m_javaSrcDir = javaSrcDir;
    }
} // class CcmPackage
