package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.exception.WSAppsSOAPFault;

/**
 * Interface to be implemented by listeners on the <code>UpdateBodyBlock</code>
 * event. These events are fired when a SOAP UPDATE request is received.
 */
public interface IUpdateBodyBlockListener {
	/**
	 * This callback function is executed when a SOAP UPDATE is received. The
	 * event parameter gives more insight into the incoming request, such as
	 * the objects, the ACL registration and the user credentials.
	 * 
	 * @param updateRequestEvent
	 *            The event describing the incoming update request.
	 * @throws WSAppsSOAPFault
	 *             thrown when there is something wrong with this soap request.
	 */
	void onReceive(UpdateRequestEvent updateRequestEvent)
			throws WSAppsSOAPFault;
}
