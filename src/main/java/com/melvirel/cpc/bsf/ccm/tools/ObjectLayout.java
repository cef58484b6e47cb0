/*
 * Prints the pretty-printed object layout the repository returns for one class of a package, then
 * exits; exceptions are not caught and end the program.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.eibus.xml.nom.Node;

public class ObjectLayout 
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.out.println("Usage: java ObjectLayout <package> <class>");
			return;
		}
		
		String packageDN = args[0];
		String classDN = args[1];
	
		int objectXML = RepositoryAccess.showObjectLayout(packageDN,classDN);
		
		System.out.println(Node.writeToString(objectXML,true));
		System.exit(0);
	}
}
