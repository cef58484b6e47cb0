/*
 * Generates BSF classes from an SQL query stored in an XML file. The query is validated against an
 * OLEDB SOAP processor; when validation yields a result element, the query and that result are
 * each put under a new <param> element and passed to the repository's class generator.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.QueryViewClassGenerator;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * Create BSF classes for an arbitrary SQL query.
 */
public class DBQuery
{
	private static Document s_document = RepositoryAccess.getXMLDocument();
	private static final String NW_DATASOURCE = "cn=soapProcessor@Northwind OLEDB,cn=Northwind OLEDB,cn=soap nodes,o=productx,cn=melvirel,o=sample.example";
	
	public static void main(String[] args)
	{
		if ( args.length != 3 )
		{
			System.out.println("Usage: java DBQuery <package> <file_including_BQX> <OLEDB SOAP processor DN>");
			return;
		}

		try
		{
			String packageDN = args[0];
			String queryFile = args[1];
			String dataSource = args[2];
			
			// The built-in default DN is used only when the data-source argument is an empty
			// string, e.g. "" on the command line.
			if ( dataSource.length()==0 )
				dataSource = NW_DATASOURCE;
			
			int queryXML = s_document.load(queryFile);
			
			int validateResult = QueryViewClassGenerator.validateQuery(queryXML, dataSource );
			int result = Find.firstMatch( validateResult, "?<validate><result>" );			
			// No <result> under <validate> means the query did not validate; the whole response is
			// printed and main returns without reaching System.exit.
			if ( result==0 )
			{
				System.out.println("Invalid query");
				System.out.println(Node.writeToString(validateResult,true));				
				return;
			}
			System.out.println(Node.writeToString(result,true));			
			
			// Query XML for parameters
			int queryParamNode = s_document.createElement("param");
			Node.appendToChildren(queryXML,queryParamNode);
			
			// Table info with column layout etc
			int resultNode = s_document.createElement("param");
			Node.appendToChildren(result,resultNode);
			
			RepositoryAccess.GenerateClassFromQuery(packageDN, queryParamNode, resultNode, 0 );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached after success and after a caught exception, so the exit status is 0 either way.
		System.exit(0);
	}
}
