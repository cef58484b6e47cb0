/*
 * Command-line tool that builds the class registry for one repository package and prints the XML
 * result.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.eibus.xml.nom.Node;

public class ClassRegistryWriter
{
    public static void main(String[] args)
    {
        if (args.length == 1)
        {
            String packageDN = args[0];
            try
            {
                int resultXML = RepositoryAccess.createClassRegistry(packageDN);
                // The text is captured before Node.delete frees the result node, so printing never
                // reads a deleted node.
                String result = Node.writeToString(resultXML, true);
                Node.delete(resultXML);
                System.out.println("ClassRegistryWriter result:\n"+result);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        else
        {
            System.out.println("Usage: java ClassRegistryWriter <package>");
        }
    }
}
