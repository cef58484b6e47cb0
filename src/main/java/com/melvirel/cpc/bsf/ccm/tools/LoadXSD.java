/*
 * Reads an XML Schema file and turns its root element or complex type into a CCM view class, then
 * prints the class XML built by RepositoryClass. XSDReader first records the schema's namespace
 * prefix, which every later name comparison depends on. It then picks the root, maps each element
 * in an all or sequence group to an attribute with a standard type, and prints anything it cannot
 * map instead of throwing.
 */
package com.melvirel.cpc.bsf.ccm.tools;

import com.melvirel.cpc.bsf.ccm.RepositoryClass;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.ccm.RepositoryType;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClass;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;

public class LoadXSD
{
	private static Document s_document = RepositoryAccess.getXMLDocument();
	
	public static void main(String[] args)
	{
		if ( args.length != 2 )
		{
			System.out.println("Usage: java LoadXSD <packagename> <file_including_xsd>");
			return;
		}
		
		try
		{
			String packageDN = args[0];
			
			String fileName = args[1];
			int xsd = s_document.load(fileName);
			
			new XSDReader().loadXSD(xsd);
		}
		catch (XMLException e)
		{
			e.printStackTrace();
		}
	}

	// for the moment without attribute or association references
	public static class XSDReader
	{
	    /**
	     * Resolves standard type names for attributes.
	     */
	    private RepositoryReader m_repository;
	    /**
	     * Prefix including its colon, e.g. "xs:"; it stays null for an unprefixed schema, so
	     * withPrefix returns names unchanged.
	     */
	    private String m_prefix;
	    
	    public XSDReader()
        {
            super();
            
            m_repository = new RepositoryReader();
        }

        /**
         * The order matters because findRootElement and makeClass compare names through
         * withPrefix, which needs m_prefix set first; the printed XML is deleted afterwards and
         * the method returns null rather than the built class.
         */
        public ICcmClass loadXSD(int xsd)
	    {
	        readSchemaPrefix(xsd);
	        
	        int rootElement = findRootElement(xsd);
	        
	        CcmClass ccmClass = makeClass(rootElement,xsd);
	        
	        Document doc = RepositoryAccess.getXMLDocument();
	        int classXML = RepositoryClass.writeClassXML(ccmClass,doc);
	        System.out.println(Node.writeToString(classXML,true));
	        Node.delete(classXML);
	        
	        return null;
	    }

	    
	    private void readSchemaPrefix(int xsd)
	    {
	        int schemaNode = xsd;
	        // XML-root assumed
	        String prefix = Node.getPrefix(xsd);
	        // An empty or absent prefix leaves m_prefix as it is.
	        if ( prefix!=null && prefix.length()>0 )
	        {
	            m_prefix = prefix + ":";
	        }
	    }
	    
	    private int findRootElement(int xsd)
	    {
	        int nrElements = Node.getNumChildren(xsd);
	        // A single child is taken as the root whatever its name; otherwise exactly one
	        // prefixed <element> child is required, e.g. one xs:element beside two xs:complexType
	        // nodes is chosen, while two xs:element nodes throw with "found 2".
	        if ( nrElements==1 )
	        {
	            return Node.getFirstChild(xsd);
	        }
	        else
	        {
	            int[] elementNodes = Find.match(xsd, "fChild<"+withPrefix("element")+">");
	            if ( elementNodes.length==1 )
	            {
	                return elementNodes[0];
	            }
	            
	            throw new RuntimeException("Cannot unique identify root element (found "+elementNodes.length+" <element> nodes)");
	        }
	    }

	    private CcmClass makeClass(int elementNode, int xsd)
	    {
	        CcmClass ccmClass = null;
	        
	        String elementName = Node.getLocalName(elementNode);
	        // An element yields a class only when its first child is an inline complexType; an
	        // element that names its type in an attribute leaves ccmClass null without any
	        // message.
	        if ( matchSchemaElement(elementNode,"element") )
	        {
	            String name = Node.getAttribute(elementNode, "name");
	            int child = Node.getFirstChild(elementNode);
	            if ( matchSchemaElement(child, "complexType") )
	            {
	                ccmClass = makeClassForComplexType(child,name,xsd);
	            }
	        }
	        else if ( matchSchemaElement(elementNode,"complexType") )
	        {
	            String name = Node.getAttribute(elementNode, "name");
	            ccmClass = makeClassForComplexType(elementNode,name,xsd);
	        }
	        else
	        {
	            notSupported(elementName,elementNode);
            }
	        
	        return ccmClass;
	    }
	    
