/*
 * Prints an SQL SELECT rebuilt from a BSF view class. Columns come from view attributes that
 * derive from table attributes, the FROM list from the table the view derives from plus those of
 * its aggregated or composed inner views, and the WHERE clause from the column pairs of each inner
 * view's original association.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;

public class QueryWriter
{
	/**
	 * Print the query for a BSF view class
	 * @param ccmClass CCM Class
	 */
	public static void writeQuery(ICcmViewClass ccmClass)
	{
		// Classes for which Helper.getBaseClass returns null print nothing.
		if (Helper.getBaseClass(ccmClass) != null)
			generateQuery(ccmClass);
	}

	/**
	 * Create query for class
	 * @param ccmClass CCM Class
	 */
	private static void generateQuery(ICcmViewClass ccmClass)
	{
		StringBuffer sbSelect = new StringBuffer("SELECT ");
		StringBuffer sbFrom = new StringBuffer("\nFROM ");
		StringBuffer sbWhere = new StringBuffer("\nWHERE ");
		
		// Becomes true once a join condition is written; the WHERE text is appended only then.
		boolean separatorWhere = false;
		
		// false because the first column needs no leading comma.
		addAttributesToSelect(ccmClass,sbSelect,false);
		sbFrom.append(ccmClass.getDerivedFromClass().getName());

		ICcmAssociationEnd[] associationEnds = ccmClass.getAssociations();
		
		for (int i=0; i<associationEnds.length; i++)
		{
			ICcmAssociationEnd associationEnd = associationEnds[i];
			
			// Other associations contribute no columns, tables or join conditions.
			if ( ( associationEnd.getAggregation()==ICcmAssociationEnd.AGGREGATION_COMPOSITE 
					|| associationEnd.getAggregation()==ICcmAssociationEnd.AGGREGATION_AGGREGATE ) )
			{
				// add innerclass
				
				ICcmViewClass innerClass = (ICcmViewClass)associationEnd.getOtherAssociationEnd().getParticipant(); 
				
				// attributes
				addAttributesToSelect(innerClass,sbSelect,true);
				// from clause
				sbFrom.append(", ");
				sbFrom.append(innerClass.getDerivedFromClass().getName());
				
				// compute connection from the original association (point of view of main class)
				ICcmAssociation derivedFromAssociaton = 
					((ICcmViewClassAssociation)associationEnd.getAssociation()).getDerivedFromAssociation();
				
				ICcmAssociationEnd thisEnd = derivedFromAssociaton.getConnection(0);
				ICcmAssociationEnd otherEnd = thisEnd.getOtherAssociationEnd();
				
				ICcmAttribute[] localColumns = thisEnd.getAttributes();
				ICcmAttribute[] remoteColumns = otherEnd.getAttributes();
				
				// Columns are paired by index, so the local list must be at least as long as the
				// remote one; e.g. Orders.CustomerID with Customers.CustomerID gives
				// "Orders.CustomerID = Customers.CustomerID", and a second pair adds " AND "
				// before its condition.
				for ( int j=0; j<remoteColumns.length; j++ )
				{	
					separatorWhere = addSeparator(separatorWhere, sbWhere, " AND ");

					ICcmAttribute localAttribute = localColumns[j];
					ICcmAttribute remoteAttribute = remoteColumns[j];
					String localName = localAttribute.getOwner().getName()+"."+localAttribute.getName(); 
					String remoteName = remoteAttribute.getOwner().getName()+"."+remoteAttribute.getName(); 
					
					sbWhere.append( localName );
					sbWhere.append(" = ");
					sbWhere.append( remoteName );					
				}
			}
		}
		
		// E.g. "SELECT Orders.OrderID, Customers.CompanyName AS Name", then "FROM Orders,
		// Customers" and "WHERE Orders.CustomerID = Customers.CustomerID", each on a new line.
		sbSelect.append(sbFrom);
		if ( separatorWhere )
		  sbSelect.append(sbWhere);
		
		System.out.println("\n");
		System.out.println( sbSelect.toString() );
	}

    /**
     * Appends the derived attributes of the class to the select list
     */
    private static void addAttributesToSelect(ICcmViewClass ccmClass,StringBuffer sbSelect, boolean separatorSelect )
    {
        ICcmAttribute[] attributes = ccmClass.getAttributes();
		for ( int i=0; i<attributes.length; i++ )
		{
			ICcmAttribute attribute = attributes[i];
			
			ICcmAttribute linkedAttribute = null;
			
			// Attributes without a derived-from attribute, including those that are not view
			// attributes, are left out of the select list.
			if ( attribute instanceof ICcmViewClassAttribute &&  
				(linkedAttribute=((ICcmViewClassAttribute)attribute).getDerivedFromAttribute()) != null )
			{
			    separatorSelect = addSeparator(separatorSelect,sbSelect,", ");
			    
				String linkedAttributeName = linkedAttribute.getName();
				String attributeName = attribute.getName();
				
				sbSelect.append( linkedAttribute.getOwner().getName() );
				sbSelect.append( '.' );

				sbSelect.append( linkedAttributeName );
				// An alias is added only when the view renames the column, e.g. CompanyName
				// exposed as Name gives "Customers.CompanyName AS Name".
				if ( !linkedAttributeName.equals(attributeName) )
				{
					sbSelect.append(" AS ");
					sbSelect.append(attributeName);
				}
			}
		}
    }

	/**
     * Appends the separator if needed; afterwards a separator is always needed
     */
    private static boolean addSeparator(boolean separatorNeeded, StringBuffer sb, String separator)
    {
        if ( separatorNeeded )
        {
            sb.append(separator);
        }
        return true;
    }
}
