/*
 * Models a binary association by holding its two ends in a fixed-size array. setConnections
 * replaces both ends at once and accepts only length 2. getConnection reads one end by position.
 * getOtherConnection finds the opposite end by object identity, which
 * CcmAssociationEnd.getOtherAssociationEnd relies on.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

public class CcmAssociation extends CcmRelationship implements ICcmAssociation
{
    /**
     * Starts as two empty slots, so both ends read as null until setConnections is called.
     */
    ICcmAssociationEnd[] m_connections = new CcmAssociationEnd[2];

    public ICcmAssociationEnd getConnection(int id)
    {
        // Only indexes 0 and 1 are valid; for example, -1 or 2 fall through to the exception.
        if (id >= 0 && id < m_connections.length)
        {
            return m_connections[id];
        }

        CcmRepositoryException ccmEx = new CcmRepositoryException("Invalid ID '" + id + "' for getAssociationEnd");
        ccmEx.setLocalizableMessage(WsAppServerAlertMessages.INVALID_ID_FOR_GET_ASSOCIATION_END, id);
        throw ccmEx;
    }

    public void setConnections(ICcmAssociationEnd[] connections)
    {
        // The length check makes getOtherConnection's fixed slots 0 and 1 always exist.
        if (connections.length != 2)
        {
            CcmRepositoryException ccmEx = new CcmRepositoryException("Supports only AssociationEnds[2]; passed length = " + connections.length);
            ccmEx.setLocalizableMessage(WsAppServerAlertMessages.EXCEEDED_ASSOCIATION_ENDS_LENGTH, "" + connections.length);
            throw ccmEx;
        }
        // The caller's array itself is stored, so getConnections hands back the same array.
        m_connections = connections;
    }

    public ICcmAssociationEnd [] getConnections()
    {
        return m_connections;
    }

    /**
     * Uses ==, not equals, so thisConnection must be the very object in a slot; any other object
     * gives null.
     */
    public ICcmAssociationEnd getOtherConnection(CcmAssociationEnd thisConnection)
    {
        return (thisConnection == m_connections[0]) ? m_connections[1]
                : (thisConnection == m_connections[1]) ? m_connections[0] : null;
    }
}
