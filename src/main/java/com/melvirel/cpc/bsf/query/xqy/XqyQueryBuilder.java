package com.melvirel.cpc.bsf.query.xqy;

import com.melvirel.cpc.bsf.busobject.AssociationQueryObject;
import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.QueryParameter;
import com.melvirel.cpc.bsf.busobject.exception.QueryDefinitionException;
import com.melvirel.cpc.bsf.query.Cursor;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

/**
 * Generates XQY query from {@link QueryObject} object.
 */
public class XqyQueryBuilder 
{
	/**
	 * Constant for string type.
	 */
	private static final String TYPE_STRING_TXT = "string";
	/**
	 * Constant for integer type.
	 */
	private static final String TYPE_INT_TXT = "int";
	/**
	 * Constant for date type.
	 */
	private static final String TYPE_DATE_TXT = "dateTime";
	/**
	 * Constant for decimal type.
	 */
	private static final String TYPE_BIGDECIMAL_TXT = "r8";
	/**
	 * Constant for double type.
	 */
	private static final String TYPE_DOUBLE_TXT = "r8";
	/**
	 * Constant for boolean type.
	 */
	private static final String TYPE_BOOLEAN_TXT = "boolean";
	/**
	 * Earliest date that is sent as a parameter value.
	 */
	private static Date s_earliestDate = null;

