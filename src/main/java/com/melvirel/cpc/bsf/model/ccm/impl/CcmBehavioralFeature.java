/*
 * Describes an operation-like feature through an ordered list of named parameters, a separate
 * return parameter and a query flag. addParameter and removeParameter both look names up through
 * findParameter, which keeps names unique within the list. getParameters returns a snapshot array
 * in insertion order.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmBehavioralFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;

import java.util.Vector;

public class CcmBehavioralFeature extends CcmFeature implements ICcmBehavioralFeature
{
    /**
     * Keeps insertion order, which getParameters reproduces.
     */
    private Vector m_parameters = new Vector();
    private ICcmParameter m_returnParameter;
    private boolean m_query;

    public boolean isQuery()
    {
        return m_query;
    }

    public void setQuery(boolean query)
    {
        m_query = query;
    }

    public void addParameter(ICcmParameter parameter)
    {
        String parameterName = parameter.getName();
        // Rejects a second parameter with the same name, so findParameter's first match is the
        // only match.
        if (getParameter(parameterName) != null)
        {
            throw new IllegalArgumentException("Already an parameter with name '" + parameterName + "' in method '"
                                               + getName() + "'");
        }
        m_parameters.addElement(parameter);
    }

    public void removeParameter(ICcmParameter parameter)
    {
        String parameterName = parameter.getName();
        // The name must already be present. Removal then uses the Vector's equals-based removal of
        // the given object.
        if (getParameter(parameterName) == null)
        {
            throw new IllegalArgumentException("Parameter with name '" + parameterName + "' not found in method '"
                                               + getName() + "'");
        }
        m_parameters.removeElement(parameter);
    }

    private ICcmParameter findParameter(String parameterName)
    {
        int nrParameters = m_parameters.size();

        // Linear scan over the parameter list, comparing names with equals.
        for (int i = 0; i < nrParameters; i++)
        {
            ICcmParameter parameter = (ICcmParameter) m_parameters.elementAt(i);
            if (parameterName.equals(parameter.getName()))
            {
                return parameter;
            }
        }
        return null;
    }

    public ICcmParameter getParameter(String parameterName)
    {
        return findParameter(parameterName);
    }

    public ICcmParameter[] getParameters()
    {
        // Copies into a new array, so changing the returned array does not alter the parameter
        // list.
        ICcmParameter[] params = new ICcmParameter[m_parameters.size()];
        m_parameters.copyInto(params);
        return params;
    }

    public ICcmParameter getReturnParameter()
    {
        return m_returnParameter;
    }

    public void setReturnParameter(ICcmParameter returnParameter)
    {
        // The return parameter is kept apart from m_parameters and is not checked against
        // parameter names.
        m_returnParameter = returnParameter;
    }
}
