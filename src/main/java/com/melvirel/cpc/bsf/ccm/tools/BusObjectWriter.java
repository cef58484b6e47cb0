/*
 * Command-line entry point that generates Java source for one class, or every class with "*", of a
 * repository package and prints the XML result the repository returns. It accepts exactly three
 * arguments, keeping every generation flag at its default, or exactly eight, which also set
 * extension-class generation, overwriting of base and extension classes, compilation, and a final
 * DN passed on as baseClassDN.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.eibus.xml.nom.Node;

public class BusObjectWriter
{
    /**
     * Runs when the class is loaded, before main, so the repository document is obtained before
     * any generation call.
     */
    static
    {
        // bootstrapping (if necessary)
        RepositoryAccess.getXMLDocument();
    }

    public static void main(String[] args)
    {
        // Any other count, including four to seven arguments, falls through to the usage text.
        if ((args.length == 3) || (args.length == 8))
        {
            String baseClassDN = null;
            String javaOutputDirectory = null;
            boolean generateBaseClass = true;
            boolean generateExtensionClass = true;
            boolean overwriteBaseClass = false;
            boolean overwriteExtensionClass = false;
            boolean compileJavaCode = false;
            boolean generateClassMap = true;
            boolean writeZIPFile = false;
            boolean writeIndividualClassFiles = false;
            
            String packageDN = args[0];
            String classDN = args[1];
            String sessionID = null;
            
            if (args.length == 3)
            {
                javaOutputDirectory = args[2];
                // keep default values
            }
            else
            {
            	writeIndividualClassFiles = true; // always in this mode
            	
            	javaOutputDirectory = args[2];
                // new Boolean(String) is true only for "true" in any case, so "yes" or "1" become
                // false; e.g. "true false false true" at positions 3 to 6 generates extension
                // classes, overwrites nothing and compiles.
                generateExtensionClass = new Boolean( args[3] ).booleanValue();
                overwriteBaseClass = new Boolean(args[4]).booleanValue();
                overwriteExtensionClass = new Boolean(args[5]).booleanValue();
                compileJavaCode = new Boolean(args[6]).booleanValue();
                baseClassDN = args[7];
            }

            try
            {
                // In both modes generateBaseClass and generateClassMap stay true, writeZIPFile
                // stays false and no session ID is passed.
                int resultXML = RepositoryAccess.generateJavaCodeEx(
                        packageDN, classDN, 
                        generateBaseClass, generateExtensionClass, writeIndividualClassFiles, generateClassMap, writeZIPFile, 
                        sessionID,
                        javaOutputDirectory,overwriteBaseClass,overwriteExtensionClass,compileJavaCode,baseClassDN );
                
                System.out.println("Result="+Node.writeToString(resultXML,true));
            }
            catch (Throwable e)
            {
                // Any failure, errors included, is printed and main returns normally.
                e.printStackTrace();
            }
        }
        else
        {
            System.out.println("Usage: java BusObjectWriter <package> \"*\"|<class> <.java output dir>");
            System.out.println("Usage: java BusObjectWriter <package> \"*\"|<class> <.java output dir> <generateExtensionClass> <overrideBaseClass> <overrideExtensionClass> <compileJavaCode> <.class output dir>");
        }
    }
}