	    private CcmClass makeClassForComplexType(int complexType, String complexTypeName, int xsd)
	    {
	        // TODO: correct naming
	        String className = complexTypeName;
	        
	        // Every class built here is a view class of TYPE_DB_CUSTOM.
	        CcmViewClass ccmClass = new CcmViewClass(ICcmViewClass.TYPE_DB_CUSTOM);
	        ccmClass.setName(className);

	        int child = Node.getFirstChild(complexType);
	        String childName = Node.getName(child);
	        // Only all and sequence groups are read; for any other first child, such as choice,
	        // the class is returned with no attributes and no message.
	        if ( childName.equals(withPrefix("all")) || childName.equals(withPrefix("sequence")) )
	        {
	            int element = Node.getFirstChild(child);
	            while ( element!=0 )
	            {
	                String elementName = Node.getName(element);
	                // Other content inside the group, such as xs:any, is reported and skipped.
	                if ( elementName.equals(withPrefix("element")) )
	                {
	                    processElement(element,ccmClass,xsd);
	                }
	                else
	                {
	                    notSupported(elementName,element);
	                }
	                
	                element = Node.getNextElement(element);
	            }
	        }
	        
	        return ccmClass;
	    }

	    private void processElement(int elementNode, CcmViewClass ccmClass, int xsd)
	    {
	        CcmAttribute attribute = getAttribute(elementNode);
	        if ( attribute != null )
	        {
	            ccmClass.addAttribute(attribute);
	            // The link is set both ways: the class holds the attribute and the attribute names
	            // its owner.
	            attribute.setOwner(ccmClass);
	        }
	        else
	        {
	            notSupported("Attribute", elementNode);
	        }
	    }
	    
	    private CcmAttribute getAttribute(int elementNode)
	    {
	        String typeName = Node.getAttribute(elementNode, "type");
	        // simpletype
	        String elementType = null;
	        int restrictionNode = 0;
	        // Without a type attribute the type comes from an inline simpleType's restriction
	        // base; restrictionNode stays 0 otherwise, so facets are read only for inline simple
	        // types.
	        if ( typeName==null )
	        {
	            String simpleTypeMatch = "fChild<"+withPrefix("simpleType")+">";
                int simpleTypeNode = Find.firstMatch(elementNode,simpleTypeMatch);
                if ( simpleTypeNode != 0 )
	            {
	                String restrictionMatch = "fChild<"+withPrefix("restriction")+">";
	                restrictionNode = Find.firstMatch(simpleTypeNode,restrictionMatch);
	                typeName = Node.getAttribute(restrictionNode, "base");
                }
	        }
	        
	        if ( typeName!=null )
	        {
	            // strip the namespace prefix from the type name
	            int pos = typeName.indexOf(':');
	            // E.g. "xs:string" becomes "string"; a name with no colon is kept as is.
	            if ( pos>=0 )
	                typeName = typeName.substring(pos+1);
	            ICcmClassifier type = RepositoryType.getStandardType(typeName,m_repository);
	            // A name that is not a standard type, such as a reference to a user-defined
	            // complex type, gives null and the element is reported as unsupported.
	            if ( type!=null )
	            {
    	            CcmAttribute attribute = new CcmAttribute();
    	            attribute.setName(Node.getAttribute(elementNode, "name"));
    	            attribute.setType(type);
    	            
    	            if ( restrictionNode!=0 )
    	            {
    	                int length = getIntValue(restrictionNode, withPrefix("maxLength"));
    	                // maxLength takes precedence over length; e.g. <xs:length value="10"/>
    	                // alone gives 10, and neither facet gives 0.
    	                if ( length==0 )
    	                    length = getIntValue(restrictionNode, withPrefix("length"));
    	                attribute.setLength(length);
    	                
    	                attribute.setMaxInclusive(getValue(restrictionNode, withPrefix("maxInclusive")));
    	                attribute.setMaxExclusive(getValue(restrictionNode, withPrefix("maxExclusive")));
    	                attribute.setMinInclusive(getValue(restrictionNode, withPrefix("minInclusive")));
    	                attribute.setMinExclusive(getValue(restrictionNode, withPrefix("minExclusive")));
    	                
    	                attribute.setPattern(getValue(restrictionNode, withPrefix("pattern")));

    	                // do not store enumerations => values
    	            }
    	            
    	            return attribute;
	            }
	        }
	        
	        return null;
	    }
	    
	    private String getValue(int node, String nodeName)
	    {
	        // Reads the value attribute of the first direct child with the given qualified name.
	        return Node.getAttribute(Find.firstMatch(node, "fChild<"+nodeName+">"),"value");
	    }
	    
	    private int getIntValue(int node, String nodeName)
	    {
	        String value = getValue(node, nodeName);
	        // An absent or empty value gives 0; a non-numeric value throws NumberFormatException
	        // from Integer.parseInt.
	        return value==null || value.length()==0 ? 0 : Integer.parseInt(value);
	    }
	    
	    private String withPrefix(String name)
	    {
            return ( m_prefix!=null ? m_prefix+name : name ); 
	    }
	    
	    private boolean matchSchemaElement(int node, String name)
	    {
	        // Compares qualified names, so a node written with a prefix other than the root's does
	        // not match.
	        String elementName = Node.getName(node);
	        return elementName.equals(withPrefix(name));
	    }
	    
	    private void notSupported(String elementName, int element)
	    {
	        System.out.println("NOT (YET) SUPPORTED: "+elementName+" "+Node.writeToString(element,false) );
	    }
	}
}
