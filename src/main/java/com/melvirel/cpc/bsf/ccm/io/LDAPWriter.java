/*
 * Builds LDAP directory entries for a method set, its methods and their XSD types as XML nodes in
 * one shared Document, and hands each entry to LDAPAccess.writeEntry under the configured
 * organization and user. The operation-based writeMethod and writeGenericMethod generate
 * implementation and WSDL signature XML, serialize it to strings and pass it to the string-based
 * writeMethod, which builds and writes the entry. Method and type DNs nest under the method set's
 * DN, which sits under "cn=method sets" in the organization. The m_isPersistenceMethod flag is
 * instance state that switches writeMethod to a BsfUpdate implementation while
 * writePersistanceMethods runs.
 */
package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.ccm.RepositoryException;
import com.melvirel.cpc.bsf.ccm.RepositoryMethod;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmOperation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmParameter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.tools.wsdl.IUpdater;
import com.eibus.tools.wsdl.IWSDLManager;
import com.eibus.tools.wsdl.WSDLFactory;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

public class LDAPWriter
{
  /**
   * Class logger.
   */
  private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(LDAPWriter.class);

  /**
   * Every entry, implementation and signature node built here is allocated from this document, and
   * most are freed once serialized or written.
   */
  private Document m_document;

  /**
   * Suffix of every DN built here, and also the context passed to LDAPAccess and to the WSDL
   * updater.
   */
  private String m_organization;

  private String m_user;

  private String m_methodset;

  private String m_namespace;

  /**
   * Read by writeMethod(element, operation, overwrite); writePersistanceMethods sets it before
   * that call and clears it after.
   */
  private boolean m_isPersistenceMethod = false;

  private static final String STRING_TAG = "string";

  private static final String WSDL_VERSION = "1.1";

  public LDAPWriter(String organization, String user, String methodset, String namespace,
          Document document)
  {
    m_organization = organization;
    m_user = user;
    m_methodset = methodset;
    m_namespace = namespace;
    m_document = document;
  }

  public void writeMethodSet(boolean overwrite)
  {
    // E.g. method set "Orders" in organization "o=org1" gives "cn=Orders,cn=method sets,o=org1".
    String DN = makeDNForMethodSet(m_organization, m_methodset);
    int res = 0;
    int entry = m_document.createElement("entry");
    Node.setAttribute(entry, "dn", DN);

    int objectclass = m_document.createElement("objectclass", entry);
    m_document.createTextElement(STRING_TAG, "top", objectclass);
    m_document.createTextElement(STRING_TAG, "busmethodset", objectclass);

    int cn = m_document.createElement("cn", entry);
    m_document.createTextElement(STRING_TAG, m_methodset, cn);

    int labeleduri = m_document.createElement("labeleduri", entry);
    m_document.createTextElement(STRING_TAG, m_namespace, labeleduri);
    
    int implementationClass = m_document.createElement("implementationclass", entry);
    m_document.createTextElement(STRING_TAG, BSF_IMPLEMENTATION_CLASS_NAME, implementationClass);

    try
    {
      // res stays 0 if writeEntry throws, so the finally block frees only a real response node.
      res = LDAPAccess.writeEntry(m_user, m_organization, entry, overwrite);
    }
    catch (Exception e)
    {
    	RepositoryException exception;
    	// With overwrite the failure is reported as a plain LDAP write error; without it, the
    	// likely cause is an existing set with the same name.
    	if(overwrite)
    	{
    		exception = new RepositoryException(e.getMessage());
    		exception.setLocalizableMessage(
					WsAppServerAlertMessages.LDAP_WRITE_OPERATION_FAILED, e.getMessage());
    	}
    	else
    	{	    	
	    	exception = new RepositoryException("Couldn't create LDAP Method Set. Please " +
	      		"verfiy if there already exist a method set with name: '" + m_methodset + "'", e);
	    	
	    	exception.setLocalizableMessage(
					WsAppServerAlertMessages.VERIFY_METHOD_SET_WITH_SAME_NAME, m_methodset, e.toString());
	    }
    	throw exception;
    }
    finally
    {
      if (res > 0)
      {
        Node.delete(res);
      }
    }
  }

