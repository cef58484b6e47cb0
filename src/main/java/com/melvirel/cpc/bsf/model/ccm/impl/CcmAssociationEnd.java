/*
 * Holds one side of an association: the participating classifier, multiplicity, navigation and
 * aggregation settings, and the key attributes that join it to the other side. Setters fill the
 * fields and the association back-reference. getOtherAssociationEnd asks that association for the
 * opposite end. getAttributes picks the joining attributes from the foreign key, the index
 * attributes or the unique key, in that order of preference.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmForeignKeyAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;

public class CcmAssociationEnd extends CcmModelElement implements ICcmAssociationEnd
{
    private boolean m_ordered;
    private boolean m_navigable;
    /**
     * Aggregation, changeability and visibility are plain ints compared against constants such as
     * AGGREGATION_NONE from the interface.
     */
    private int m_aggregation;
    private int m_changeability;
    private int m_visibility;
    private ICcmAssociation m_association;
    private ICcmClassifier m_participant;
    private ICcmMultiplicityRange m_multiplicity;
    /**
     * When true, getAttributes takes its result from m_foreignKeyAttributes, whatever the
     * aggregation.
     */
    private boolean m_hasForeignKey;
    private ICcmForeignKeyAttribute[] m_foreignKeyAttributes;
    /**
     * Read by getAttributes only when aggregation is AGGREGATION_NONE and there is no foreign key.
     */
    private ICcmAttribute[] m_indexAttributes;
    /**
     * Read by getAttributes only for ends that have an aggregation other than AGGREGATION_NONE and
     * no foreign key.
     */
    private ICcmIndex m_uniqueKey;

    public ICcmMultiplicityRange getMultiplicity()
    {
        return m_multiplicity;
    }

    public ICcmAssociation getAssociation()
    {
        return m_association;
    }

    public ICcmClassifier getParticipant()
    {
        return m_participant;
    }

    public boolean isNavigable()
    {
        return m_navigable;
    }

    public boolean isOrdered()
    {
        return m_ordered;
    }

    public int getAggregation()
    {
        return m_aggregation;
    }

    public int getChangeability()
    {
        return m_changeability;
    }

    public int getVisibility()
    {
        return m_visibility;
    }

    public ICcmAssociationEnd getOtherAssociationEnd()
    {
        // The association must be set first, since a null association throws NullPointerException
        // here. The result is null if this object is not one of the association's two stored ends.
        return getAssociation().getOtherConnection(this);
    }

    public void setAggregation(int aggregation)
    {
        m_aggregation = aggregation;
    }

    public void setMultiplicity(ICcmMultiplicityRange multiplicity)
    {
        m_multiplicity = multiplicity;
    }

    public String toString()
    {
        // A missing multiplicity prints as "null" through string concatenation.
        return "AssociationEnd[" + getName() + ";" + getMultiplicity() + "]";
    }

    public void setAssociation(ICcmAssociation association)
    {
        m_association = association;
    }

    public void setChangeability(int changeability)
    {
        m_changeability = changeability;
    }

    public void setNavigable(boolean navigable)
    {
        m_navigable = navigable;
    }

    public void setOrdered(boolean ordered)
    {
        m_ordered = ordered;
    }

    public void setParticipant(ICcmClassifier participant)
    {
        m_participant = participant;
    }

    public void setVisibility(int visibility)
    {
        m_visibility = visibility;
    }

    public boolean hasForeignKey()
    {
        return m_hasForeignKey;
    }

    public void setHasForeignKey(boolean hasForeignKey)
    {
        this.m_hasForeignKey = hasForeignKey;
    }

    public ICcmIndex getUniqueKey()
    {
        return m_uniqueKey;
    }

    public ICcmForeignKeyAttribute[] getForeignKeyAttributes()
    {
        return m_foreignKeyAttributes;
    }

    public void setForeignKeyAttributes(ICcmForeignKeyAttribute[] foreignKeyAttributes)
    {
        this.m_foreignKeyAttributes = foreignKeyAttributes;
    }

    public void setIndexAttributes(ICcmAttribute[] indexAttributes)
    {
        m_indexAttributes = indexAttributes;
    }

    public void setUniqueKey(ICcmIndex uniqueKey)
    {
        this.m_uniqueKey = uniqueKey;
    }

    public ICcmAttribute[] getAttributes()
    {
        // The foreign-key branch needs setForeignKeyAttributes to have been called, because the
        // array length is read directly. For example, two foreign-key attributes give a new
        // two-element array of their attributes in array order; the sequence numbers are not
        // consulted.
        if (hasForeignKey())
        {
            ICcmForeignKeyAttribute[] foreignKeyAttributes = getForeignKeyAttributes();
            ICcmAttribute[] attributes = new ICcmAttribute[foreignKeyAttributes.length];
            for (int i = 0; i < foreignKeyAttributes.length; i++)
            {
                attributes[i] = foreignKeyAttributes[i].getAttribute();
            }
            return attributes;
        }
        else if (m_aggregation == AGGREGATION_NONE)
        {
            // Returns the stored array as it was set, which is null if setIndexAttributes was
            // never called.
            return m_indexAttributes;
        }
        else
        {
            ICcmIndex uniqueKey = getUniqueKey();
            // With an aggregation set but no unique key, control falls through to the final null.
            if (uniqueKey != null)
            {
                return getUniqueKey().getAttributes();
            }
        }
        return null;
    }
}
