/*
 * Migrates method definitions stored in LDAP so that their schemas and WSDL signatures use the
 * shared WSAppSERVER_XSD types. migrate looks up the SOAP nodes registered for the server
 * namespace and passes each of their method sets to updateMethodSet. updateMethodSet reads every
 * method entry of the set and rewrites either a stored XSD through XSD, or a WSDL signature
 * through UpdateModel, GetMethods or GenericUpdate according to the implementation type. Each
 * changed entry is queued as an old/new tuple, and all tuples of a set go out in one LDAP Update
 * request at the end. The directory, parse document, connector and console-mode flag are static
 * and shared by every instance.
 */
package com.melvirel.cpc.bsf.installer.upgrade.wsdl;

import com.eibus.connector.nom.Connector;
import com.eibus.contentmanagement.util.LDAPUtilities;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.tools.wsdl.WSDLManagerException;
import com.eibus.tools.wsdl.WSDLValidationExceptionGroup;
import com.eibus.tools.wsdl.wsdl11.WSDLValidator;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPath;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Vector;

public class WSAppSWSDLManager extends Constants {
    /**
     * Created on first use by updateMethodSet or migrate and then kept for all later calls.
     */
    private static LDAPDirectory directory; 
    /**
     * Every XSD, implementation and WSDL string is parsed into this one shared document.
     */
    static Document doc = new Document();
    private static final String WSAPPSERVER_NAMESPACE = "http://schemas.melvirel.com/WS-AppServer/1.0";
    private static final String BUS_METHODTYPE_XSD = "busmethodtypexsd";
    private static final String BUS_METHOD_IMPLEMENTATION = "busmethodimplementation";
    private static final String BUS_METHOD_SIGNATURE = "busmethodsignature";
    private static final String BUS_METHOD_SETS = "busmethodsets";
    private static final String WSAPPS_DEV_METHODSET = "WS-AppServer Development Method Set";
    private static final String WSAPPS_RUNTIME_METHODSET = "WS-AppServer Runtime Method Set";
    /**
     * Must be set through setISVPLogger before any logging when not in command mode, because log
     * and logError call it directly in that case.
     */
    MelvirelLogger isvpLogger;
    private static Connector connector;
	/**
	 * Set to true only by main, which makes every message go to standard output instead of the
	 * logger.
	 */
	private static boolean iscommandmode = false;
    WSDLValidator wsdlValidator = new WSDLValidator();

