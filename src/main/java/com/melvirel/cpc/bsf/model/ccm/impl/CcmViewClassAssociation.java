package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;

/**
 * 
 * Implements Ccm representation for view class associations.
 * 
 */
public class CcmViewClassAssociation extends CcmAssociation implements ICcmViewClassAssociation
{
    /**
     * The association this one is derived from. (by copying)
     */
    private ICcmAssociation m_derivedFromAssociation;
    /**
     * Specifies where this association is used in the view definition.
     */
    private int m_layout;

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation#getDerivedFromAssociation()
     */
    public ICcmAssociation getDerivedFromAssociation()
    {
        return m_derivedFromAssociation;
    }
    
    public void setDerivedFromAssociation( ICcmAssociation association )
    {
        m_derivedFromAssociation = association;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation#getLayout()
     */
    public int getLayout()
    {
        return m_layout;
    }
        
    public void setLayout( int layout ) 
    {
        m_layout = layout;
    }

    /**
     * This functions returns the associationend of the association this association is derived
     * of which matches the given associationend of the view.
     * 
     * @param associationEnd to match.
     * @return the matching associationend of the source association.
     */
    public ICcmAssociationEnd getDerivedFromAssociationEnd( ICcmAssociationEnd associationEnd )
    {
        ICcmAssociation derivedFromAssocation = this.getDerivedFromAssociation( );
        if ( derivedFromAssocation != null )
        {
            // An association has exactly two ends, at indices 0 and 1, and the end at the same
            // index on the source association is returned. Matching is by reference identity, not
            // equals().
            for ( int i = 0; i < 2; i++ )
            {
                if ( associationEnd ==  this.getConnection(i) )
                {
                    return derivedFromAssocation.getConnection( i );
                }
            }
        }
        // Null when there is no source association, or when the given end is not one of this
        // association's own ends.
        return null;
    }
}
