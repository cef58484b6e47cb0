/*
 * Handles requests of the XasRuntime type by matching the local name of the request node. Only
 * ReloadClassRegistry does any work, which is reloading the class registry.
 */
package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.eibus.soap.BodyBlock;
import com.eibus.util.spy.Spy;
import com.eibus.xml.nom.Node;

public class XASRuntimeController
{
	public static final String XAS_RUNTIME = "XasRuntime";
	public static final String SM_RELOAD_CLASS_REGISTRY = "ReloadClassRegistry"; // Used to reload the class
																					// registry

	public static boolean processRuntimeRequest(BodyBlock request, BodyBlock response, BsfConnectorTransaction xasSOAPTransaction)
	{
		boolean result = true;
		int requestNode = request.getXMLNode();
		String methodName = Node.getLocalName(requestNode);
	
	 
		if (SM_RELOAD_CLASS_REGISTRY.equals(methodName))
		{
			result = reloadClassRegistry();
		}
		// Every call returns true, so an unrecognised method name is accepted without any action.
		return true;
	}

	private static boolean reloadClassRegistry()
	{
		Spy.send("XAS", "Processing reloadClassRegistry ...");

		ClassRegistry.reload();

		return true;
	}
}
