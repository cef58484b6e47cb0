/*
 * A QueryObject that also carries outer and inner type names, given at construction, and an
 * association id set afterwards.
 */
package com.melvirel.cpc.bsf.busobject;

/**
 * Is the query object which can be used to construct an association.
 * */
public class AssociationQueryObject extends QueryObject {

    private String m_innerType;

    private String m_outerType;

    private String m_id;

    public AssociationQueryObject(String query, String outerType,
            String innerType) {
        super(query);
        m_outerType = outerType;
        m_innerType = innerType;
    }

    public String getOuterType() {
        return m_outerType;
    }

    public String getInnerType() {
        return m_innerType;
    }

    /**
     * The constructor does not set the id, so getAssociationId returns null until this is called.
     */
    public void setAssociationId(String id) {
        m_id = id;
    }

    public String getAssociationId() {
        return m_id;
    }
}
