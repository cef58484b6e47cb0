/*
 * Base for classifiers that owns three name-keyed lists: attributes, operations and association
 * ends. Backend type and info strings are kept beside them. Each add method rejects duplicates
 * through a private linear search. Attribute lookup can also walk up the inheritance chain that
 * getInheritsFrom derives from the parent generalization, and addAttribute uses that wider search.
 * The array getters return copies in insertion order, and the remove methods drop matching objects
 * silently.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmGeneralization;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;

import java.util.Vector;

public abstract class CcmClassifier extends CcmGeneralizableElement implements ICcmClassifier
{
    private Vector m_associationEnds = new Vector();
    private Vector m_attributes = new Vector();
    private Vector m_operations = new Vector();
    private String m_backEndType;
    private String m_backEndInfo;

    public ICcmAttribute getAttribute(String attributeName)
    {
        // Searches only this classifier's own attributes, not inherited ones.
        return findAttribute(attributeName, false);
    }

    public ICcmAttribute getAttribute(String attributeName, boolean includeInheritsFrom)
    {
        return findAttribute(attributeName, includeInheritsFrom);
    }

    public ICcmAttribute[] getAttributes()
    {
        ICcmAttribute[] attrs = new ICcmAttribute[m_attributes.size()];
        m_attributes.copyInto(attrs);
        return attrs;
    }

    public void addAttribute(ICcmAttribute attribute)
    {
        String name = attribute.getName();
        // Includes ancestors in the duplicate check. For example, if A has "id" and B inherits
        // from A, B.addAttribute with "id" throws, though B.getAttribute("id") alone would return
        // null.
        if (findAttribute(name, true) != null)
        {
            throw new IllegalArgumentException("Already an attribute with name '" + name + "' in type '" + getName()
                                               + "'");
        }
        m_attributes.addElement(attribute);
    }

    public void removeAttribute(ICcmAttribute attribute)
    {
        m_attributes.remove(attribute);
    }

    private ICcmAttribute findAttribute(String attributeName, boolean includeInheritsFrom)
    {
        int nrAttributes = m_attributes.size();
        for (int i = 0; i < nrAttributes; i++)
        {
            ICcmAttribute attribute = (ICcmAttribute) m_attributes.elementAt(i);
            if (attributeName.equals(attribute.getName()))
            {
                return attribute;
            }
        }
        if (includeInheritsFrom)
        {
            // The parent is cast to CcmClassifier outside any try block, so the recursion needs
            // ancestors that are instances of this class. The walk ends where getInheritsFrom
            // yields null.
            CcmClassifier inheritsFrom = (CcmClassifier) getInheritsFrom();
            if (inheritsFrom != null)
                return inheritsFrom.findAttribute(attributeName, true);
        }
        return null;
    }

    public ICcmOperation getOperation(String operationName)
    {
        return findOperation(operationName);
    }

    public ICcmOperation[] getOperations()
    {
        ICcmOperation[] operations = new ICcmOperation[m_operations.size()];
        m_operations.copyInto(operations);
        return operations;
    }

    public void addOperation(ICcmOperation operation)
    {
        String name = operation.getName();
        // Operations are matched by name only, so two operations with the same name but different
        // parameters cannot both be added.
        if (findOperation(name) != null)
        {
            throw new IllegalArgumentException("Already an operation with name '" + name + "' in type '" + getName()
                                               + "'");
        }
        m_operations.addElement(operation);
    }

    private ICcmOperation findOperation(String operationName)
    {
        int nrOperations = m_operations.size();
        for (int i = 0; i < nrOperations; i++)
        {
            ICcmOperation operation = (ICcmOperation) m_operations.elementAt(i);
            if (operationName.equals(operation.getName()))
            {
                return operation;
            }
        }
        return null;
    }

    public void removeOperation(ICcmOperation operation)
    {
        m_operations.remove(operation);
    }

    public void addAssociation(ICcmAssociationEnd associationEnd)
    {
        String name = associationEnd.getName();
        // Passes the new end's own name to getAssociation, which compares it against the
        // opposite-end names of ends already held.
        if (getAssociation(name) != null)
        {
            throw new IllegalArgumentException("Already a association with name '" + name + "' in type '" + getName()
                                               + "'");
        }
        m_associationEnds.addElement(associationEnd);
    }

    public void removeAssociation(ICcmAssociationEnd associationEnd)
    {
        m_associationEnds.remove(associationEnd);
    }

    private ICcmAssociationEnd findAssociationEnd(String associationName)
    {
        int nrAssociations = m_associationEnds.size();
        for (int i = 0; i < nrAssociations; i++)
        {
            ICcmAssociationEnd associationEnd = (ICcmAssociationEnd) m_associationEnds.elementAt(i);
            // Matches on the opposite end's name but returns the locally held end. For
            // CcmAssociationEnd this goes through its association, so stored ends must already be
            // wired into an association before any lookup or add.
            if (associationName.equals(associationEnd.getOtherAssociationEnd().getName()))
            {
                return associationEnd;
            }
        }
        return null;
    }

    public ICcmAssociationEnd getAssociation(String associationEndName)
    {
        return findAssociationEnd(associationEndName);
    }

    public ICcmAssociationEnd[] getAssociations()
    {
        ICcmAssociationEnd[] associationEnds = new ICcmAssociationEnd[m_associationEnds.size()];
        m_associationEnds.copyInto(associationEnds);
        return associationEnds;
    }

    public void setBackEndType(String backEndType)
    {
        this.m_backEndType = backEndType;
    }

    public void setBackEndInfo(String backEndInfo)
    {
        this.m_backEndInfo = backEndInfo;
    }

    public String getBackEndType()
    {
        return m_backEndType;
    }

    public String getBackEndInfo()
    {
        return m_backEndInfo;
    }

    public ICcmClassifier getInheritsFrom()
    {
        try
        {
            // Null when this classifier has no parent generalization. A parent that is not an
            // ICcmClassifier is turned into null by the catch below.
            ICcmGeneralization gen = getParentGeneralization();
            return gen == null ? null : (ICcmClassifier) gen.getParent();
        }
        catch (ClassCastException exception)
        {
            return null;
        }
    }

    // Uses the element's own SOAP namespace, falling back to the package's SOAP name.
    public String getSOAPName()
    {
        String namespace = super.getSOAPNamespace();
        if (namespace != null)
        {
            return namespace;
        }
        // If there is neither a namespace nor a package, the result is null.
        ICcmPackage ccmPackage = getPackage();
        if (ccmPackage == null)
        {
            return null;
        }
        return ccmPackage.getSOAPName();
    }
}
