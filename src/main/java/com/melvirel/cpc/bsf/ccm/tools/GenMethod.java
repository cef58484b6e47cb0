/*
 * Command-line tool that asks the repository to generate a method for a class from a
 * semicolon-separated attribute list and an object name, with the fifth argument choosing unique
 * or duplicate.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;

public class GenMethod
{
    static
    {
        // bootstrapping
        RepositoryAccess.getXMLDocument();
    }
    
    public static void main(String[] args)
    {
        boolean error = false;
        error = error || (args.length != 5);
        // Short-circuit || keeps args[4] from being read when the count is wrong, so too few
        // arguments print usage instead of throwing; this check is case-sensitive, so "Unique" is
        // rejected.
        error = error || (!("unique".equals(args[4]) || "duplicate".equals(args[4])));
        
        if (!error)
        {
            try
            {
                String packageDN = args[0];
                String classDN = args[1];
                String attributeList = args[2];
                String objectName = args[3];
                boolean unique = "unique".equalsIgnoreCase(args[4]);
                RepositoryAccess.GenerateMethodForClass(packageDN, classDN, attributeList, objectName, unique, 0 );
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        else
        {
            System.out.println("Usage: GenMethod <packagename> <classname> \"attribute1;attribute2;attributeN\" <objectName> [unique|duplicate]");
            System.out.println("E.g.: java GenMethod Northwind MyCustomer \"Country;City\" MyCustomerByName duplicate");
        }
    }
}
