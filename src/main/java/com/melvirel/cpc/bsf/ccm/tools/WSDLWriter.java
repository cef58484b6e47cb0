/*
 * Command-line check that generates WSDL for one or all operations of one or all classes in a
 * package, prints it, and compares it with WSDL generated again from a freshly read copy of the
 * same operation. main resolves the package through RepositoryReader and hands each selected
 * element to doOneElement, which maps views to their root view class and picks the operations.
 * doOneMethod generates and prints the WSDL, then calls testCorrectness, which re-reads the
 * package, finds the operation by its owner's name and its own name, generates a second WSDL and
 * compares the two. All generation shares the one static XML document.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.ccm.io.WSDLGenerator;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * This class writes the WSDL generated for CCM model operations and compares it with the WSDL
 * generated for the matching repository operations.
 */
public class WSDLWriter
{
	/**
	 * Created once at class load and passed to every generator; generators return their results as
	 * int node handles that Node.writeToString prints.
	 */
	private static Document s_document = RepositoryAccess.getXMLDocument();
	
	public static void main(String []args)
	{
		// Three arguments are required; a "*" in the class or method position selects all of them.
		if (args.length < 3)
		{
			System.out.println("Usage: java WSDLWriter <package> <class>|* <method>|*");
			return;
		}
		
		String packageName=args[0];
		String className=args[1];
		String methodName=args[2];
		
		try
		{
			RepositoryReader rr=new RepositoryReader();
			ICcmPackage ccmPackage=rr.getPackage(packageName);
			if ("*".equals(className))
			{
				// With "*" every owned element is passed on, and doOneElement itself skips
				// elements that are neither classes nor views.
				ICcmModelElement[] elements=ccmPackage.getOwnedElements(null);
				for (int i=0; i<elements.length; i++)
					doOneElement(packageName,elements[i],methodName,s_document);
				return;
			}

			// A null result means no element of that name exists, which is reported without
			// throwing.
			ICcmModelElement element=ccmPackage.getOwnedElement(className,null);
			if (element != null)
				doOneElement(packageName,element,methodName,s_document);
			else
				System.out.println("Can not find class " + className + " in package " + packageName);
		}
		catch (Throwable t)
		{
			// Any failure, including a package that cannot be read, ends the run with a stack
			// trace.
			t.printStackTrace();
		}
	}

	public static void doOneElement(String packageName, ICcmModelElement modelElement, String methodName, Document document)
	{
		ICcmClassifier ccmClass;
		// Views are handled through their root view class; any other kind of element returns
		// silently, so nothing is printed for it.
		if (modelElement instanceof ICcmClass)
			ccmClass=(ICcmClassifier)modelElement;
		else if (modelElement instanceof ICcmView)
			ccmClass=((ICcmView)modelElement).getRootViewClass();
		else
			return;

		// With "*" every operation of the classifier is processed in the order getOperations
		// returns them.
		if ("*".equals(methodName))
		{
			ICcmOperation []methods=ccmClass.getOperations();
			for (int i=0; i<methods.length; i++)
				doOneMethod(packageName,methods[i],s_document);
		}
		else
		{
			ICcmOperation method=ccmClass.getOperation(methodName);

			if (method == null)
				System.out.println("Can not find method " + methodName + " in class " + ccmClass.getName() + " in package " + ccmClass.getPackage().getName());
			else
				doOneMethod(packageName,method,document);
		}
	}

	public static void doOneMethod(String packageName, ICcmOperation method, Document document)
	{
		WSDLGenerator generator=new WSDLGenerator(method,"ns",document);
		int wsdl=generator.makeWSDL();

		// Printed before the comparison, so the generated WSDL appears even when the second lookup
		// in testCorrectness fails.
		System.out.println(Node.writeToString(wsdl,true));
		
		testCorrectness(packageName,method,document,wsdl);
	}

	/**
	 * Returns false when the class or operation cannot be found again, when lookup or generation
	 * throws (stack trace only in debug mode), or when the comparison fails.
	 */
	private static boolean testCorrectness(String packageName, ICcmOperation method, Document document, int ccmWSDL)
	{
		String className=method.getOwner().getName();
		String methodName=method.getName();
		
		int bsfWSDL=0;

		RepositoryReader rr=new RepositoryReader();
		try
		{
			ICcmPackage bsfPackage=rr.getPackage(packageName);
			ICcmModelElement bsfElement=bsfPackage.getOwnedElement(className,null);
			// For a view the root view class is used, as in doOneElement; otherwise getClass is
			// asked by name and may yield null.
			ICcmClassifier bsfClass=(bsfElement instanceof ICcmView)?((ICcmView)bsfElement).getRootViewClass():bsfPackage.getClass(className);
			if (bsfClass == null)
			{
				System.out.println("Can not find class " + className + " in package " + packageName);
				return false;
			}
			ICcmOperation bsfMethod=bsfClass.getOperation(methodName);
			if (bsfMethod == null)
			{
				System.out.println("Can not find method " + methodName + " in class " + bsfClass.getName() + " in package " + bsfClass.getPackage().getName());
				return false;
			}

			WSDLGenerator generator=new WSDLGenerator(bsfMethod,"ns",document);
			bsfWSDL=generator.makeWSDL();
		}
		catch (Throwable t)
		{
			if (BSF.debug()) t.printStackTrace();
			return false;
		}

		// The label has the form package.class.method.WSDL, so operation create of class Order in
		// package sales is reported as "sales.Order.create.WSDL".
		boolean ret=Helper.doCompare(packageName + "." + className + "." + methodName + ".WSDL",bsfWSDL,ccmWSDL);
		
		// On a mismatch both documents are printed, the re-read version first and the passed-in
		// version second.
		if (!ret)
		{
			System.out.println(Node.writeToString(bsfWSDL,true));
			System.out.println(Node.writeToString(ccmWSDL,true));
		}
		
		return ret;
	}
}