	/* Computes the earliest date. */
	static {
  		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
  		Calendar cal = new GregorianCalendar();
  		// Day 0 of January rolls back to 31 December 1753, at midnight in the default time zone.
  		cal.set(1754, 0, 0, 0, 0, 0);
  		s_earliestDate = cal.getTime();
	}
	/**
	 * Constructs the query XML from the given queryObject.
	 *
	 * @param queryObject The QueryObject containing the query.
	 * @return The query XML as a String.
	 */
	public static String makeXqyQuery(QueryObject queryObject)
	{
		String queryText = queryObject.getQueryText();
		queryText = queryText.trim();

		// Text that is already a constructor is only wrapped in a dataset element; the object's
		// cursor, parameters and association queries are not added in that case.
		if (queryText.startsWith("<constructor"))
		{
			queryText = "<dataset>" + queryText + "</dataset>";
			return queryText;
		}

		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<dataset>");
			addQuery(sb, queryObject, null);
			sb.append("</dataset>");

			return sb.toString();
		}
		catch (Throwable t)
		{
			// Any failure, including an unknown parameter type, surfaces as a
			// QueryDefinitionException.
			QueryDefinitionException exception = new QueryDefinitionException("Constructing query XML failed", t);
			exception.setLocalizableMessage(WsAppServerAlertMessages.CONSTRUCTING_QUERY_XML_FAILED, t.toString());
			throw exception;
		}
	}
	
	/**
	 * Constructs the DML Query XML from the given queryObject.
	 *
	 * @param queryObject The QueryObject containing the query.
	 * @return The query as a String.
	 */
	public static String makeDMLQuery(QueryObject queryObject)
	{
		String queryText = queryObject.getQueryText();
		queryText = queryText.trim();
		
		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("<executeDML>");
			sb.append("<DML>");
			sb.append("<command><![CDATA[");
			sb.append(queryText);
			sb.append("]]></command>");			
			
			// Write any parameters
			Enumeration parameters = queryObject.getParameters();
			// The parameters element is written only when there is at least one parameter.
			if (parameters != null && parameters.hasMoreElements()) 
			{
				sb.append("<parameters>");
				while (parameters.hasMoreElements()) 
				{
					
					addParameterXml(sb, (QueryParameter)parameters.nextElement());
				}
				sb.append("</parameters>");
			}
			
			sb.append("</DML>");
			sb.append("</executeDML>");
						
			return sb.toString();
		}
		catch (Throwable t) 
		{
			throw new QueryDefinitionException("Constructing query XML failed", t);
		}
	}
	

	/**
	 * Append the given AssociationQueryObject to the StringBuffer
	 *
	 * @param sb        The stringbuffer containing the query
	 * @param queryObject The QueryObject to add to the sb.
	 * @param queryId   The ID to give to this AssociationQueryObject (for reference)
	 */
	private static void addQuery(StringBuffer sb, QueryObject queryObject, String queryId)
	{

		// The top-level constructor gets no id. Nested ones get their association ID, so the
		// layout hrefs can point at them.
		sb.append("<constructor language=\"DBVIEW\"");
		if (queryId != null)
		{
			sb.append(" id=\"" + queryId + "\"");
		}
		sb.append(">");

		// Write the cursor information if it has been defined
		Cursor cursor = queryObject.getCursor();
		if (cursor != null) {
			sb.append(cursor.getXmlString());
		}

		// Write the query itself
		sb.append("<query><![CDATA[");
		sb.append(queryObject.getQueryText());
		sb.append("]]></query>");			
		
		// Write any parameters
		Enumeration parameters = queryObject.getParameters();
		if (parameters != null && parameters.hasMoreElements()) {
			sb.append("<parameters>");
			while (parameters.hasMoreElements()) {
				
				addParameterXml(sb, (QueryParameter)parameters.nextElement());
			}
			sb.append("</parameters>");
		}

		// Write any nested queries
		Enumeration associationQueries = queryObject.getAssociationQueries();
		if (associationQueries != null) {
			while (associationQueries.hasMoreElements()) {
				AssociationQueryObject associationQuery = (AssociationQueryObject) associationQueries.nextElement();
				addQuery(sb, associationQuery, associationQuery.getAssociationId());
			}
		}        

		// Write the layout referencing the nested queries
		associationQueries = queryObject.getAssociationQueries();
		if (associationQueries != null) {
			sb.append("<layout>");
			while (associationQueries.hasMoreElements()) {

				AssociationQueryObject associationQuery = (AssociationQueryObject) associationQueries.nextElement();

				sb.append("<");
				sb.append(associationQuery.getOuterType());
				sb.append(">");

				sb.append("<");
				sb.append(associationQuery.getInnerType());
				sb.append(" href=\"#");
				sb.append(associationQuery.getAssociationId());
				sb.append("\" relation=\"association\" type=\"constructor\"/>");

				sb.append("</");
				sb.append(associationQuery.getOuterType());
				sb.append(">");
			}
			sb.append("</layout>");
		}
		sb.append("</constructor>");
	}

	/**
	 * Appends the XML for the given parameter to the given stringbuffer.
	 *
	 * @param sb Stringbuffer to add to.
	 * @param parameter Parameter to be added.
	 */
	private static void addParameterXml(StringBuffer sb, QueryParameter parameter) 
	{
		// This writes, for example, <p1 dt="string" dd="NAME"><![CDATA[abc]]></p1>. The dd
		// attribute is left out for a null or blank column name, and the CDATA section is left out
		// for a null value.
		sb.append("<");
		sb.append(parameter.getParameterName());		
		sb.append(" dt=\"");
		sb.append(typeToString(parameter.getType()));
			
		if (parameter.getColumnName() != null && parameter.getColumnName().trim().equals("") == false) 
		{
			sb.append("\" dd=\"");
			sb.append(parameter.getColumnName());			
		}
		sb.append("\">");
		if (parameter.getValue() != null) 
		{
			sb.append("<![CDATA[");
			// A value containing "]]>" must not end the CDATA section
			String value = valueToString(parameter.getValue());
			// For example, a]]>b is written as a]]]]><![CDATA[>b, which parses back as a]]>b.
			sb.append(value != null ? value.replace("]]>", "]]]]><![CDATA[>") : value);
			sb.append("]]>");
		}
		sb.append("</");
		sb.append(parameter.getParameterName());
		sb.append(">");
	}

	/**
	 * Returns a string representation of the given type.
	 *
	 * @param type Type to be converted (see {@link QueryParameter})
	 * @return String representation of the given type.
	 */
	private static String typeToString(int type) 
	{

		switch (type) 
		{
			case QueryObject.PARAM_STRING:
				return TYPE_STRING_TXT;
			case QueryObject.PARAM_INT:
				return TYPE_INT_TXT;
			case QueryObject.PARAM_DATE:
				return TYPE_DATE_TXT;
			// Big decimals and doubles use the same type text.
			case QueryObject.PARAM_BIGDECIMAL:
				return TYPE_BIGDECIMAL_TXT;
			case QueryObject.PARAM_DOUBLE:
				return TYPE_DOUBLE_TXT;
			case QueryObject.PARAM_BOOLEAN:
				return TYPE_BOOLEAN_TXT;
			case QueryObject.PARAM_XML:
				return TYPE_INT_TXT;
			default:
				throw new IllegalArgumentException("Invalid type " + type);
		}
	}


	/**
	 * Returns a string representation of the given value. The object is converted into a string representation that is
	 * usable in an XML document. Dates before the earliest date are replaced by the earliest date.
	 *
	 * @param obj Object for which a String representation has to be returned.
	 * @return The XML representation of the object.
	 */
	private static String valueToString(Object obj) 
	{

		// Timestamp is tested first because it is also a Date. In both branches a value before the
		// earliest date is replaced by that date.
		if (obj instanceof Timestamp) 
		{
			if (((Timestamp)obj).getTime() < s_earliestDate.getTime() ) {
				obj = s_earliestDate; 
			}
		}
		else if ((obj instanceof Date)) 
		{
			if (((Date)obj).compareTo(s_earliestDate) < 0 ) {
				obj = s_earliestDate; 
			}
		}

		return DataConverter.Object2String(obj);
	}


		/**
	 * Constructs a validate document using the given queryObject
	 * 
	 * @param queryObject The QueryObject containing the query.
	 * @return The <validate> element.
	 */
	public static int makeValidateQuery(QueryObject queryObject)
	{
		// The query text is stored as element text, not as CDATA. The returned validate element
		// sits under a new dataset element.
		Document doc = BSF.getXMLDocument();		
		String sql   = queryObject.getQueryText();
		
		int dataSetNode  = doc.createElement("dataset");
		int validateNode = doc.createElement("validate", dataSetNode);		
		doc.createTextElement("query", sql, validateNode);		
				
		return validateNode;
	}

}