  // Writes a single method entry for the given operation
  public void writeMethod(ICcmModelElement element, ICcmOperation operation, boolean overwrite)
  {
    String returnTypeXsdName = null;
    // Without a return parameter returnTypeXsdName stays null, and the string writeMethod then
    // omits the busmethodreturntype attribute.
    ICcmParameter returnParameter = operation.getReturnParameter();
    if (returnParameter != null)
    {
      ICcmClassifier returnType = returnParameter.getType();
      // E.g. return type "Order" gives "cn=Order.xsd,cn=Orders,cn=method sets,o=org1", the same DN
      // that writeXSD uses for that type's schema.
      returnTypeXsdName = makeDNForType(m_organization, m_methodset, returnType.getName() + ".xsd");
    }

    String implementationString = "";
    String busMethodSignature = "";

    int iMethodSignature = 0;
    if (m_isPersistenceMethod)
    {
      String methodName = operation.getSOAPName();
      // if the method name is null then it is not published therefore
      // return
      if (methodName == null)
      {
        return;
      }
      String namespace = element.getSOAPName();

      // Element name and SOAP namespace are concatenated into the XML as they are, without
      // escaping.
      implementationString = "<implementation type=\"BsfUpdate\">" + "<object>" + element.getName()
              + "</object>" + "<objectNamespace>" + namespace + "</objectNamespace>"
              + "</implementation>";

      iMethodSignature = new StandardWSDLGenerator(operation, m_namespace, m_document,
              m_isPersistenceMethod).makeWSDL();
    }
    else
    {
      ImplementationGenerator implementationGenerator = new ImplementationGenerator(operation,
              m_document);
      int implementation = implementationGenerator.makeBsfJavaCallImplementation();
      // Only the string form is kept, so the node is serialized first and then freed.
      implementationString = Node.writeToString(implementation, false);

      if (implementation > 0)
      {
        Node.delete(implementation);
      }

      iMethodSignature = new StandardWSDLGenerator(operation, m_namespace, m_document).makeWSDL();
    }
    
    // The signature travels as a string in its own attribute; the generated node is freed
    // afterwards.
    busMethodSignature = Node.writeToString(iMethodSignature, true);
    if (iMethodSignature != 0)
    {
      Node.delete(iMethodSignature);
    }
    
    
    // The WSDL attribute is always "<empty/>" here, since the generated WSDL goes into
    // busmethodsignature instead.
    writeMethod(operation.getSOAPName(), "<empty/>", busMethodSignature, implementationString,
            returnTypeXsdName, overwrite);
  }

  public void writeGenericUpdateMethod(boolean overwrite)
  {
    writeGenericMethod("Update", "BsfUpdate", overwrite);
  }

  public void writeGenericValidateMethod(boolean overwrite)
  {
    writeGenericMethod("Validate", "BsfValidate", overwrite);
  }

  /**
   * Writes a method with no parameters built from a synthetic operation; returnTypeXsdName is ""
   * rather than null, so an empty busmethodreturntype is still written.
   */
  private void writeGenericMethod(String methodName, String implementationType, boolean overwrite)
  {
    String wsdlString = "<empty/>";
    String busMethodSignature = null;
    
    String returnTypeXsdName = "";
    String implementationString = "";
    
    CcmOperation ccmOperation = new CcmOperation();
    ccmOperation.setName(methodName);
    int iMethodSignature = new StandardWSDLGenerator(ccmOperation, m_namespace, m_document).makeWSDL();
    // If the generator returns 0, busMethodSignature stays null and the entry gets no signature
    // attribute.
    if (iMethodSignature != 0)
    {
    	busMethodSignature = Node.writeToString(iMethodSignature, true);
    	Node.delete(iMethodSignature);
    }

    // E.g. "BsfValidate" gives <implementation type="BsfValidate"/>.
    implementationString = "<implementation type=\"" + implementationType + "\"/>";
    
    writeMethod(methodName, wsdlString, busMethodSignature, implementationString, returnTypeXsdName,
            overwrite);
  }

