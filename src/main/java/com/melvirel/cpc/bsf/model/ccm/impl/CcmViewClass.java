package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.ccm.RepositoryException;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmNamespace;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmQueryDef;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

/**
 * Implementation of ICcmViewClass.
 */
public class CcmViewClass extends CcmClass
    implements ICcmViewClass
{
    /** The class from which the view class was derived (in some cases). */
    private ICcmClass m_derivedFromClass;
    /** Flag set when the view class is by reference. */
    private boolean m_byReference;
    /** The type of the view class. */
    private int m_classType;
    /** The query of the view class. */
    private ICcmQueryDef m_queryDef;
    
    /**
     * @see ICcmViewClass#getDerivedFromClass()
     */
    public ICcmClass getDerivedFromClass()
    {
        // Null unless set. Only some view classes are derived from a class.
        return m_derivedFromClass;
    }

    /**
     * Set the optional class from which the view was derived.
     *  
     * @param mappedClass The class that was the root of the view class.
     */
    public void setDerivedFromClass(ICcmClass mappedClass)
    {
        m_derivedFromClass = mappedClass;
    }

    /**
     * getByReference.
     * @return boolean
     */
    public boolean getByReference()
    {
        return m_byReference;
    }

    /**
     * setByReference.
     * @param byReference
     */
    public void setByReference(boolean byReference)
    {
        m_byReference = byReference;
    }

    /**
     * @see ICcmViewClass#getView()
     */
    public ICcmView getView()
    {
        // Only valid while the namespace is a view or null. With a package as namespace this cast
        // throws ClassCastException.
        return (ICcmView) getNamespace();
    }

    /**
     * Set the view to which the view class belongs.
     * 
     * @param view The view containing the view class.
     */
    public void setView(ICcmView view)
    {
        // Shares the namespace field with setPackage, so setting the view replaces any package set
        // earlier.
        setNamespace(view);
    }

    /**
     * @see ICcmViewClass#getPackage()
     */
    public ICcmPackage getPackage()
    {
        ICcmNamespace namespace = getNamespace();
        ICcmPackage ccmPackage;
        // A view class may sit directly in a package or inside a view. A null namespace yields a
        // null package.
        if ( namespace == null || namespace instanceof ICcmPackage )
        {
            ccmPackage = (ICcmPackage)namespace;
        }
        else if (namespace instanceof ICcmView)
        {
            // Inside a view, the package is taken from the view itself.
            ccmPackage = ((ICcmView)namespace).getPackage();
        }
        else
        {
            // Any other namespace type is rejected with a localizable message naming its class,
            // rather than guessing a package.
            RepositoryException exception = new RepositoryException("Unknown implementation of ICcmNamespace: " + namespace.getClass().getName());
            exception.setLocalizableMessage(WsAppServerAlertMessages.UNKNOWN_IMPLEMENTATION_OF_ICCMNAMESPACE, namespace.getClass().getName());
            throw exception;
        }
        
        return ccmPackage;
    }

    /**
     * Constructor to create a CCM view class.
     * 
     * @param classType The class type of the view class.
     */
    public CcmViewClass(int classType)
    {
    	// The class type is fixed at construction; no setter changes it later.
    	m_classType = classType;
    }
    
    /**
     * @see ICcmViewClass#getClassType()
     */
    public int getClassType()
    {
    	return m_classType;
    }
    
    /**
     * @see ICcmViewClass#getQuery()
     */
    public ICcmQueryDef getQuery()
    {
    	return m_queryDef;
    }
    
    /** 
     * setQuery.
     * @param queryDef
     */
    public void setQuery(ICcmQueryDef queryDef)
    {
        // Null until set. The reference is stored, not copied.
        m_queryDef = queryDef;
    }
} // class CcmViewClass
