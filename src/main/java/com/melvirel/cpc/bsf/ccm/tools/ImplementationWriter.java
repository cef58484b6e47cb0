/*
 * Generates BSF Java-call implementations for one method, all methods of a class, or all methods
 * of every class in a repository package, chosen with "*" wildcards. Each generated implementation
 * is then checked by rebuilding the same method from a separately read copy of the package and
 * comparing the two results through Helper.doCompare. All XML is created in the shared repository
 * document held in s_document.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.ccm.io.ImplementationGenerator;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.eibus.xml.nom.Document;

public class ImplementationWriter
{
	private static Document s_document = RepositoryAccess.getXMLDocument();
	
	public static void main(String[] args)
	{
		// Arguments beyond the third are ignored.
		if (args.length < 3)
		{
			System.out.println("Usage: java ImplementationWriter <package> <class>|* <method>|*");
		}
		else
		{
			String packageDN = args[0];
			String classDN = args[1];
			String methodDN = args[2];

			try
			{	
				ICcmPackage ccmPackage = new RepositoryReader().getPackage(packageDN);
				
				if ("*".equals(classDN))
				{
					ICcmClassifier[] classes = ccmPackage.getClasses();
					for (int i=0; i<classes.length; i++)
					{
						doOneClass(packageDN, classes[i], methodDN,s_document);
					}
				}
				else
				{
					// A class name missing from the package gives null, which is reported below
					// rather than thrown.
					ICcmClassifier ccmClass = ccmPackage.getClass(classDN);
					if (ccmClass != null)
					{
						doOneClass(packageDN, ccmClass, methodDN,s_document);
					}
					else
					{
						System.out.println("Can not find class "+classDN+" in package "+packageDN);
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}	
	
	public static void doOneClass(
	        String packageDN, 
	        final ICcmClassifier ccmClass,
	        String methodDN,
	        Document document)
	{
		if ("*".equals(methodDN))
		{
			ICcmOperation[] methods = ccmClass.getOperations();
			for (int i=0; i<methods.length; i++)
			{
				doOneMethod(packageDN, methods[i], s_document);
			}
		}
		else
		{
			ICcmOperation method = ccmClass.getOperation(methodDN);
			if (method != null)
				doOneMethod(packageDN,method,document);
			else
				System.out.println("Can not find method "+methodDN+" in class "+ccmClass.getName()+
						" in package "+ccmClass.getPackage().getName());
		}
	}

	/**
	 * testCorrectness receives the owner and method names, not this object, to find the
	 * counterpart it compares against.
	 */
	public static void doOneMethod(String packageDN, final ICcmOperation method, Document document)
    {
        ImplementationGenerator generator = new ImplementationGenerator(method,document);
        int impl = generator.makeBsfJavaCallImplementation();
        
        testCorrectness(packageDN,method,document,impl);
    }
	
	/**
	 * Finds the class and method again by name through a new RepositoryReader, generates a second
	 * implementation from that copy and returns Helper.doCompare's verdict under a label like
	 * "Sales.Customer.getById". A missing class or method, or any throwable, yields false, with
	 * the trace printed only when BSF.debug() is on.
	 */
	private static boolean testCorrectness(String packageDN, final ICcmOperation method, Document document, int ccmImpl)
	{
		String classDN = method.getOwner().getName();
		String methodDN = method.getName();
		int bsfImpl = 0;
		RepositoryReader rr = new RepositoryReader(); 

		try 
		{
			ICcmPackage bsfPackage = rr.getPackage(packageDN);
			ICcmClassifier bsfClass = bsfPackage.getClass(classDN);
			if (bsfClass != null)
			{
				ICcmOperation bsfMethod = bsfClass.getOperation(methodDN);
				if (bsfMethod != null) 
				{
					ImplementationGenerator generator = new ImplementationGenerator(bsfMethod,document);
					bsfImpl = generator.makeBsfJavaCallImplementation();
				}
				else
				{
					System.out.println("Can not find method "+methodDN+" in class "+bsfClass.getName()+
							" in package "+bsfClass.getPackage().getName());
					return false;
				}
			}
			else
			{
				System.out.println("Can not find class "+classDN+" in package "+packageDN);
				return false;
			}
		}
		catch (Throwable t)
		{
			if (BSF.debug())
				t.printStackTrace();
		    return false;
		}

		return Helper.doCompare(packageDN+"."+classDN+"."+methodDN, bsfImpl, ccmImpl );
	}
}