  /**
   * Unlike writeMethodSet, exceptions from writeEntry propagate here unwrapped, and the response
   * node is freed only when the write returns.
   */
  public void writeMethod(String methodName, String wsdlString, String busMethodSignature,
          String implementationString, String returnTypeXsdName, boolean overwrite)
  {
    // E.g. method "UpdateOrder" in set "Orders" gives "cn=UpdateOrder,cn=Orders,cn=method
    // sets,o=org1".
    String DN = makeDNForMethod(m_organization, m_methodset, methodName);
    int res = 0;

    int entry = m_document.createElement("entry");
    Node.setAttribute(entry, "dn", DN);

    int objectclass = m_document.createElement("objectclass", entry);
    m_document.createTextElement(STRING_TAG, "top", objectclass);
    m_document.createTextElement(STRING_TAG, "busmethod", objectclass);

    int cn = m_document.createElement("cn", entry);
    m_document.createTextElement(STRING_TAG, methodName, cn);

    int busmethodimplementation = m_document.createElement("busmethodimplementation", entry);
    m_document.createTextElement(STRING_TAG, implementationString, busmethodimplementation);

    int busmethodwsdl = m_document.createElement("busmethodwsdl", entry);
    m_document.createTextElement(STRING_TAG, wsdlString, busmethodwsdl);
    
    
    if (busMethodSignature != null)
    {
    	int busmethodsignature = m_document.createElement("busmethodsignature", entry);
    	m_document.createTextElement(STRING_TAG, busMethodSignature, busmethodsignature);
    }

    if (returnTypeXsdName != null)
    {
      int busmethodreturntype = m_document.createElement("busmethodreturntype", entry);
      m_document.createTextElement(STRING_TAG, returnTypeXsdName, busmethodreturntype);
    }

    res = LDAPAccess.writeEntry(m_user, m_organization, entry, overwrite);
    if (res > 0)
    {
      Node.delete(res);
    }
  }

  public void writeXSD(ICcmModelElement element, boolean overwrite)
  {
    // A view is written as the schema of its root view class; any element that is not then a class
    // is skipped silently.
    if (element instanceof ICcmView)
    {
      element = ((ICcmView) element).getRootViewClass();
    }
    if (!(element instanceof ICcmClass))
    {
      return;
    }
    ICcmClass ccmClass = (ICcmClass) element;
    XMLSchemaGenerator generator = new XMLSchemaGenerator(ccmClass, m_namespace, m_document,
            true);
    int xsd = generator.makeSchema();

    String xsdName = ccmClass.getName() + ".xsd";
    // The string writeXSD only serializes the schema node, while writeStandardSchema publishes and
    // then frees it, so this order must hold.
    writeXSD(xsdName, xsd, overwrite);
    writeStandardSchema(xsdName, xsd);
  }

  public void writePersistanceMethods(ICcmModelElement element, boolean overwrite)
  {
    // Same view-to-root-class resolution as writeXSD; non-class elements produce no method.
    if (element instanceof ICcmView)
    {
      element = ((ICcmView) element).getRootViewClass();
    }
    if (!(element instanceof ICcmClass))
    {
      return;
    }

    m_isPersistenceMethod = true;
    
    ICcmClassifier ccmClass = (ICcmClassifier)element;
    
    // Synthetic class-scope operation whose one parameter and return value are both the class
    // itself with multiplicity 1..N.
    CcmOperation ccmOperation = new CcmOperation();
    ccmOperation.setOwner(ccmClass);
    ccmOperation.setOwnerScope(ICcmFeature.SCOPE_CLASS);
    
    CcmParameter ccmParameter = new CcmParameter();
    ccmParameter.setName(ccmClass.getName());
    ccmParameter.setType(ccmClass);
    ccmParameter.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_1_N);
    ccmOperation.addParameter(ccmParameter);
    ccmOperation.setReturnParameter(ccmParameter);
    
