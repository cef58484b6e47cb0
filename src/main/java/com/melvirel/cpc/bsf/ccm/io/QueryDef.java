package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.ccm.RepositoryException;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmQueryDef;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmQueryDef;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

import java.util.Vector;

/**
 * Helps to create a query definition, i.e. select, from, where, groupby, having, orderby.
 */
public class QueryDef
{
    /**
     * Keywords are lower case; makeString puts each between single spaces in fixed SQL clause
     * order.
     */
    static final String KW_SELECT = "select";
    static final String KW_FROM = "from";
    static final String KW_WHERE = "where";
    static final String KW_GROUPBY = "group by";
    static final String KW_HAVING = "having";
    static final String KW_ORDERBY = "order by";

    /**
     * Stays null until a public setter is called; makeQueryDef never sets it.
     */
    private CcmQueryDef m_queryDef;
    private ICcmClass   m_ccmClass;
    private ICcmClass   m_tableClass;
    
    private String m_select;
    private String m_from;
    private String m_where;
    private String m_groupby;
    private String m_having;
    private String m_orderby;
    
    public QueryDef(ICcmClass ccmClass)
    {
        this (ccmClass, null);
    }
    
    private QueryDef(ICcmClass ccmClass, ICcmClass tableClass)
    {
        m_ccmClass = ccmClass;
        // A null table class falls back to the class itself, so the inherited form then queries
        // the class's own table.
        m_tableClass = tableClass == null ? ccmClass : tableClass;
    }
    
    public static QueryDef makeQueryDef(ICcmClass ccmClass)
    {
        // With the class as its own table class, the inherited form builds the same query as the
        // direct form.
        return makeQueryDef(ccmClass, ccmClass);
    }
    
