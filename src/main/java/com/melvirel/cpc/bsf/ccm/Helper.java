package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmNamespace;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.eibus.xml.nom.Node;

import java.util.ArrayList;

/**
 * Several helper functions
 *
 */

public class Helper {
	
	
	/** 
	 * Changes string of format 'name' to 'Name'
	 * 
	 * @param oldName
	 * @return string beginning with an upper case if its first character is a letter
	 */
	static public String firstToUpper(String oldName) {
		// Only a lowercase first character is changed; null, empty strings and strings starting
		// with an uppercase letter, digit or symbol come back unchanged.
		if (oldName != null && oldName.length() > 0 && Character.isLowerCase(oldName.charAt(0))) {		
			oldName = oldName.substring(0, 1).toUpperCase() + oldName.substring(1);
		}
		return oldName;
	}
	
	/**
	 * @param parameter
	 * @return true when the parameter is a cursor parameter; otherwise the function returns false.
	 */
	static public boolean isCursorParameter(ICcmParameter parameter) {
		return parameter.getType().getName().equals("cursor");
	}
	
	/**
	 * @param operation
	 * @return the name that does not exist in the parameter list of the operation
	 */
	static public String makeUniqueNameForTarget(ICcmOperation operation) {
		final String TARGET = "target";
		int     nr                    = 0;
		String  name                  = TARGET;
		
		// Tries "target", then "target0", "target1", and so on until the operation has no
		// parameter of that name, so the loop ends only on a free name.
		while (operation.getParameter(name) != null) {
		    name = TARGET + nr++;
		}
		
		return name;
	}
	
	/**
	 * @param sMessage description printed before the comparison
	 * @param oldBTX
	 * @param newBTX
	 * @return true if the written forms of oldBTX and newBTX are exactly equal; otherwise the position of the
	 * first difference is printed and false is returned.
	 */
	static public boolean doCompare(String sMessage, int oldBTX, int newBTX) {
		
		String s1 = Node.writeToString(oldBTX, false);
		String s2 = Node.writeToString(newBTX, false);
		
		System.out.println("Comparing " + sMessage);
		
		if (s1.equals(s2)) {
			System.out.println("OK");
			return true;
		}
		else {
			int nLen1 = s1.length();
			int nLen2 = s2.length();
			
			// Only the common prefix is scanned. If one string is a prefix of the other, no
			// difference is found and false is returned without printing "Failed".
			int nLen = nLen2 > nLen1 ? nLen1: nLen2;
			
			for (int i = 0; i < nLen; i++) {
				if (s1.charAt(i) != s2.charAt(i)) {
					
					// The marker goes in at the same index in both strings, so the two printed
					// lines line up at the first difference.
					s1 = s1.substring(0, i) + "---------->" + s1.substring(i);
					s2 = s2.substring(0, i) + "---------->" + s2.substring(i);
					
					System.out.println("Failed");
					System.out.println(s1 );
					System.out.println(s2);
					
					return false;
					
				}
			}
			
			return false;
			
		}
		
		
	}
	
	/** Format special characters. For example, if source is "Employee Info#1" then the result will be "Employee_x0020_Info_x0023_1". 
	 * 
	 * @param source
	 * @return format special character
	 */
	
	static public String replaceSpecialCharByPlaceHolder(String source) {
		if (source != null) {
			
			// replaceAll takes a regular expression, so '$' must be escaped to be matched
			// literally. A source that already contains "_x0020_" cannot be told apart after
			// encoding, so decoding it gives a space.
			source = source.replaceAll(" " , "_x0020_");
			source = source.replaceAll("\\#", "_x0023_");
			
			source = source.replaceAll("\\$", "_x0024_");
			source = source.replaceAll("\\@", "_x0040_");
			
		}
		return source;
	}
	
	/**
	 * Replace place holder by special character. For example, if source is "Employee_x0020_Info_x0023_1" then 
	 * result will be "Employee Info#1". 
	 * 
	 * @param source
	 * @return replaced special character
	 */
	static public String replacePlaceHolderBySpecialChar(String source) {
		if (source != null) {
			// In a replacement string '$' refers to a group, so the backslash makes it a literal
			// character.
			source = source.replaceAll("_x0020_","\\ ");
			source = source.replaceAll("_x0023_", "\\#");
			source = source.replaceAll("_x0024_", "\\$");
			source = source.replaceAll("_x0040_", "\\@");
		}
		return source;
	}
	/**
	 * @param ae Association end to be checked
	 * @return true if this association end is flattened, i.e. belongs to a flattened association
	 */
	static public boolean isFlattened(ICcmAssociationEnd ae) {
		ICcmAssociation assoc = ae.getAssociation();
		// A null association fails the instanceof test, so the result is false.
		return assoc instanceof ICcmViewClassAssociation &&
				((ICcmViewClassAssociation)assoc).getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN;
	}
	
	/**
	 * @param cc Classifier to be checked
	 * @return the package in which the Classifier cc resides
	 */
	static public ICcmPackage getPackageOfClassifier(ICcmClassifier cc) {
		ICcmNamespace namespace = cc.getNamespace();
		// A class inside a view sits one namespace deeper, so the view's own namespace is checked.
		// Null is returned when no package is reached.
		if (namespace instanceof ICcmView) {
		    namespace = namespace.getNamespace();
		}
		if (namespace instanceof ICcmPackage) {
		    return (ICcmPackage) namespace;
		}
		return null;
		
	}
	
	/**
	 * @param c Class to be checked
	 * @return if c is a class with inheritance, the base class is returned. If c is a class that is derived from
	 *         another class, the base class is returned. If c has no base class, null is returned.
	 */
	static public ICcmClass getBaseClass(ICcmViewClass c) {
		switch (c.getClassType()) {
		case ICcmViewClass.TYPE_INHERITS:
			// The cast throws ClassCastException if the inherited classifier is not an ICcmClass.
			return (ICcmClass) c.getInheritsFrom();
		case ICcmViewClass.TYPE_DB_DERIVED:
			return c.getDerivedFromClass();
		default:
			return null;
		}
	}
	
	/**
	 * Get class attributes, function takes care of inheritance. If class is inherited from some other class, all
	 * attributes that it inherits are added. If class is not inherited, simply all attributes are returned.
	 * 
	 * @param cls Class to query
	 * @return array of all attributes
	 */
	
	public static ICcmAttribute[] getAttributes(ICcmClassifier cls) {
		ICcmClassifier base = cls.getInheritsFrom();
		if (base == null) {
			// Without a base, the classifier's own array is returned as is.
			return cls.getAttributes();
		}
		
		ArrayList<ICcmAttribute> al = new ArrayList<ICcmAttribute>();
		getAttributes(cls, al);
		return al.toArray(new ICcmAttribute[al.size()]);
	}
	
	
	/*
	 * Recursive function to support function getAttributes. Walks the inheritance tree and adds
	 * all found attributes to the list parameter al.
	 */
	private static void getAttributes(ICcmClassifier cls, ArrayList<ICcmAttribute> al) {
		ICcmClassifier base = cls.getInheritsFrom();
		// Base attributes are added first, so the order runs from the root base down to cls.
		// Attributes with equal names on different levels are all kept.
		if (base != null) {
			getAttributes(base, al);
		}
		for (ICcmAttribute a : cls.getAttributes()) {
    		al.add(a);
    	}
	}
}