    // E.g. class "order" becomes "Order", and the method name is "Update" followed by
    // RepositoryMethod.convertName("Order").
    String name = Helper.firstToUpper(ccmClass.getName());
    String methodName = "Update" + RepositoryMethod.convertName(name);
    ccmOperation.setName(methodName);
    
    
    // Must run while the flag is true so writeMethod builds the BsfUpdate implementation rather
    // than a Java call implementation.
    writeMethod(element, ccmOperation, overwrite);
    
    m_isPersistenceMethod = false;
  }

  /**
   * Writes the schema as a type entry with object classes busmethod and busmethodtype; the xsd
   * node is only serialized and not freed here.
   */
  public void writeXSD(String xsdName, int xsd, boolean overwrite)
  {
    String xsdString = Node.writeToString(xsd, false);
    String DN = makeDNForType(m_organization, m_methodset, xsdName);
    int res = 0;

    int entry = m_document.createElement("entry");
    Node.setAttribute(entry, "dn", DN);

    int objectclass = m_document.createElement("objectclass", entry);
    m_document.createTextElement(STRING_TAG, "top", objectclass);
    m_document.createTextElement(STRING_TAG, "busmethod", objectclass);
    m_document.createTextElement(STRING_TAG, "busmethodtype", objectclass);

    int cn = m_document.createElement("cn", entry);
    m_document.createTextElement(STRING_TAG, xsdName, cn);

    int busmethodtypexsd = m_document.createElement("busmethodtypexsd", entry);
    m_document.createTextElement(STRING_TAG, xsdString, busmethodtypexsd);

    try
    {
      res = LDAPAccess.writeEntry(m_user, m_organization, entry, overwrite);
    }
    catch (Exception e)
    {
      // Write failures are only logged, so a missing schema entry does not stop the caller, unlike
      // writeMethodSet.
      if (Logger.isEnabled(Severity.ERROR))
      {
        Logger.log(Severity.ERROR, e);
      }
    }
    finally
    {
      if (res > 0)
      {
        Node.delete(res);
      }
    }
  }

  private static String makeDNForMethodSet(String organization, String methodSetName)
  {
    // Method and type DNs both append their own "cn=" onto this method set DN.
    return "cn=" + methodSetName + ",cn=method sets," + organization;
  }

  private static String makeDNForMethod(String organization, String methodSetName, String methodName)
  {
    return "cn=" + methodName + "," + makeDNForMethodSet(organization, methodSetName);
  }

  private static String makeDNForType(String organization, String methodSetName, String typeXsdName)
  {
    return "cn=" + typeXsdName + "," + makeDNForMethodSet(organization, methodSetName);
  }

  private static String BSF_IMPLEMENTATION_CLASS_NAME = "com.melvirel.cpc.bsf.connector.BsfConnector";
  
  private void writeStandardWsdl(String methodName, int wsdlNode)
  {
    writeStandardContent(methodName, wsdlNode);
  }
  
  private void writeStandardSchema(String schemaName, int schemaNode)
  {
    writeStandardContent(schemaName, schemaNode);
  }
  
  /**
   * Publishes a node through the WSDL 1.1 updater under m_namespace and the given name; a 0 node
   * means nothing was generated, so nothing is published.
   */
  private void writeStandardContent(String contentName, int contentNode)
  {
    if(contentNode == 0)
      return ;
    
    IWSDLManager wsdlManager = WSDLFactory.getFactory(WSDL_VERSION);
    try
    {
      IUpdater wsdlUpdater = wsdlManager.getUpdater();
      
      wsdlUpdater.setContext(m_organization, m_user);
      
      // The last argument passed to update is false.
      wsdlUpdater.update(m_namespace, contentName, contentNode, false);
    }
    catch(Exception exp)
    {
      if(Logger.isEnabled(Severity.ERROR))
        Logger.log(Severity.ERROR, exp);
      
      // Failures are logged and rethrown as RepositoryException, so callers of writeXSD see
      // publishing errors even though the LDAP write error was only logged.
      throw new RepositoryException(exp);
    }
    finally
    {
      // The node is freed whether or not the update succeeded, so callers must not use it after
      // this call.
      Node.delete(contentNode);
    }
    
  }
}
