/*
 * Reads the database schema exposed by an OLEDB SOAP processor and writes it to the repository as
 * a BSF package under the given package DN, Java package name and SOAP namespace. An empty
 * data-source argument selects the built-in default DN.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.DBSchemaReader;
import com.melvirel.cpc.bsf.ccm.RepositoryWriter;

/**
 * Create a BSF package with classes for all tables, its columns, primary keys, accessors etc
 */
public class DBSchema
{
	private static final String NW_DATASOURCE = "cn=soapProcessor@Northwind OLEDB,cn=Northwind OLEDB,cn=soap nodes,o=productx,cn=melvirel,o=sample.example";
	
	public static void main(String[] args)
	{
		if ( args.length != 4 )
		{
			System.out.println("Usage: java DBSchema <package> <java package name> <SOAP namespace> <OLEDB SOAP processor DN>");
			return;
		}

		try
		{
			String packageDN = args[0];
			String javaPackage = args[1];
			String namespace = args[2];
			String dataSource = args[3];
			
			if ( dataSource.length()==0 )
				dataSource = NW_DATASOURCE;
			
			int dbSchemaXML = DBSchemaReader.getDBSchemaForDataSource(dataSource); 		
			RepositoryWriter.writePackageForDBSchema( dbSchemaXML, packageDN, javaPackage, namespace );
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// Exits with status 0 whether or not the two steps above threw.
		System.exit(0);
	}
}
