/*
 * Command-line check that generates an XML schema for one or all elements of a package, prints it,
 * and compares it with a schema generated from the same element looked up again by name through a
 * new RepositoryReader. main resolves the package and passes each selected element to
 * doOneElement, which generates and prints the schema and then runs testCorrectness. All
 * generation shares one static document and the fixed namespace.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.ccm.io.XSDGenerator;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * This class takes CCM model generated XSD and compares it with the XSD generated for the
 * matching repository class.
 */
public class XSDWriter
{
	/**
	 * Used for both the printed schema and the comparison schema, so both are built under the same
	 * namespace.
	 */
	private static final String s_namespace="testns";
	private static Document s_document=RepositoryAccess.getXMLDocument();
	
	public static void main(String []args)
	{
		if (args.length < 2)
		{
			System.out.println("Usage: java XSDWriter <package> <class>|*");
			return;
		}
		
		String packageName=args[0];
		String className=args[1];
		try
		{
			RepositoryReader rr=new RepositoryReader();

			ICcmPackage ccmPackage=rr.getPackage(packageName);
			// "*" processes every owned element of the package; otherwise a missing class is
			// reported and nothing is generated.
			if ("*".equals(className))
			{
				ICcmModelElement[] elements=ccmPackage.getOwnedElements(null);
				for (int i=0; i<elements.length; i++)
					doOneElement(elements[i],s_namespace,s_document);
				return;
			}

			ICcmModelElement element=ccmPackage.getOwnedElement(className,null);
			if (element != null)
				doOneElement(element,s_namespace,s_document);
			else
				System.out.println("Can not find class " + className + " in package " + packageName);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public static void doOneElement(ICcmModelElement element, String namespace, Document document)
	{
		XSDGenerator generator=new XSDGenerator(element,namespace,document);
		int xsd=generator.makeSchema();

		System.out.println("xsd = "+Node.writeToString(xsd,true));

		// The package name is taken from the element itself, not from the command line.
		testCorrectness(element.getPackage().getName(),element,document,xsd);
	}

	private static boolean testCorrectness(String packageName, ICcmModelElement element, Document document, int ccmXSD)
	{
		String className=element.getName();

		int bsfXSD=0;

		RepositoryReader rr=new RepositoryReader();
		try
		{
			ICcmPackage bsfPackage=rr.getPackage(packageName);
			ICcmModelElement bsfElement=bsfPackage.getOwnedElement(className,null);
			// A view is compared through its root view class, while the printed schema was
			// generated from the view element itself.
			ICcmClassifier bsfClass=(bsfElement instanceof ICcmView)?((ICcmView)bsfElement).getRootViewClass():bsfPackage.getClass(className);
			if (bsfClass == null)
			{
				System.out.println("Can not find class " + className + " in package " + packageName);
				return false;
			}
	
			XSDGenerator generator=new XSDGenerator(bsfClass,s_namespace,document);
			bsfXSD=generator.makeSchema();
		}
		catch (Throwable t)
		{
			// Lookup or generation failures return false; the stack trace is shown only in debug
			// mode.
			if (BSF.debug())
				t.printStackTrace();
			return false;
		}

		// The label has the form package.class.XSD.
		return Helper.doCompare(packageName + "." + className + ".XSD",bsfXSD,ccmXSD);
	}
}
