package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.ccm.io.QueryDef;
import com.melvirel.cpc.bsf.model.ccm.ICcmQueryDef;

/**
 * Implementation of a query definition for a view class.
 */
public class CcmQueryDef
    implements ICcmQueryDef
{
    /** Select statement for the query. */
    private String m_select;
    /**
     * From statement for the query.
     */
    private String m_from;
    /**
     * Where statement for the query.
     */
    private String m_where;
    /** Group by statement for the query. */
    private String m_groupby;
    /** Order by statement for the query. */
    private String m_orderby;
    /** Having statement for the query. */
    private String m_having;

    /**
     * create a CCM query definition from an I/O query definition.
     *
     * @param queryDef  I/O query definition.
     */
    public CcmQueryDef(QueryDef queryDef) {
        // Each clause is copied as given, including nulls, with no trimming or validation. A null
        // queryDef throws NullPointerException.
        setSelect(queryDef.getSelect());
        setFrom(queryDef.getFrom());
        setWhere(queryDef.getWhere());
        setGroupby(queryDef.getGroupby());
        setHaving(queryDef.getHaving());
        setOrderby(queryDef.getOrderby());
    }

    /** 
     * create an empty CCM query definition.
     */  
    public CcmQueryDef() {
    }
    
    /**
     * @see ICcmQueryDef#getFrom()
     */
    public String getFrom()
    {
        // The clauses are plain strings and are not assembled into a statement here. A null clause
        // means the clause is absent.
        return m_from;
    }

    /**
     * setFrom.
     *
     * @param from  from clause string.
     */
    public final void setFrom(String from)
    {
        // The setters are final because the copying constructor calls them. Keeping them final
        // stops a subclass override from running on a half-built object.
        m_from = from;
    }

    /**
     * @see ICcmQueryDef#getGroupby()
     */
    public String getGroupby()
    {
        return m_groupby;
    }
    /**
     * setGroupby.
     *
     * @param groupby  groupby clause string.
     */
    public final void setGroupby(String groupby)
    {
        m_groupby = groupby;
    }

    /**
     * @see ICcmQueryDef#getHaving()
     */
    public String getHaving()
    {
        return m_having;
    }

    /**
     * setHaving.
     *
     * @param having  having clause string.
     */
    public final void setHaving(String having)
    {
        m_having = having;
    }

    /**
     * @see ICcmQueryDef#getOrderby()
     */
    public String getOrderby()
    {
        return m_orderby;
    }

    /**
     * setOrderby.
     *
     * @param orderby  orderby clause string.
     */
    public final void setOrderby(String orderby)
    {
        m_orderby = orderby;
    }

    /**
     * @see ICcmQueryDef#getSelect()
     */
    public String getSelect()
    {
        return m_select;
    }

    /**
     * setSelect.
     *
     * @param select  select clause string.
     */
    public final void setSelect(String select)
    {
        m_select = select;
    }

    /**
     * @see ICcmQueryDef#getWhere()
     */
    public String getWhere()
    {
        return m_where;
    }

    /**
     * setWhere.
     *
     * @param where  where clause string.
     */
    public final void setWhere(String where)
    {
        m_where = where;
    }

} // class CcmQueryDef