    public static QueryDef makeQueryDef(ICcmClass ccmClass, ICcmClass tableClass)
    {
        // Classes that are no view classes are treated as direct.
        int classType = ICcmViewClass.TYPE_DB_DIRECT;
        if (ccmClass instanceof ICcmViewClass) {
            ICcmViewClass queryClass = (ICcmViewClass) ccmClass;
            classType = queryClass.getClassType();
        }
        QueryDef qd = new QueryDef(ccmClass, tableClass);
        switch (classType) {
            case ICcmViewClass.TYPE_DB_DIRECT:
                qd.makeQueryForTypeDirect();
                break;
            case ICcmViewClass.TYPE_INHERITS:
                qd.makeQueryForTypeInherited();
                break;
            case ICcmViewClass.TYPE_DB_QUERY:
                qd.makeQueryForTypeQuery();
                break;
            case ICcmViewClass.TYPE_DB_DERIVED:
                qd.makeQueryForTypeDerived();
                break;
            default:
            {
                // Any class type outside the four handled ones is rejected with a localizable
                // message naming the class and the type.
                RepositoryException exception = new RepositoryException(
                        "Cannot define query for class " + ccmClass.getName() + ", classType=" + classType);
                exception.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_DEFINE_QUERY_FOR_CLASS,
                                                ccmClass.getName(), classType);
                throw exception;
            }
        }
        return qd;
    }
    
    /**
     * Get the attribute m_queryDef
     *
     * @return  The attribute m_queryDef
     */
    public CcmQueryDef getQueryDef()
    {
        return m_queryDef;
    }

    /**
     * Get the attribute m_ccmClass
     *
     * @return  The attribute m_ccmClass
     */
    private ICcmClass getCcmClass()
    {
        return m_ccmClass;
    }

    private void makeQueryForTypeDirect()
    {
        // Compose the query for elements of class type direct.
        setSelect("*");
        setFrom(addQuotes(getTableName(getCcmClass())));
        setWhere(null);
        setGroupby(null);
        setHaving(null);
        setOrderby(null);
    }
    
    private void makeQueryForTypeInherited()
    {
        // Compose the query for elements of class type inherited, using the table class.
        setSelect("*");
        setFrom(addQuotes(getTableName(m_tableClass)));
        setWhere(null);
        setGroupby(null);
        setHaving(null);
        setOrderby(null);
    }
    
    private void makeQueryForTypeQuery() 
    {
        // User-written clauses are taken as given; only their double quotes are escaped, matching
        // the form addQuotes produces.
        ICcmQueryDef queryDef = ((ICcmViewClass)getCcmClass()).getQuery();
        setSelect(handleQuotes(queryDef.getSelect()));
        setFrom(handleQuotes(queryDef.getFrom()));        
        setWhere(handleQuotes(queryDef.getWhere()));
        setGroupby(handleQuotes(queryDef.getGroupby()));        
        setHaving(handleQuotes(queryDef.getHaving()));
        setOrderby(handleQuotes(queryDef.getOrderby()));
    }

    protected void makeQueryForTypeDerived()
    {
        // Compose the query for elements of class type derived.
        ICcmViewClass ccmClass = (ICcmViewClass)getCcmClass();
        StringBuffer sbSelect = new StringBuffer();
        StringBuffer sbFrom = new StringBuffer();
        StringBuffer sbWhere = new StringBuffer();
        // Doubles as "at least one join condition written": the WHERE clause stays null when no
        // association qualifies.
        boolean separatorWhere = false;

        // Gather all attributes of all involved classes.
        // With the select clause all mapped attributes will combined.
        // An attribute is mapped, if it's linked to the root class attibute.
        addAttributesToSelect(ccmClass, sbSelect, false);
    
        // Fill the FROM clause.
        ICcmClass realBaseClass = Helper.getBaseClass(ccmClass);
        sbFrom.append(addQuotes(getTableName(realBaseClass)));
        ICcmAssociationEnd[] associationEnds = ccmClass.getAssociations();
        for (int i = 0; i < associationEnds.length; i++) {
            ICcmAssociationEnd associationEnd = associationEnds[i];
            // Only associations that are derived, required on the other end and an aggregation on
            // either end are joined into FROM.
            if (isDerivedAssociation(associationEnd) && isRequired(associationEnd) && isAggregation(associationEnd)) 
            {
                // Get the derived class.
                ICcmViewClass innerClass = (ICcmViewClass)associationEnd.getOtherAssociationEnd().getParticipant();
                // Add the attributes to the SELECT clause.
                addAttributesToSelect(innerClass, sbSelect, true);
                sbFrom.append(", ");
                // Add the table name to the FROM clause.
                ICcmClass realInnerBaseClass = Helper.getBaseClass(innerClass);
                sbFrom.append(addQuotes(getTableName(realInnerBaseClass)));
               
                // Create the join condition for every attribute of the association end.
                ICcmAssociation derivedFromAssociaton = ((ICcmViewClassAssociation)associationEnd.getAssociation()).getDerivedFromAssociation();
                // Connection 0 is taken as this side of the source association; its attributes
                // give the local join columns.
                ICcmAssociationEnd thisEnd = derivedFromAssociaton.getConnection(0);
                ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();
                ICcmAttribute[] localColumns = thisEnd.getAttributes();
                ICcmAttribute[] remoteColumns = otherEnd.getAttributes();
                // Columns are paired by index, so the local list must be at least as long as the
                // remote list or the lookup fails.
                for (int j = 0; j < remoteColumns.length; j++) {
                    // Generate the join condition.
                    separatorWhere = addSeparator(separatorWhere, sbWhere, " and ");
                    ICcmAttribute localAttribute = localColumns[j];
                    ICcmAttribute remoteAttribute = remoteColumns[j];
                    // The names in the WHERE clause must be surrounded by the quotes, if case-sensitive.
                    String localName = getColumnName(localAttribute, true, true);
                    String remoteName = getColumnName(remoteAttribute, true, true);
                    sbWhere.append(localName);
                    sbWhere.append(" = ");
                    sbWhere.append(remoteName);
                }
            }
        }
    
        setSelect(sbSelect.toString());
        setFrom(sbFrom.toString());
        // GROUP BY, HAVING and ORDER BY are never set here and stay null on the new object.
        setWhere(separatorWhere ? sbWhere.toString() : null);
    }

    /**
     * Can be used to compose the query to retrieve all required attributes of another class.
     */
    static QueryDef makeQueryForLoadAssociatedData(ICcmClass viewClass, ICcmAttribute[] selectAttributes, 
                    ICcmAttribute locals[], ICcmAttribute remotes[])
    {
        // The caller must pass locals at least as long as remotes; the two arrays are paired by
        // index below.
        QueryDef qd = new QueryDef(viewClass);

        if (selectAttributes == null) 
        {
            qd.setSelect("*");
        } 
        else 
        {
            // Initialize a comma separated list of all attributes of class 'viewClass'.
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < selectAttributes.length; j++) 
            {
                ICcmAttribute attribute = selectAttributes[j];
                // Attributes that are not view class attributes, or have no derived-from
                // attribute, are left out of the column list.
                if(attribute instanceof ICcmViewClassAttribute)
                {
                    ICcmViewClassAttribute cva = (ICcmViewClassAttribute)attribute;
                    ICcmAttribute derivedFromAttribute = cva.getDerivedFromAttribute();
                    if(derivedFromAttribute != null)
                    {
                     // derived from a repository attribute
                     String name = attribute.getName();
                     if(!name.equals(derivedFromAttribute.getName()))
                     {
                      // A renamed attribute selects the source column under its own name, e.g.
                      // source "Code", view "Key" gives \"Code\" as \"Key\".
                      name = addQuotes(getColumnName(derivedFromAttribute))+" as " + addQuotes(name);
                     }
                     else
                    {
                      name = addQuotes(name);
                     }
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(name);
                    }
                }
             
            }
            qd.setSelect(sb.toString());
        }
        ICcmClass classForQuery = viewClass;
        // The table comes from the derived-from class when present, otherwise from the class
        // itself, with getTableName then resolving base classes.
        if (viewClass instanceof ICcmViewClass)
        {
         // try to get the "derived from" class
         ICcmClass derived = ((ICcmViewClass)viewClass).getDerivedFromClass();
         if(derived != null)
         {
           classForQuery = derived;
         }
        }
        qd.setFrom(addQuotes(getTableName(classForQuery))); 
        StringBuffer sb = new StringBuffer();
        // Each condition binds a named parameter, e.g. remote "Id", local "OwnerId" gives \"Id\" =
        // :OwnerId; empty arrays give a blank WHERE, which reads back as null.
        for (int j = 0; j < remotes.length; j++) 
        {
            String columnName = getColumnName(remotes[j]);
            String paramName = getParamName(locals[j]);
            sb.append(addQuotes(columnName) + " = :" + paramName);
            if (j < (remotes.length-1)) 
            {
                sb.append(" and ");
            }
        }
        qd.setWhere(sb.toString());
        qd.setGroupby(null);
        qd.setOrderby(null);
        return qd;
    }
    
    /**
     * Add the mapped attributes to the select clause.
     * An attribute is mapped, if it's derived from an attribute of the root class.
     * @param ccmClass
     * @param sbSelect
     * @param separatorSelect
     */
    private void addAttributesToSelect(ICcmViewClass ccmClass, StringBuffer sbSelect, boolean separatorSelect)
    {
        // The separatorSelect parameter is a local copy; its changes are not passed back to the
        // caller.
        ICcmAttribute[] attributes = ccmClass.getAttributes();
        // for all attributes, find their repository attribute.
        for (int i = 0; i < attributes.length; i++) 
        {
            ICcmAttribute attribute = attributes[i];
            ICcmAttribute linkedAttribute = null;
            // get the attribute's repository attribute and create the select clause.
            if(attribute instanceof ICcmViewClassAttribute 
               && ((linkedAttribute = ((ICcmViewClassAttribute)attribute).getDerivedFromAttribute()) != null)
               && isMappedToRootAttribute(linkedAttribute))
            {
                // the attribute is mapped to the attribute of the root class.
                separatorSelect = addSeparator(separatorSelect, sbSelect, ", ");
                String linkedAttributeName = linkedAttribute.getName();
                String attributeName = attribute.getName();
                sbSelect.append(getColumnName(linkedAttribute, true, true));
                if (!linkedAttributeName.equals(attributeName)) 
                {
                    // The alias is appended without quotes, e.g. \"T\".\"Name\" AS Label.
                    sbSelect.append(" AS ");
                    sbSelect.append(attributeName);
                }
           }
        }
    }
    
    /**
     * Checks if the given attribute is mapped to the associated attribute in root class.
     * @param attribute
     * @return
     */
    private boolean isMappedToRootAttribute(ICcmAttribute attribute)
    {
        // The chain is followed to its end: true only if it ends on a non-view attribute, false if
        // it ends on a view attribute with no source.
        if (attribute != null)
        {
            if (attribute instanceof ICcmViewClassAttribute)
            {
                 ICcmAttribute derivedFrom = ((ICcmViewClassAttribute)attribute).getDerivedFromAttribute();
                 if (derivedFrom != null)
                 {
                    // Recursively call the current method for the derived attributes.
                    return isMappedToRootAttribute(derivedFrom);
                 }
                 else
                 {
                     return false;
                 }
            }
            else
            {
                // we are in root attribute
                return true;
            }
        }
        // attribute is null
        return false;
    }
    
	public static ICcmAttribute[] getUnMappedAttributesOfClass(ICcmClass ccmClass)
	{
		// Returns null both for non-view classes and when nothing is unmapped; never an empty
		// array.
		if((ccmClass != null) && (ccmClass instanceof ICcmViewClass))
		{
			// if the given class is a view class, load all unmapped attributes and send back.
			Vector unMappedAttributes = new Vector();
			// A view class whose base chain ends without a base class gives a null root, and then
			// nothing is collected.
			ICcmClass rootClass = getRootClass(ccmClass);
			loadUnMappedAttributes(ccmClass, rootClass, unMappedAttributes);
			ICcmAttribute unmappedAttributesArray[] = null;
			if(unMappedAttributes != null && unMappedAttributes.size() > 0)
			{
				unmappedAttributesArray = new ICcmAttribute[unMappedAttributes.size()];
				for(int i=0;i<unMappedAttributes.size();i++)
				{
					unmappedAttributesArray[i] = (ICcmAttribute)unMappedAttributes.elementAt(i);
				}
			}
			unMappedAttributes = null;
			return unmappedAttributesArray;
		}
		else
		{
			// if the given class is a normal class, no mappings available.
			return null;
		}
	}
	
	public static boolean hasUnmappedAttributes(ICcmClass ccmClass)
	{
		ICcmAttribute unmappedAttributesArray[] = getUnMappedAttributesOfClass(ccmClass);
		// Relies on getUnMappedAttributesOfClass returning null rather than an empty array when
		// there is nothing to report.
		if(unmappedAttributesArray != null && unmappedAttributesArray.length > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private static void loadUnMappedAttributes(ICcmClass ccmClass, ICcmClass rootClass, Vector unMappedAttributes)
	{	
		if((ccmClass != null) && (rootClass != null) && (unMappedAttributes != null))
		{
			if(ccmClass instanceof ICcmViewClass)
			{
				ICcmAttribute viewAttribute[] = ((ICcmViewClass)ccmClass).getAttributes();
				if(viewAttribute != null && viewAttribute.length > 0)
				{
					for(int i=0;i<viewAttribute.length;i++)
					{
						// The same attribute is passed twice: the first stays the one recorded,
						// the second walks the derived-from chain.
						_loadUnMappedAttributes(viewAttribute[i], viewAttribute[i], rootClass, unMappedAttributes);
					}
				}
			}
		}
	}
	
	private static void _loadUnMappedAttributes(ICcmAttribute origAttribute, ICcmAttribute attribute, ICcmClass rootClass, Vector unMappedAttributes)
	{
		if((origAttribute != null) && (attribute != null)  && (rootClass != null) && (unMappedAttributes != null))
		{
			if(attribute instanceof ICcmViewClassAttribute)
			{
				// if attribute is a view class attribute, then check for its derived attribute and recursively call the current method for the same.
				ICcmAttribute linkedAttribute = ((ICcmViewClassAttribute)attribute).getDerivedFromAttribute();
				if(linkedAttribute != null)
				{
					// found upper level derived attribute, call the recursive operation.
					_loadUnMappedAttributes(origAttribute, linkedAttribute, rootClass, unMappedAttributes);
				}
				else
				{
					// need to check if this is original attribute of root class. If not, store in unMappedAttributes list
					ICcmClassifier ownerClass = attribute.getOwner();
					if(ownerClass instanceof ICcmClass)
					{
						// Compared by identity; owners that are not classes are never recorded.
						if(ownerClass != rootClass)
						{
							unMappedAttributes.addElement(origAttribute);
						}
					}
				}
			}
			else
			{
				// attribute is an original attribute. So, need to check if this is original attribute of root class. If not, store in unMappedAttributes list
				ICcmClassifier ownerClass = attribute.getOwner();
				if(ownerClass instanceof ICcmClass)
				{
					if(ownerClass != rootClass)
					{
						unMappedAttributes.addElement(origAttribute);
					}
				}
			}
		}
	}
	
    /**
     * Follows base classes until a non-view class; a view class with no base class gives null, and
     * null input gives null.
     */
    public static ICcmClass getRootClass(ICcmClass ccmClass)
    {
        // defaulted to the passed current class
        ICcmClass rootClass = ccmClass;
        
        if(rootClass != null)
        {
        	if(rootClass instanceof ICcmViewClass)
        	{
        		ICcmClass derivedClass = Helper.getBaseClass((ICcmViewClass)rootClass);
        		if(derivedClass != null)
        		{
        			return getRootClass(derivedClass);
        		}
        		else
        		{
        			return derivedClass;
        		}
        	}
        	else
        	{
        		// this is the root class
        		return rootClass;
        	}
        }
        return rootClass;
    }

    /**
     * Get the name of the table for the given class. 
     */
    public static String getTableName(ICcmClass ccmClass)
    {
        // The table is the one of the deepest base class; ccmClass must not be null.
        if(ccmClass instanceof ICcmViewClass)
        {
         ICcmClass derivedFromClass = Helper.getBaseClass((ICcmViewClass)ccmClass);
         if(derivedFromClass != null)
         {
          return(getTableName(derivedFromClass));
         }
        }
        String tableName = ccmClass.getName();
        // Replace the placeholders by the special characters.
        tableName = Helper.replacePlaceHolderBySpecialChar(tableName);
        return tableName;
    }

    /**
     * Get the name of the column for the given attribute.
     */
    static String getColumnName(ICcmAttribute attribute)
    {
        String columnName = attribute.getName();
        // Replace the placeholders by the special characters.
        columnName = Helper.replacePlaceHolderBySpecialChar(columnName);
        return columnName;
    }
    
    /**
     * Get the name of the column for the given attribute.
     */
    static String getColumnName(ICcmAttribute attribute, boolean prefixWithTableName, boolean usedInQueryText)
    {
        String columnName = "";

        // A derived view attribute is resolved to the end of its chain first, so both the column
        // name and the owner come from that last attribute.
        if (attribute instanceof ICcmViewClassAttribute) 
        {
            ICcmAttribute derivedAttribute = ((ICcmViewClassAttribute)attribute).getDerivedFromAttribute();
            if(derivedAttribute != null)
            {
                // The view attribute is derived from the original one. Thus get the column name of that original.
                return getColumnName(derivedAttribute, prefixWithTableName, usedInQueryText);
            }

            // A view attribute with no source uses its field name, not its attribute name; a null
            // field name is returned as null without quotes or prefix.
            columnName = ((ICcmViewClassAttribute)attribute).getFieldName();
        }
        else
        {
            columnName = attribute.getName();
        }
        
        // Put the attribute name in quotes, if required.
        if (columnName != null) 
        {
            if (usedInQueryText) 
            {
                // The name may be used in a query text, thus it's case-sensitive and must be in quotes.
                columnName = addQuotes(columnName);
            }
            if (prefixWithTableName) 
            {
                // Prefix it with the name of the attributes owning class.
                String tableName = "";
                // The owner must be an ICcmClass here, or the cast throws.
                ICcmClass ccmClass = (ICcmClass)attribute.getOwner();
                if (ccmClass instanceof ICcmViewClass) 
                {
                    ICcmClass derivedFromClass = Helper.getBaseClass((ICcmViewClass)ccmClass);
                    if(derivedFromClass != null)
                    {
                        ccmClass = derivedFromClass;
                        tableName = getTableName(ccmClass);
                    }
                    else if (attribute instanceof ICcmViewClassAttribute)
                    {
                        // workaround: use the table name set on the view class attribute itself.
                        ICcmViewClassAttribute cva = (ICcmViewClassAttribute)attribute;
                        tableName = cva.getTableName();
                    }
                }
                else
                {
                	tableName = getTableName(ccmClass);
                }
                // A null or empty table name leaves the column unprefixed; otherwise, e.g.,
                // \"T\".\"C\" when used in query text.
                if (tableName != null && !"".equals(tableName)) 
                {
                    if (usedInQueryText) 
                    {
                        // The table name in a query text is case-sensitive, thus it's in quotes.
                        tableName = addQuotes(tableName);
                    }
                    columnName = tableName + "." + columnName;
                }
            }
        }
        return columnName;
    }
    
    /**
     * Get the name of the parameter used in an SQL query.
     */
    static String getParamName(ICcmAttribute attribute)
    {
        return attribute.getName();
    }
    
    /**
     * Check, if the given association is derived from another one.
     * @param associationEnd
     * @return
     */
    static boolean isDerivedAssociation(ICcmAssociationEnd associationEnd) 
    {
        ICcmAssociation association = associationEnd.getAssociation();
        if (association instanceof ICcmViewClassAssociation) 
        {
            return ((ICcmViewClassAssociation)association).getDerivedFromAssociation() != null;
        }
        return false;
    }
    
    /**
     * Check, if the one of the parts of the given association is an aggregation.
     * @param associationEnd
     * @return
     */
    static boolean isAggregation(ICcmAssociationEnd associationEnd)
    {
        // True if either end carries any aggregation kind.
        return (associationEnd.getAggregation() != ICcmAssociationEnd.AGGREGATION_NONE) || 
               (associationEnd.getOtherAssociationEnd().getAggregation() != ICcmAssociationEnd.AGGREGATION_NONE); 
    }
    
    static boolean isRequired(ICcmAssociationEnd associationEnd)
    {
        // Required means the other end's multiplicity has a lower bound of at least one.
        return associationEnd.getOtherAssociationEnd().getMultiplicity().getLowerBound() > 0;
    }
    
    private boolean addSeparator(boolean separatorNeeded, StringBuffer sb, String separator)
    {
        // Separator is needed before the next item, if one ore more items already there.
        if (separatorNeeded)
            sb.append(separator);
        // Always true, so the first call appends nothing and every later call appends the
        // separator.
        return true;
    }
    
    private static String addQuotes(String name)
    {
        // The quote is written as backslash plus double quote, the same form handleQuotes
        // produces.
        return "\\\"" + name + "\\\"";
    }

    private static String handleQuotes(String statement)
    {
        if (statement != null)
            statement = statement.replaceAll("\\\"", "\\\\\"");
        return statement;
    }
    
    @Override
    public String toString()
    {
        return makeString();
    }
    
    public String makeString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(KW_SELECT);
        sb.append(' ');
        sb.append(getSelect());
        sb.append(' ');
        sb.append(KW_FROM);
        sb.append(' ');
        sb.append(getFrom());
        if (getWhere() != null) 
        {
            sb.append(' ');
            sb.append(KW_WHERE);
            sb.append(' ');
            sb.append(getWhere());
        }
        if (getGroupby() != null) 
        {
            sb.append(' ');
            sb.append(KW_GROUPBY);
            sb.append(' ');
            sb.append(getGroupby());
            // HAVING is written only together with GROUP BY and is dropped otherwise.
            if (getHaving() != null) 
            {
                sb.append(' ');
                sb.append(KW_HAVING);
                sb.append(' ');
                sb.append(getHaving());
            }
        }
        if (getOrderby() != null) 
        {
            sb.append(' ');
            sb.append(KW_ORDERBY);
            sb.append(' ');
            sb.append(getOrderby());
        }
        return sb.toString();
    }

    /**
     * @return Returns the from.
     */
    public String getFrom()
    {
        // The getters trim, and a blank clause reads back as null, which makes makeString omit it.
        return trimValue(m_from);
    }
    /**
     * @return Returns the groupby.
     */
    public String getGroupby()
    {
        return trimValue(m_groupby);
    }
    /**
     * @return Returns the having.
     */
    public String getHaving()
    {
        return trimValue(m_having);
    }
    /**
     * @return Returns the orderby.
     */
    public String getOrderby()
    {
        return trimValue(m_orderby);
    }
    /**
     * @return Returns the select.
     */
    public String getSelect()
    {
        return trimValue(m_select);
    }
    /**
     * @return Returns the where.
     */
    public String getWhere()
    {
        return trimValue(m_where);
    }
    /**
     * @param from The from to set.
     */
    public void setFrom(String from)
    {
        // The setters drop only '\n' characters, store the value untrimmed and keep null as null.
        m_from = removeChar(from, '\n');
    }
    
    /**
     * @param groupby The groupby to set.
     */
    public void setGroupby(String groupby)
    {
        m_groupby = removeChar(groupby, '\n');
    }
    /**
     * @param having The having to set.
     */
    public void setHaving(String having)
    {
        m_having = removeChar(having, '\n');
    }
    /**
     * @param orderby The orderby to set.
     */
    public void setOrderby(String orderby)
    {
        m_orderby = removeChar(orderby, '\n');
    }
    /**
     * @param select The select to set.
     */
    public void setSelect(String select)
    {
        m_select = removeChar(select, '\n');
    }
    /**
     * @param where The where to set.
     */
    public void setWhere(String where)
    {
        m_where = removeChar(where, '\n');
    }
	
	private String trimValue(String value)
	{
	    if (value != null) 
	    {
	        value = value.trim();
	        if (value.length() == 0) 
	        {
	            value = null;
	        }
	    }
	    return value;
	}

    private String removeChar(String str,char c)
    {
        if(str == null)
	    {
            return str;
	    }
        String r ="";
        for(int i = 0 ; i< str.length() ;i++)
        {
            if(str.charAt(i) == c)
            {
            	continue;
            }
            r += str.charAt(i);
        }
        return r;
    }
}
