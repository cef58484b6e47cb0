/*
 * Loads an object layout from an XML file, puts it under a new <param> element and asks the
 * repository to generate a class from that definition in the given package; load or generation
 * failures are printed.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

public class LoadObjectLayout
{
	private static Document s_document = RepositoryAccess.getXMLDocument();
	
	public static void main(String[] args)
	{
		if ( args.length != 2 )
		{
			System.out.println("Usage: java LoadObjectLayout <packagename> <file_including_layout>");
			return;
		}
		
		try
		{
			String packageDN = args[0];
			
			String fileName = args[1];
			int xml = s_document.load(fileName);
			
			int paramNode = s_document.createElement("param");
			Node.appendToChildren(xml,paramNode);
			
			RepositoryAccess.GenerateClassFromObjectDefinition(packageDN, paramNode, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
