/*
 * Builds a query-based view class from an XML query definition and the column metadata that
 * validating that query returns. validateQuery turns the XML into a QueryDef string and sends it
 * as a SOAP "validate" request to the given data source. generateCcmClass takes the same query XML
 * plus that validation result, checks the class name and optional base class, and adds one
 * attribute per returned column tuple. Each attribute's table and field names are worked out by
 * parsing the SELECT clause text: comma splitting, " AS " aliases and table.* wildcards.
 */
package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.ccm.io.QueryDef;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmQueryDef;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClassAttribute;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.StringTokenizer;

public class QueryViewClassGenerator
{
	public static int validateQuery(int queryXML, String dataSource)
	{
		// The XML is rebuilt into a QueryDef here and again in generateCcmClass, so both calls see
		// the same select, from, where, groupby, having and orderby parts.
		QueryDef qd = makeQueryDef (queryXML);
		String query = qd.makeString ();
		
		String namespace = "http://schemas.melvirel.com/1.1/metadata/oledb";
		String methodName = "validate";
		String [] paramName = new String [] {"query"};
		Object [] paramValue = new Object [] {query};
		String receiver = dataSource;
		
		SOAPRequestObject request = new SOAPRequestObject (namespace, methodName, paramName, paramValue);
		request.setReceiver(receiver);		
		// The request goes to dataSource as receiver, and whatever execute yields is handed back
		// unchanged to the caller.
		return request.execute();
	}
	/**
	 * <b>Create Class based on query view definition</b>
	 * @param ccmPackage Package that receives the <b>view</b> class
	 * @param queryXML query view definition
	 * @param validateResultXML result of the query validation
	 * @param repository
	 * @return the created view class
	 */
	public static CcmClass generateCcmClass (CcmPackage ccmPackage,	int queryXML, int validateResultXML,RepositoryReader repository)
	{
		// The name gets the same placeholder encoding as attribute and table names, so "Order
		// Lines" is stored and looked up as "Order_x0020_Lines".
		String className = Node.getData (Find.firstMatch( queryXML,"fChild<name>"));
		className = Helper.replaceSpecialCharByPlaceHolder(className);
		
		// check if this class is existing in the "workpackage" containing the view
		ICcmClassifier cls = ccmPackage.getClass (className);
		// An existing class under the encoded name in this package stops generation with a
		// localizable error instead of replacing it.
		if (cls != null) {
		    RepositoryException e= new RepositoryException("Standard model '" + cls.getName() + "' can not be overwritten by custom model '" + className + "' in package '" + ccmPackage.getName() + "'");
		    e.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_OVERWRITE_STANDARD_MODEL_WITH_CUSTOM_MODEL, cls.getName(),className, ccmPackage.getName());
		    throw e;
		}
			
		
		CcmViewClass ccmClass = new CcmViewClass(ICcmViewClass.TYPE_DB_QUERY);		
		ccmClass.setName (className);
		QueryDef qd = makeQueryDef (queryXML);
		
