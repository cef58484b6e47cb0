package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;

/**
 * Implementation of ICcmOperation.
 */
public class CcmOperation extends CcmBehavioralFeature
    implements ICcmOperation
{
    /** Flag defining if the opertion is abstract. */
    private boolean m_abstract;
    /** Flag defining if the operation has a SOAP interface. */
    private boolean m_hasSOAPInterface;
    /** The Java implementation method of the operation. */
    private int m_javaImplementation;
    /** The SOAP result format of the SOAP method. */
    private int m_SOAPResultFormat;
    /** Flag defining if the operation has a start transcation. */
    private int m_startTransaction;
    
    /**
     * @see ICcmOperation#getHasSOAPInterface()
     */
    public boolean getHasSOAPInterface()
    {
        // The boolean and int settings default to false and 0 until their setters are called.
        return m_hasSOAPInterface;
    }

    /**
     * @see ICcmOperation#isAbstract()
     */
    public boolean isAbstract()
    {
        return m_abstract;
    }

    /**
     * @see ICcmOperation#getSOAPResultFormat()
     */
    public int getSOAPResultFormat()
    {
        return m_SOAPResultFormat;
    }

    /**
     * @see ICcmOperation#startTransaction()
     */
    public int startTransaction()
    {
        return m_startTransaction;
    }

    /**
     * @see ICcmOperation#getJavaImplementation()
     */
    public int getJavaImplementation()
    {
        return m_javaImplementation;
    }

    /**
     * Set the operation is abstract flag.
     * 
     * @param isAbstract The abstract flag to set.
     */
    public void setAbstract(boolean isAbstract)
    {
        m_abstract = isAbstract;
    }

    /**
     * Set the operation has SOAP interface flag.
     * 
     * @param hasSOAPInterface The hasSOAPInterface flag to set.
     */
    public void setHasSOAPInterface(boolean hasSOAPInterface)
    {
        m_hasSOAPInterface = hasSOAPInterface;
    }

    /**
     * Set the Java implementation method for the operation.
     * 
     * @param javaImplementation The javaImplementation to set.
     */
    public void setJavaImplementation(int javaImplementation)
    {
        m_javaImplementation = javaImplementation;
    }

    /**
     * Set the SOAP result format.
     * 
     * @param resultFormat The SOAP result format to set.
     */
    public void setSOAPResultFormat(int resultFormat)
    {
        m_SOAPResultFormat = resultFormat;
    }

    /**
     * Set if the operation starts a transaction.
     * 
     * @param startTransaction The startTransaction flag to set.
     */
    public void setStartTransaction(int startTransaction)
    {
        m_startTransaction = startTransaction;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmModelElement#getSOAPName()
     */
    public String getSOAPName()
    {
        // The inherited lookup already falls back to the plain name. That result, or an explicit
        // SOAP name equal to the plain name, is capitalised below.
        String soapName = super.getSOAPName();
        if (soapName == null || soapName.equals(getName()))
        {
            soapName = getName();
            // Only the first character is upper-cased; the rest is kept as is. For example,
            // "placeOrder" becomes "PlaceOrder". An explicit SOAP name that differs from the name
            // is returned untouched.
            if (Character.isLowerCase(soapName.charAt(0)))
            {
                soapName = Character.toUpperCase(soapName.charAt(0)) + soapName.substring(1);
            }
        }
        return soapName;
    }
} // class CcmOperation
