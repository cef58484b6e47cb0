package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.ILocalizableString;
import com.eibus.localization.IStringResource;

import javax.xml.namespace.QName;

/**
 * This exception represents a SOAPFault. It is used by the methods to explicitly
 * throw a SOAPFault.
 */

public class WSAppsSOAPFault extends Exception
{

    /**
     * These start empty, but actor and detail can become null because the constructors assign them
     * unchecked.
     */
    private String faultCode = "";
    private String faultString = "";
    private String actor = "";
    private String detail = "";
    /**
     * Set only by the QName constructor; null for string fault codes.
     */
    private QName qName = null;
    private IStringResource messageId = null;
    private Object[] messageParameters = null;
    /**
     * True only for faults built from a QName and a message resource.
     */
    private boolean isLocalizable = false;

    /**
     * Constructs a SOAPFault with the given faultcode, faultstring, actor and
     * detail.
     * 
     * @param faultCode
     *            The faultcode.
     * @param faultString
     *            The fault string.
     * @param actor
     *            The actor.
     * @param detail
     *            The detail xml as a string.
     * 
     * @exception NullPointerException
     *                If no fault string is passed, or if there is no fault
     *                code.
     */
    public WSAppsSOAPFault(String faultCode, String faultString, String actor, String detail)
    {
        // Sets the exception message to the faultCode.
        super(faultCode);
        // The exception message is set to the fault code before these checks, because super must
        // come first. Blank means empty after trim, so a code of only spaces is rejected.
        if (faultCode == null || faultCode.trim().equals(""))
        {
            // NullPointerException is thrown for blank values too, as the constructor
            // documentation states.
            throw new NullPointerException("Cannot create SOAP fault without fault code");
        }
        if (faultString == null || faultString.trim().equals(""))
        {
            throw new NullPointerException("Cannot create SOAP fault without fault string");
        }
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.actor = actor;
        this.detail = detail;
    }
    /**
     * Constructs a SOAPFault with the given faultcode, faultstring, actor and
     * detail.
     * 
     * @param faultCode
     *            The faultcode.
     * @param faultString
     *            The fault string.
     * @param actor
     *            The actor.
     * @param detail
     *            The detail xml as a string.
     * @param messageParams The parameters for the localizable message.
     * 
     * @exception NullPointerException
     *                If no fault string is passed, or if there is no fault
     *                code.
     */
    public WSAppsSOAPFault(String faultCode, String actor, String detail, ILocalizableString faultString, Object ... messageParams)
    {
        // Formats before delegating. isLocalizable stays false and no message ID or parameters are
        // kept, unlike the QName constructor.
        this(faultCode, Message.format(faultString, messageParams), actor, detail);
    }

    /**
     * Constructs a SOAPFault with the given faultcode, faultstring, actor and
     * detail.
     * 
     * @param faultCode
     *            The faultcode.
     * @param faultString
     *            The fault string.
     * @param actor
     *            The actor.
     * @param detail
     *            The detail xml as a string.
     * @param messageParams The parameters for the localizable message.
     * 
     * @exception IllegalArgumentException
     *                If the qname object is null or the local part of it is
     *                null or empty string, or if no fault string is passed.
     */
    public WSAppsSOAPFault(QName faultCode, String actor, String detail, IStringResource faultString, Object ... messageParams)
    {
        // There is no explicit super call, so getMessage() is null for QName faults; the code is
        // available only through getFaultCode().
        this.qName = faultCode;
        // Only a null or empty local part is rejected. Whitespace is not trimmed here.
        if (qName == null || qName.getLocalPart() == null || qName.getLocalPart().equals(""))
        {
            throw new IllegalArgumentException("QName cannot be null");
        }

        if (faultString == null)
        {
            throw new IllegalArgumentException("Cannot create SOAP fault without fault string");
        }
        this.isLocalizable = true;
        // Only the local part becomes the fault code. The namespace remains reachable through
        // getQName().
        this.faultCode = faultCode.getLocalPart();
        this.actor = actor;
        this.detail = detail;
        
        // The formatted text is stored, and the resource and raw parameters are kept for rendering
        // in another locale.
        this.faultString = Message.format(faultString, messageParams);
        this.messageId = faultString;
        this.messageParameters = messageParams;
    }

    /**
     * Returns the fault code in the SOAPFault.
     * 
     * @return The fault code.
     */
    public String getFaultCode()
    {
        return this.faultCode;
    }

    /**
     * Returns the fault string in the SOAPFault.
     * 
     * @return The fault string.
     */
    public String getFaultString()
    {
        return this.faultString;
    }

    /**
     * Returns the actor in the SOAPFault.
     * 
     * @return The actor.
     */
    public String getActor()
    {
        return this.actor;
    }

    /**
     * Returns the detail in the SOAPFault.
     * 
     * @return The detail.
     */
    public String getDetail()
    {
        return this.detail;
    }

    /**
     * Returns the qName for the fault.
     * 
     * @return The QName.
     */
    public QName getQName()
    {
        return this.qName;
    }
    /**
     * Returns the messageID for this SOAPFault.
     * @return the message ID.
     */
    public IStringResource getMessageID()
    {
        return this.messageId;
    }
    /**
     * Returns the message parameters of the message.
     */
    public Object[] getParameters()
    {
        return this.messageParameters;
    }
    /**
     *  Returns whether or not the SOAPFault has been constructed using a messageID or not.
     *  @return <code>true</code> if the WsAppsSOAPFault is constructed with messageID.
     *          <code>false</code> if not.
     */
    public boolean isLocalizable()
    {
        return isLocalizable;
    }
    /**
     * The tostring implementation.
     * 
     * @see java.lang.Object#toString()
     * @return String.
     */
    public String toString()
    {
        // Only code and string are included. Actor, detail and the message ID are left out.
        return "\nFault Code :\t" + this.faultCode + "\nFault String :\t"
                + this.faultString;
    }

}