    /**
     * Opens the named connector once when the class loads; a failure is wrapped in a
     * RuntimeException, which makes class initialisation fail.
     */
    static
    {
        try
        {
            connector = Connector.getInstance("WSAppServer WSDL migrator");
            if (!connector.isOpen())
            {
                connector.open();
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setISVPLogger(MelvirelLogger isvpLogger){
        this.isvpLogger = isvpLogger;
    }


    /**
     * Returns false when any method fails to transform or the LDAP update reports a SOAP fault;
     * otherwise returns true, including for sets that need no change.
     */
    public boolean updateMethodSet(String methodSetDN) throws Exception {

        boolean bRet = true;
        int methodNode = 0;
        if (directory == null) {
            directory = new LDAPDirectory();
        }

        // Takes the text between the first "cn=" and the first comma; for example,
        // "cn=Orders,o=Org" gives "Orders".
        String methodSetName = methodSetDN.substring(methodSetDN
            .indexOf("cn=")
            + 3, methodSetDN.indexOf(","));

        // The two server method sets are skipped and reported as migrated.
        if(WSAPPS_DEV_METHODSET.equals(methodSetName) ||
            WSAPPS_RUNTIME_METHODSET.equals(methodSetName)){
                return true;
        }
        LDAPEntry[] methods = directory.search(methodSetDN, 1, "", null, false);

        // The Update method node is created only when the set has entries; changed entries are
        // later appended under it as tuples.
        if(methods.length>0){
            String namespace = "http://schemas.melvirel.com/1.0/ldap";
            methodNode = connector.createSOAPMethod(namespace, "Update");

        }

        for (int i = 0; i < methods.length; i++) {
            String dn = methods[i].getDN();

            LDAPAttributeSet ldapAttrSet = methods[i].getAttributeSet();

            LDAPAttribute xsdAttr = ldapAttrSet
                .getAttribute(BUS_METHODTYPE_XSD);
            // An entry with a stored XSD takes this path, and its signature is not examined.
            if (xsdAttr != null) {
                String oldxsd = xsdAttr.getStringValue();
                XSD x = new XSD();
                int inewxsd = -1;
                try {
                    int ixsd = doc.parseString(oldxsd);
                    // Only a result other than -1 is written back; any exception here stops the
                    // whole set with a failure result.
                    inewxsd = x.getNewXSD(ixsd);
                    if (inewxsd != -1) {
                        String newxsd = Node.writeToString(inewxsd, true);
                        log("transforming xsd :" + dn);
                        modifyXSD(dn, newxsd, methodNode);

                    }
                } catch (Exception e) {
                    logError("Failed transform xsd :" + dn);
                    logException(e);
                    bRet = false;
                    break;
                }
            } else {
                // check the implementation type of the method
                boolean isWSDLModified = false;
                LDAPAttribute implAttr = ldapAttrSet
                    .getAttribute(BUS_METHOD_IMPLEMENTATION);
                if (implAttr != null) {
                    String implementation = implAttr.getStringValue();
                    int implNode = doc.parseString(implementation);
                    String implType = null;

                    if (implNode > 0) {
                        implType = Node.getAttribute(implNode, TYPE);
                    }
                    if (implType != null) {
                        LDAPAttribute signatureAttr = ldapAttrSet
                            .getAttribute(BUS_METHOD_SIGNATURE);
                        if (signatureAttr != null) {
                            String stWSDL = signatureAttr.getStringValue();
                            int iwsdl = 0;
                            boolean isUpdateImpl = false;
                            try {
                                iwsdl = doc.parseString(stWSDL);

                                // Update implementations also receive the object name and
                                // namespace, but only when the method is not the generic Update
                                // and its WSDL was actually changed.
                                if ("BsfUpdate".equals(implType)) {
                                    //check for the old methods in the wsdl, migrate if old.
                                    UpdateModel updModel = new UpdateModel();
                                    isWSDLModified = updModel.updateWSDL(iwsdl);
                                    String methodName= Node.getAttribute(iwsdl, NAME);
                                    if(!"Update".equals(methodName) && isWSDLModified) {
                                        //update implementation with object names
                                        updateImplementation(implNode, iwsdl);
                                        isUpdateImpl=true;
                                    }
                                } else if ("BsfJavaCall".equals(implType)) {
                                    //check for the cursor methods and tuple in the wsdl, migrate if old.
                                    GetMethods getMethod = new GetMethods();
                                    isWSDLModified =  getMethod.updateWSDL(iwsdl);
                                }
                                else {
                                    if ("BsfValidate".equals(implType)) {
                                        isWSDLModified = GenericUpdate.updateWSDL(iwsdl, true);
                                    }
                                    else{
                                        // Other implementation types are left alone; the finally
                                        // block still frees the parsed nodes before the next
                                        // entry.
                                        continue;
                                    }
                                }
                                if (isWSDLModified) {
                                    // The binding's type is given the tns: prefix before the WSDL
                                    // is written back.
                                    checkForPortType(iwsdl);
                                    String newwsdl = Node.writeToString(iwsdl, true);
                                    log("transforming wsdl of :" + dn);
                                    String stImpl = null;
                                    if(isUpdateImpl){
                                        // Stays null when the implementation was not touched, so
                                        // the new tuple keeps the current implementation.
                                        stImpl = Node.writeToString(implNode, false); //returns the updated implementation                                
                                    }
                                    modifyWSDLandImpl(dn, newwsdl, stImpl, methodNode);
                                }
                            } catch (WSDLManagerException e) {
                                logError("WSDL validation failed for method:" + dn);
                                logException(e);
                                bRet = false;
                            } catch (WSDLValidationExceptionGroup e) {
                                logError("WSDL validation failed for method:" + dn);
                                logException(e);
                                bRet = false;
                            } catch (Exception e) {
                                logError("Failed to transform the wsdl of :" + dn);
                                logException(e);
                                bRet = false;
                                break;
                            } finally {
                                // Frees the parsed WSDL and implementation from the shared
                                // document whatever the outcome.
                                if (iwsdl > 0) {
                                    Node.delete(iwsdl);
                                }
                                if (implNode > 0) {
                                    Node.delete(implNode);
                                }
                            }
                        }
                    }

                }
            }
        }

        if(bRet){
            // With no queued tuple, every method was already upgraded, so nothing is sent.
            if (Node.getNumChildren(methodNode) <= 0) {
                //methodset has no changes
                log("methodset is already upgraded.");
                return true;
            }

            log("updating the method set in LDAP");
            // The whole Update request is sent in one call with a wait value of 60000; any SOAP
            // Fault in the reply marks the set as failed.
            int iRes = connector.sendAndWait(Node.getRoot(methodNode), 60000L);

            if (Find.firstMatch(iRes, "?<SOAP:Fault>") > 0) {
                log("Failed to update methodset in LDAP :" + Node.writeToString(iRes, true));
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Finds the request element named after the method and takes the element inside its old
     * element's sequence. It appends that element's name, and the WSDL's targetNamespace, to the
     * implementation as object and objectNamespace text elements. Nothing is added when the
     * request element or that nested element is missing.
     */
    private void updateImplementation(int impl, int iwsdl) {
        String methodName = Node.getAttribute(iwsdl, NAME);

        int schema = XPath.getFirstMatch(".//" + XSD_PREFIX + ":schema",
                xpathMetaInfo, iwsdl);

        int iReqElement = XPath.getFirstMatch(".//" + XSD_PREFIX + ":element[@name='"
                + methodName + "']", xpathMetaInfo, schema);

        if (iReqElement == 0) {
            return;
        }

        int ibusObjElement = XPath.getFirstMatch(".//" + XSD_PREFIX + ":element[@name='old']/" + XSD_PREFIX + ":" + COMPLEXTTYPE + "/" + XSD_PREFIX + ":" + SEQUENCE + "/" + XSD_PREFIX + ":element", xpathMetaInfo, iReqElement);

        if (ibusObjElement > 0) {
            String objectName = Node.getAttribute(ibusObjElement, NAME);
            String objectNamespace = Node.getAttribute(iwsdl, "targetNamespace");

            Node.createTextElement("object", objectName, impl);
            Node.createTextElement("objectNamespace", objectNamespace, impl);
        }
    }

    private void checkForPortType(int iwsdl) {
        // Only a wsdl:binding that is a direct child of the WSDL root is checked, and a type
        // already starting with tns: is kept.
        int iwsdlbinding = XPath.getFirstMatch("./wsdl:binding", xpathMetaInfo, iwsdl);

        if(iwsdlbinding>0) {
            String type = Node.getAttribute(iwsdlbinding, TYPE);                        

            if(type!=null && type.startsWith(TNS_PREFIX)){
                return;
            }
            Node.setAttribute(iwsdlbinding, TYPE, TNS_PREFIX+type);

        }
    }

    /**
     * Reads the entry's current LDAP object and clones its old part into a new part holding the
     * new signature and, when given, the new implementation. It then appends the resulting old/new
     * tuple under methodNode so the tuple joins the batch request. An entry without an old part
     * queues nothing.
     */
    private void modifyWSDLandImpl(String dn, String newwsdl, String newImpl, int methodNode) throws Exception{
        int iObject = LDAPUtilities._getLDAPObject(dn);
        int iold = Find.firstMatch(iObject, "?<tuple><old>");
        if (iold > 0) {
            int inew = Node.clone(iold, true);
            Node.setName(inew, "new");
            int busSignature = Find.firstMatch(inew, "?<" + BUS_METHOD_SIGNATURE + ">");
            Node.setDataElement(busSignature, "string", newwsdl);

            if(newImpl!=null){ // for update methods added object and objectnamespace of old object.
                int busImpl = Find.firstMatch(inew, "?<" + BUS_METHOD_IMPLEMENTATION + ">");
                Node.setDataElement(busImpl, "string", newImpl);
            }
            int tuple = Node.getParent(iold); //tuple
            Node.appendToChildren(inew, tuple);

            // Appending the tuple under methodNode adds this entry to the pending Update request.
            Node.appendToChildren(tuple, methodNode);
        }
    }
    /**
     * Builds the same old/new tuple as modifyWSDLandImpl, but replaces only the stored XSD.
     */
    private void modifyXSD(String dn, String newxsd, int methodNode) throws Exception {
        int iObject = LDAPUtilities._getLDAPObject(dn);
        int iold = Find.firstMatch(iObject, "?<tuple><old>");

        if (iold > 0) {
            int inew = Node.clone(iold, true);
            Node.setName(inew, "new");
            int busxsd = Find.firstMatch(inew, "?<" + BUS_METHODTYPE_XSD + ">");
            Node.setDataElement(busxsd, "string", newxsd);
            int tuple = Node.getParent(iold); //tuple
            Node.appendToChildren(inew, tuple);
            Node.appendToChildren(tuple, methodNode);
        }
    }

    /**
     * Always returns true, and the result of each updateMethodSet call is ignored; an exception
     * stops only the remaining method sets of the current SOAP node.
     */
    public boolean migrate() throws Exception {
        if (directory == null) {
            directory = new LDAPDirectory();
        }

        Vector<LDAPEntry> soapnodes = LDAPUtilities
            ._getSOAPNodes(directory, "(labeleduri="
                + WSAPPSERVER_NAMESPACE + ")");

        if(soapnodes.size()==0){
            log("soap nodes are not availbe to identify the method sets.");
        }

        for(int i=0; i<soapnodes.size(); i++)
        {
            LDAPEntry soapnode = soapnodes.get(i);

            log("Updating method sets attached to the SOAP Node :" + soapnode.getDN());

            LDAPAttribute busmethodsetAttr = soapnode.getAttribute(BUS_METHOD_SETS);

            if(busmethodsetAttr!=null){
                String[] methodsets = busmethodsetAttr.getStringValueArray();
                try{
                    for(int j=0; j<methodsets.length; j++){
                        log("updating methodset :" + methodsets[j]);
                        updateMethodSet(methodsets[j]);
                    }
                }catch(Exception e){
                    logException(e);
                }
            }
        }
        return true;
    }

    /**
     * In command mode messages go to standard output; otherwise they reach the logger at info
     * level, and only when that level is enabled.
     */
    private void log(String msg) {
    	if (iscommandmode) {
    		System.out.println(msg);
    	} else {
	        if (isvpLogger.isInfoEnabled()) {
	            isvpLogger.info(msg);
	        }
    	}
    }

    private void logError(String msg) {
    	if (iscommandmode) {
    		System.out.println(msg);
    	} else {
	        if (isvpLogger.isErrorEnabled()) {
	            isvpLogger.error(msg);
	        }
    	}
    }

    /**
     * Builds the exception message followed by one line per stack frame and writes it through log,
     * so traces appear at info level, not error level.
     */
    private void logException(Exception e){
        String sRet = "\n----Nested stack trace:----\n";
        sRet += e.getMessage();
        StackTraceElement[] st = e.getStackTrace();
        for (int i = 0; i < st.length; i++) {
            sRet += st[i].toString() + "\n";
        }
        log(sRet);
    }
    
    /**
     * Takes one method set DN; command mode is switched on before the migration, so messages go to
     * the console and no logger is needed.
     */
    public static void main(String[] args) {
    	if (args.length == 0) {
			System.out.println("Usage: java com.melvirel.cpc.bsf.installer.upgrade.wsdl.WSAppSWSDlManager " +
					"\"MethodSetDN\"");
			return;
		}
    	
		WSAppSWSDLManager wsdlManager = new WSAppSWSDLManager();
		iscommandmode = true;
		try {
			if (wsdlManager.updateMethodSet(args[0])) {
				System.out.println("MethodSet \"" + args[0] + "\" migrated successfully.");
			} else {
				System.out.println("MethodSet \"" + args[0] + "\" migration failed.");
			}
		} catch (Exception e) {
			System.out.println("MethodSet \"" + args[0] + "\" migration failed.");
			e.printStackTrace();
		}
    }
}
