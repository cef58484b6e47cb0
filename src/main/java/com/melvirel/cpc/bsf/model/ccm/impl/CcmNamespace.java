package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmNamespace;

import java.util.Vector;

/**
 * Implementation of ICcmNamespace.
 */
public class CcmNamespace extends CcmModelElement
    implements ICcmNamespace
{
    /** Elements that are owned by the namespace.  */
    private Vector m_ownedElements = new Vector();

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmNamespace#getOwnedElement(java.lang.String,
     *      java.lang.Class)
     */
    public ICcmModelElement getOwnedElement(String ownedElementName, Class ownedElementClass)
    {
        return findOwnedElement(ownedElementName, ownedElementClass);
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmNamespace#getOwnedElements(java.lang.Class)
     */
    public ICcmModelElement[] getOwnedElements(Class ownedElementClass)
    {
        Vector ownedElements;
        // With no class filter, every owned element is returned. The copy into a new array below
        // keeps callers from changing the internal vector.
        if (ownedElementClass == null)
        {
            ownedElements = m_ownedElements;
        }
        else
        {
            ownedElements = new Vector();
            int nrOwnedElements = m_ownedElements.size();
            // The results keep insertion order.
            for ( int i = 0; i < nrOwnedElements; i++)
            {
                ICcmModelElement ownedElement = (ICcmModelElement) m_ownedElements.elementAt(i);
                if (ownedElementClass == null ||
                    ownedElementClass.isAssignableFrom(ownedElement.getClass()))
                {
                    ownedElements.addElement(ownedElement);
                }
            }
        }
        ICcmModelElement result[] = new ICcmModelElement[ownedElements.size()];
        ownedElements.copyInto(result);
        return result;
    }

    /**
     * Find the owned element with the specified name and class in the namespace.
     * 
     * @param ownedElementName The name of the owned element.
     * @param ownedElementClass The class of the owned element.
     * @return The owned element or null if not found.
     */
    private ICcmModelElement findOwnedElement(String ownedElementName, Class ownedElementClass)
    {
        // A linear scan returns the first match. A null name throws NullPointerException.
        int nrOwnedElements = m_ownedElements.size();
        for ( int i = 0; i < nrOwnedElements; i++)
        {
            ICcmModelElement ownedElement = (ICcmModelElement) m_ownedElements.elementAt(i);
            // Names match ignoring case, so "Order" and "ORDER" are the same element. The class
            // filter also accepts subclasses of the requested class.
            if (ownedElementName.equalsIgnoreCase(ownedElement.getName()) &&
                (ownedElementClass == null || ownedElementClass.isAssignableFrom(ownedElement.getClass())))
            {
                return ownedElement;
            }
        }
        return null;
    }

    /**
     * Add an element that is owned by the namespace.
     * 
     * @param element The element to add.
     */
    public void addOwnedElement(ICcmModelElement element)
    {
        String name = element.getName();
        // A duplicate is a case-insensitive name match whose existing element is of the new
        // element's class or a subclass of it. Elements of unrelated classes may share a name.
        if (getOwnedElement(name, element.getClass()) != null)
        {
            throw new IllegalArgumentException("Element  '" + name + "' (class " + element.getClass() +
                                               " already exists in package '" + getName() + "'");
        }
        // Nothing is added when the check above throws, so a rejected element leaves the namespace
        // unchanged.
        m_ownedElements.addElement(element);
    }

    /**
     * Remove an element that is owned by the namespace.
     * 
     * @param element The element to remove.
     */
    public void removeOwnedElement(ICcmModelElement element)
    {
        // Removes the first entry equal to the element. Nothing happens when it is not owned.
        m_ownedElements.remove(element);
    }
} // class CcmNamespace
