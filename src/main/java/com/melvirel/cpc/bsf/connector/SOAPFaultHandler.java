/*
 * Fills a response body with a SOAP fault built from a throwable, choosing the fault code and
 * message by the throwable's kind. It then moves the element children of a supplied detail node,
 * followed by the throwable itself, into the fault detail. A null qName falls back to the server
 * fault code, and the throwable must not be null because its message is read first.
 */
package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.exception.ILocalizableException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppsSOAPFault;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.localization.IStringResource;
import com.eibus.soap.BodyBlock;
import com.eibus.soap.fault.Fault;
import com.eibus.soap.fault.FaultDetail;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import javax.xml.namespace.QName;

/**
 * Handles SOAP Faults.
 *
 */

public class SOAPFaultHandler {

	public static void createSOAPFault(BodyBlock response, QName qName, Throwable t, int faultDetail) {

	    //to avoid duplicates.
        Node.delete(Find.firstMatch(faultDetail, "?<FaultDetails>"));
        Node.delete(Find.firstMatch(faultDetail, "?<FaultRelatedException>"));

        IStringResource defaultMessage = WsAppServerAlertMessages.WSAPPS_DEFAULT_ERROR;
		String defaultParameter = "Error Occured in WS-AppServer";

		if (qName == null) {
			qName = Fault.Codes.SERVER;
		}

		if ( t.getMessage() != null ) {
			defaultParameter = t.getMessage();
		}

		Fault fault = null;

		// Localizable exceptions use their own message ID and parameters with the caller's code;
		// if they have no ID, they get the default message with the throwable's text.
		if (ILocalizableException.class.isAssignableFrom(t.getClass())) {
			ILocalizableException exception = (ILocalizableException)t;
			IStringResource message = exception.getLocalizableMessageID();
			if(message != null) {
				Object[] messParameters = exception.getMessageParameters();

				fault = response.createSOAPFault(qName,message,messParameters);
			} else {
				fault = response.createSOAPFault(qName,defaultMessage,new Object[]{defaultParameter});
			}
		}
        else
        {
			WSAppsSOAPFault wsAppsFault = null;
			if (t instanceof WSAppsSOAPFault) {
				wsAppsFault = (WSAppsSOAPFault)t;
				// A localizable WSAppsSOAPFault supplies its own QName, so the qName argument is
				// not used on this path; the actor is passed only when present.
				if(wsAppsFault.isLocalizable()) {
					if(wsAppsFault.getActor() == null) {
						fault = response.createSOAPFault(wsAppsFault.getQName(), wsAppsFault.getMessageID(), wsAppsFault.getParameters());
					} else {
						fault = response.createSOAPFault(wsAppsFault.getQName(),
							wsAppsFault.getActor(), wsAppsFault.getMessageID(), wsAppsFault.getParameters());
					}
				} else {
					if(wsAppsFault.getActor() == null) {
						fault = response.createSOAPFault(qName,defaultMessage,new Object[]{wsAppsFault.getFaultString()});
					} else {
						fault = response.createSOAPFault(qName,wsAppsFault.getActor(), defaultMessage,new Object[]{wsAppsFault.getFaultString()});
					}

				}
			} else {
				fault = response.createSOAPFault(qName,defaultMessage,new Object[]{defaultParameter});
			}
		}

        FaultDetail detail = fault.getDetail();

        if(faultDetail != 0) {
            int node = Node.getFirstElement(faultDetail);
            int nextNode = 0;
            // The next sibling is read before addDetailEntry so the walk can continue even if
            // adding the entry takes the node out of faultDetail.
            while(node != 0) {
                nextNode = Node.getNextElement(node);
                detail.addDetailEntry(node);
                node = nextNode;
            }
        }

        detail.addDetailEntry(t);
        
    }
}
