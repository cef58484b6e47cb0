package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmNamespace;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;

/**
 * Base implementation of ICcmModelElement.
 */
public abstract class CcmModelElement
    implements ICcmModelElement
{
    /** Property name for the Java details. */
    protected static final String PROP_JAVA_DETAILS = "java";
    /** Name of the element. */
    private String m_name;
    /** Database name of the element. */
    private String m_DBName;
    /** SOAP namespace of the element. */
    private String m_SOAPName;
    /** Java name of the element. */
    private String m_JavaName;
    /** Namespace to which the element belongs. */
    private ICcmNamespace m_namespace;
    /** Notes specified on the element. */
    private String m_notes;

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getName()
     */
    public String getName()
    {
        // Returns the raw name with no fallback; the DB, SOAP and Java name getters all fall back
        // to this value when their own name is unset.
        return m_name;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getNotes()
     */
    public String getNotes()
    {
        return m_notes;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getPackage()
     */
    public ICcmPackage getPackage()
    {
        // Only valid while the namespace is a package or null. Any other namespace makes this cast
        // throw ClassCastException, which is why view classes override this method.
        return (ICcmPackage) m_namespace;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getJavaName(boolean)
     */
    public String getJavaName(boolean fullQualified)
    {
        // An explicit Java name wins over the plain name, and the package prefix is applied to
        // either one.
        String javaName = m_JavaName == null ? m_name : m_JavaName;
        if (fullQualified)
        {
            // The prefix comes from the package's own unqualified Java name. For example, name
            // "Customer" in a package with Java name "orders" gives "orders.Customer".
            ICcmPackage ccmPackage = getPackage();
            if (ccmPackage != null)
            {
                String javaPackage = ccmPackage.getJavaName(false);
                // A null or empty package Java name leaves the result unqualified rather than
                // producing a leading dot.
                if (javaPackage != null && javaPackage.length() > 0)
                    javaName = javaPackage + "." + javaName;
            }
        }
        return javaName;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getSOAPName()
     */
    public String getSOAPName()
    {
        // Falls back to the plain name when no SOAP name is set.
        return m_SOAPName == null ? m_name : m_SOAPName;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getSOAPNamespace()
     */
    public String getSOAPNamespace()
    {
        return m_SOAPName;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getDBName()
     */
    public String getDBName()
    {
        // Falls back to the plain name when no database name is set.
        return m_DBName == null ? m_name : m_DBName;
    }

    /**
     * Set the name of the element.
     * 
     * @param name The name to set.
     */
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * Set the database name of the element.
     * 
     * @param name The database name to set.
     */
    public void setDBName(String name)
    {
        m_DBName = name;
    }

    /**
     * Set the Java name of the element.
     * 
     * @param javaName The Java name to set.
     */
    public void setJavaName(String javaName)
    {
        m_JavaName = javaName;
    }

    /**
     * Set the notes of the element.
     * 
     * @param notes The notes to set.
     */
    public void setNotes(String notes)
    {
        m_notes = notes;
    }

    /**
     * setPackage.
     * 
     * @param ccmPackage
     */
    public void setPackage(ICcmPackage ccmPackage)
    {
        // Packages and views share the single namespace field, so this replaces any namespace set
        // earlier.
        setNamespace(ccmPackage);
    }

    /**
     * getEffectiveJavaName.
     * 
     * @return String
     */
    public String getEffectiveJavaName()
    {
        // Goes through getName() rather than the field, so a subclass override of getName()
        // affects this fallback.
        return m_JavaName == null ? getName() : m_JavaName;
    }

    /**
     * Set the SOAP namespace to the element.
     * 
     * @param name The SOAP namespace to set.
     */
    public void setSOAPName(String name)
    {
        m_SOAPName = name;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getNamespace()
     */
    public ICcmNamespace getNamespace()
    {
        return m_namespace;
    }

    /**
     * Set the namespace to which the element belongs.
     * 
     * @param namespace The namespace containing the element.
     */
    public void setNamespace(ICcmNamespace namespace)
    {
        m_namespace = namespace;
    }
} // class CcmModelElement