		ccmClass.setQuery(new CcmQueryDef(qd));
		// When getData yields null for a missing derived child, the placeholder replace passes
		// null through and the base-class block is skipped.
		String derivedFrom = Node.getData (Find.firstMatch( queryXML,"fChild<derived>"));
		derivedFrom = Helper.replaceSpecialCharByPlaceHolder(derivedFrom);
		if (derivedFrom != null){
			ICcmClassifier  derivedFromClass = RepositoryType.getClassByName(derivedFrom,ccmPackage, repository);
			if (null==derivedFromClass){
			    RepositoryException e 
			        = new RepositoryException("Could not find Standard model '" + derivedFrom + "' in this package");
			    e.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_FIND_STANDARD_MODEL, derivedFrom);
			    throw e;
			}
			// The base must resolve through RepositoryType and must not itself be a view class;
			// only an ICcmClass base is recorded.
			if (derivedFromClass instanceof ICcmViewClass) {
			    RepositoryException e= new RepositoryException("'" + derivedFromClass.getName() + "' is not a Standard model in package '" + derivedFromClass.getPackage().getName() + "'.\r\r" +
			    "A query custom model can be derived only from a Standard model");
			    e.setLocalizableMessage(WsAppServerAlertMessages.QUERY_CUSTOM_MODEL_CAN_BE_DERIVED_ONLY_FROM_STANDARD_MODEL, derivedFromClass.getName(),derivedFromClass.getPackage().getName());
			    throw e;
			}
			if (derivedFromClass instanceof ICcmClass)	
				ccmClass.setDerivedFromClass((ICcmClass) derivedFromClass);
		}
		// This has to run after setQuery and setDerivedFromClass, because attribute building reads
		// the select text and the base class from ccmClass.
		makeClassFromValidateResult(ccmClass, validateResultXML, repository);
				
		// Any element still registered under the class name is removed first, so the new class
		// takes its place in the package.
		ICcmModelElement existing = ccmPackage.getOwnedElement(className, null);
		if (existing != null) {
            ccmPackage.removeOwnedElement(existing);
        }
		ccmPackage.addClass(ccmClass);
		ccmClass.setPackage(ccmPackage);

		return ccmClass;
	}
	/**
	 * Create Query object based on query node
	 * @param queryXML - Query node
	 * @return QueryDef - QueryDef object containing the query definition
	 */
	private static QueryDef makeQueryDef (int queryXML)
	{
		QueryDef qd = new QueryDef(null);
		// The "?<query>" pattern finds the query element at any depth, not only as a direct child.
		int queryNode = Find.firstMatch(queryXML,"?<query>");
		qd.setSelect (Node.getData (Find.firstMatch(queryNode,"fChild<select>")));
		qd.setFrom (Node.getData (Find.firstMatch(queryNode,"fChild<from>")));
		qd.setWhere (Node.getData (Find.firstMatch(queryNode,"fChild<where>")));
		qd.setGroupby (Node.getData (Find.firstMatch(queryNode,"fChild<groupby>")));
		qd.setHaving (Node.getData (Find.firstMatch(queryNode,"fChild<having>")));
		qd.setOrderby (Node.getData (Find.firstMatch(queryNode,"fChild<orderby>")));

		return qd;
	}
	/** Create ICcmClass based on validate result document
	 *
	 */
	static private CcmClass makeClassFromValidateResult (CcmViewClass ccmClass, int validateResult, RepositoryReader repository)

	{
		// Each tuple node in the validation result describes one result column and becomes one
		// attribute, in document order.
		int[] attributeNodes = Find.match(validateResult,"?<tuple>");
		for (int i = 0; i < attributeNodes.length; i++)
		{
			int attributeNode = attributeNodes[i];
			// get native name of attribute node
			String name = Node.getData (Find.firstMatch(attributeNode,"fChild<DBCOLUMN_NAME>"));

			// A column without a name, such as an unaliased expression, aborts the whole
			// generation with a localizable error.
			if(name == null)
			{
				WSAppServerRunTimeException wsAppServerRunTimeException = new WSAppServerRunTimeException("Name is not set (if required, use alias)");
				wsAppServerRunTimeException.setLocalizableMessage(WsAppServerAlertMessages.NAME_IS_NOT_SET_IN_QUERY_VIEW_CLASS_GENERATION);
				throw wsAppServerRunTimeException;
			}
			name = Helper.replaceSpecialCharByPlaceHolder(name);			
			String typeName = Node.getData (Find.firstMatch(attributeNode, "fChild<DBCOLUMN_TYPE>"));
			ICcmClassifier type = RepositoryType.getTypeByName(typeName, null, repository);
			int length      = getIntValue(attributeNode, "fChild<DBCOLUMN_COLUMNSIZE>");
			int precision   = getIntValue(attributeNode, "fChild<DBCOLUMN_PRECISION>");
			int scale       = getIntValue(attributeNode, "fChild<DBCOLUMN_SCALE>");
			ICcmClass derivedFromClass = ccmClass.getDerivedFromClass();
			ICcmAttribute derivedFromAttribute = null;
			String baseTable = Node.getData (Find.firstMatch( attributeNode,"fChild<DBCOLUMN_BASETABLENAME>"));
			baseTable = Helper.replaceSpecialCharByPlaceHolder(baseTable);
			// A base-class attribute is linked only when the column's encoded base table equals
			// the base class name and that class has an attribute of the same name.
			if (derivedFromClass != null && derivedFromClass.getName().equals(baseTable) )
				derivedFromAttribute = derivedFromClass.getAttribute(name);

				
			// Both branches create a CcmViewClassAttribute, so the casts further down hold.
			CcmAttribute attribute;
			if (derivedFromAttribute == null)
				attribute = new CcmViewClassAttribute();
			else
			{
				CcmViewClassAttribute viewClassAttribute = new CcmViewClassAttribute();
				viewClassAttribute.setDerivedFromAttribute(derivedFromAttribute);
				attribute = viewClassAttribute;
			}

			attribute.setName(name);
			attribute.setType(type);
			attribute.setLength(length);
			attribute.setPrecision(precision);
			attribute.setScale(scale);
			String selectStr = ccmClass.getQuery().getSelect();
			// The field name comes from the select text, not from the metadata, and may be null;
			// table and field are set only when non-blank.
			String fieldName = getColumnName(selectStr, baseTable, name);						
			String tableName = baseTable;
			if (tableName != null && tableName.trim().length() > 0)
				((CcmViewClassAttribute)attribute).setTableName(tableName);
			if (fieldName != null && fieldName.trim().length() > 0)
				((CcmViewClassAttribute)attribute).setFieldName(fieldName);
			ccmClass.addAttribute(attribute);
			attribute.setOwner(ccmClass);
		}
		return ccmClass;
	}

	/** Get integer value
	 *
	 */
	private static int getIntValue (int attributeNode, String match)
	{
		// Find.firstMatch gives 0 when the child is missing, which yields 0 here.
		int node = Find.firstMatch(attributeNode, match);
		if (node != 0)
		{
			// A child flagged null="true" also yields 0; otherwise the text must parse as an int,
			// or parseInt throws NumberFormatException.
			if (!"true".equalsIgnoreCase(Node.getAttribute(node, "null","false")))
			{
				return Integer.parseInt(Node.getData(node));
			}
		}
		return 0;
	}
	
	/*
	 * Gets actual column name 
	 */
	private static String getColumnName(String selectStr, String baseTable, String attributeName)
	{
		String fieldName = null;
		if(selectStr != null && selectStr.trim().length() > 0)
		{
			// Three shapes are handled: wildcard plus other columns, several plain columns, or a
			// lone wildcard. A single column without any comma matches none of these and gives
			// null.
			boolean hasAsterik = (selectStr.lastIndexOf("*") != -1) ? true : false;
			boolean hasMultipleFields = (selectStr.lastIndexOf(",") != -1) ? true : false;
			
			if(hasAsterik && hasMultipleFields)
			{
				// Select * case in query
				StringTokenizer commaToken = new StringTokenizer(selectStr, ",");
				if (commaToken.countTokens() > 0)
				{
					int j = 0;
					while(commaToken.hasMoreTokens())
					{
						String columnStr = commaToken.nextToken();
						if(columnStr != null && columnStr.trim().length() > 0)
						{
							if (columnStr.lastIndexOf("*") != -1)
							{
								// For "E.*, D.name" with baseTable "E", the token "E.*" has its
								// dot right before the star, so "E" matches and the attribute name
								// is returned. Tokens are not trimmed, so " D.*" would compare "
								// D" with its leading space.
								int indexOfDot = columnStr.lastIndexOf(".");
								int indexOfStar = columnStr.indexOf("*");
								
								if(indexOfDot != -1 && (indexOfDot+1) == indexOfStar)
								{
									String tableName = columnStr.substring(0, indexOfDot);
									if (tableName.equals(baseTable))
										return attributeName;
								}
								else if (columnStr.trim().equals("*"))
									return attributeName;
								else
								{
									String aliasName = getAliasName(columnStr);
									if (aliasName != null && aliasName.trim().equals(attributeName))
										return attributeName;
								}
							}
							else
							{
								// For a token like " E.name AS nm", the actual column is "name"
								// and the alias "nm"; a match on the alias returns "name".
								fieldName = getActualColumnName(columnStr);
								String aliasName = getAliasName(columnStr);
								if (aliasName != null && aliasName.trim().equals(attributeName)) 
									return fieldName;
								
								// Without an alias match, the text after the first dot is compared
								// directly; a token with no dot is compared whole, including any
								// leading space.
								fieldName = columnStr.substring( columnStr.indexOf(".")+1);
								if(fieldName != null && fieldName.trim().length() > 0 && fieldName.equals(attributeName))
									return fieldName;
							}
						}
						j++;
					}//while loop
				}
			}
			else if(!hasAsterik && hasMultipleFields)
			{
				//Select columnName1, ColumnName2 case in query
				StringTokenizer commaToken = new StringTokenizer(selectStr, ",");
				if (commaToken.countTokens() > 0)
				{
					int j = 0;
					while(commaToken.hasMoreTokens())
					{
						String columnStr = commaToken.nextToken();
						if(columnStr != null && columnStr.trim().length() > 0)
						{
							// The alias must be written with a space on each side of AS, in any
							// case; a tab-separated or quoted alias without AS falls to the
							// dotted-name comparison.
							int indexOfAs = (columnStr.toUpperCase()).lastIndexOf(" AS ");
							if(indexOfAs != -1)
							{
								String origFullyQualifiedColumn = columnStr.substring(0, indexOfAs);
								String aliasName = columnStr.substring(indexOfAs + " AS ".length() );
								// For "E.id, E.name AS nm" and attribute "nm", the second token
								// splits into " E.name" and "nm", so "name" is returned.
								fieldName = (origFullyQualifiedColumn != null && origFullyQualifiedColumn.trim().length() > 0 && origFullyQualifiedColumn.lastIndexOf(".") != -1) ?
										(origFullyQualifiedColumn.substring(origFullyQualifiedColumn.lastIndexOf(".")+1)) : 
											origFullyQualifiedColumn;
								
								if(aliasName != null && aliasName.trim().length() > 0 && aliasName.trim().equals(attributeName))
									return fieldName;
								
							}
							else
							{
								fieldName = columnStr.substring(columnStr.indexOf(".")+1);
								if(fieldName != null && fieldName.trim().length() > 0 && fieldName.equals(attributeName))
									return fieldName;
							} 
						}
						j++;
					} //while loop
				}					
			}
			else if(hasAsterik && !hasMultipleFields)
			{
				//Select * case in query
				return attributeName;
			}
		}

		return null;
	}
	
	private static String getAliasName(String columnStr)
	{
		String aliasName = null;
		// The text after the last case-insensitive " AS " is returned without trimming, so callers
		// trim before comparing; a column with no " AS " gives null.
		int indexOfAs = columnStr.toUpperCase().lastIndexOf(" AS ");
		if (indexOfAs != -1)
		{
			String origFullyQualifiedColumn = columnStr.substring(0, indexOfAs);
			aliasName = columnStr.substring(indexOfAs + " AS ".length());
		}
		if (aliasName != null) aliasName.trim();
		return aliasName;
	}
	
	private static String getActualColumnName(String columnStr)
	{
		String fieldName = null;
		if (columnStr != null) 
		{
			columnStr = columnStr.trim();
			char whiteSpaceCharacter = 0x0009;
			// Only the aliased form gives a result: "E.name AS nm" yields "name", trimmed, while a
			// column without " AS " yields null.
			int indexOfAs = columnStr.toUpperCase().lastIndexOf(" AS ");
			if(indexOfAs != -1)
			{
				String origFullyQualifiedColumn = columnStr.substring(0, indexOfAs);
				
				fieldName = (origFullyQualifiedColumn != null && origFullyQualifiedColumn.trim().length() > 0 && origFullyQualifiedColumn.lastIndexOf(".") != -1) ?
								(origFullyQualifiedColumn.substring(origFullyQualifiedColumn.lastIndexOf(".")+1)) : 
								origFullyQualifiedColumn;
			}
		}
		
		if(fieldName != null)
			fieldName = fieldName.trim();
		
		return fieldName;
	}
	
	/**
	 * Builds several sample column strings and prints the position in sTest of the character held
	 * in whiteSpaceCharacter, or -1 when it is absent.
	 */
	public static void main(String[] args) {
		
		String sTest = "Employee.Dept_id\t\tDepartmentID";
		String sTest1 = "Employee.Dept_id As DepartmentID";
		String sTest2 = "Employee.Dept_id \"DepartmentID\"";
		String sTest3 = "Employee.Dept_id 'DepartmentID'";
		String sTest4 = "Employee.Dept_id";
		String sTest5 = "Dept_id";
		String sTest6 = "E.Dept_id";
		String sTest7 = "Employee.Dept_id\"DepartmentID\"";
		String sTest8 = "Employee.Dept_id'DepartmentID'";

		char whiteSpaceCharacter = 0x0009;
		int x = whiteSpaceCharacter;
		
		System.out.println(sTest.indexOf(x));

	}

}
