package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionAbortedException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.wrac.BsfClassLoader;
import com.eibus.soap.ApplicationTransaction;
import com.eibus.soap.BodyBlock;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.namespace.QName;

/**
 * This class implements BSF specific transaction handling for WebService app server requests.
 * 
 */
public class WSAppServerTransaction implements ApplicationTransaction
{
	/**
	 * Method names under the "XasRuntime" type that handleXASRuntime acts on. Any other name is
	 * accepted and does nothing.
	 */
	public static final String IMPL_TYPE_RELOADREG = "ReloadClassRegistry";
	public static final String IMPL_TYPE_RELOADCLS = "ReloadClasses";
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(WSAppServerTransaction.class);
	private BsfConnector _connector;
	private TransactionHandler _transactionHandler;
	private SOAPTransaction _soapTransaction;
	// stores the global response
	private BodyBlock _globalResponse;
	// this stores the exception that was returned by Method Call
	private Throwable _transactionException;
	private BsfClassLoader _classLoader = null;

	/**
	 * Create a new WSAppServerTransaction.
	 * 
	 * @param connector
	 */
	public WSAppServerTransaction(BsfConnector connector)
	{
		_connector = connector;
	}
	
	public WSAppServerTransaction(BsfConnector connector, BsfClassLoader classLoader)
	{
		this(connector);
		_classLoader = classLoader;
	}

	/**
	 * Determines whether the given method type can be processed by this transaction.
	 * 
	 * @see com.eibus.soap.ApplicationTransaction#canProcess(java.lang.String)
	 */
	public boolean canProcess(String type)
	{
		// The EIS process object may be absent, so it is checked for null before it is asked.
		return TransactionHandler.canProcess(type) || // BSF methods
				"XasRuntime".equals(type) || // XAS runtime methods, e.g. reloadclassregistry
				(_connector._getEISProcessObject() != null && _connector._getEISProcessObject().canProcess(type)) // EIS
																													// methods
		;
	}

	/**
	 * This method will handle the actual method call.
	 * 
	 * @param request
	 * @param response
	 *            The SOAP request & response blocks.
	 * @see com.eibus.soap.ApplicationTransaction#process(com.eibus.soap.BodyBlock, com.eibus.soap.BodyBlock)
	 */
	public boolean process(BodyBlock request, BodyBlock response)
	{
		String type = request.getMethodDefinition().getType();
		//get the response part of the global body
		_globalResponse = response.getResponseBodyBlock();
		// Initialize the response to have standard element <response>
		int responseNode = Node.getDocument(request.getXMLNode()).createElement("response");
		_soapTransaction = request.getSOAPTransaction();
		// Created on the first call and then reused, so later requests on this transaction keep
		// the first request's credentials and document.
		if(_transactionHandler == null)
		{
			_transactionHandler = getTransactionHandler(request);
		}
		if(Logger.isEnabled(Severity.INFO))
		{
			Logger.log(Severity.INFO, "Request is : Request is : "+Node.writeToString(request.getXMLNode(), true));
		}
		if(_classLoader != null )
		{
			if(Logger.isEnabled(Severity.INFO))
			{
				Logger.log(Severity.INFO, "Setting the current thread context classloader ");
			}
			// Class lookups through the thread context loader during this call go through
			// _classLoader. The loader is not reset afterwards.
			Thread.currentThread().setContextClassLoader(_classLoader);
		}
		boolean bResult = true;
		Throwable throwable = null;

		try
		{
			// First determine if this is a BSF method call or an XAS runtime call
			if ("XasRuntime".equals(type))
			{
				Logger.log(Severity.INFO, "XAS Runtime request");
				bResult = handleXASRuntime(request, response); 	
			}
			else
			{
				_transactionHandler.execute(request.getXMLNode(), responseNode, request.getMethodDefinition());
				//correct the response now
				//remove the contents of the global response
				int iBody = Node.getParent(_globalResponse.getXMLNode());
				Node.delete(Node.getFirstElement(iBody));
				//add the childs of the new response
				Node.appendToChildren(Node.getFirstChild(responseNode), Node.getLastChild(responseNode), iBody);
				Node.delete(responseNode);
				// Zero marks the node as already consumed, so the fault branch below does not
				// delete it a second time.
				responseNode = 0;
			}
		}
		catch (Throwable t)
		{
			if(BSF.debug())
			{
				t.printStackTrace();
			}
			throwable = t;
			bResult = false;
		}

		// Abort an application transaction that was left open
		if (!_transactionHandler.isTransactionStarted() && BSF.getTransactionStarted())
		{
			Throwable abortThrowable = null;
			try
			{
				Logger.log(Severity.INFO, "Aborting the transaction");
				BSF.abortTransaction(_transactionHandler.getTransactionId(), throwable);
			}
			catch (Throwable t)
			{
				abortThrowable = t;
			}
			// This replaces the original throwable. The original is only passed to
			// abortTransaction, and the cause is the abort failure, which may be null.
			throwable = new BsfTransactionAbortedException("Application transaction was not ended; "
					+ "BsfJavaCallHandler has aborted the application transaction", abortThrowable);
			bResult = false;
		}
		
		//
		//On failure create a SOAP Fault, using the Fault node of the responseNode if it has one
		if (!bResult)
		{
			Logger.log(Severity.ERROR, "Failed");
			if(throwable != null)
			{
				Logger.log(Severity.ERROR, throwable.getMessage());
			}
			// A fault written by the handler into responseNode takes priority over building one
			// from the throwable.
			int iFaultNode = Find.first(responseNode, "Fault");
			if (iFaultNode != 0)
			{
				int iFaultCode = Find.first(iFaultNode, "faultcode");
				int iFaultString = Find.first(iFaultNode, "faultstring");
				int idetail    = Find.first(iFaultNode, "detail");

				String sfaultCode    = Node.getDataWithDefault(iFaultCode,   "Exception");
				String sfaultString  = Node.getDataWithDefault(iFaultString, "Exception");

				createSOAPFault(response, null, _transactionHandler.findRelevantException(throwable), idetail);
				if(responseNode !=0 ) Node.delete(responseNode);
			}
			else
			{
				// On this path throwable is always set, because bResult turns false only in the
				// catch or abort branch. Example: "a.b.FooException" gives "FooException".
				String title = throwable.getClass().getName();
				title = title.substring(title.lastIndexOf('.') + 1);

				String sfaultCode = title;
				String sfaultString = throwable.getMessage();
				int idetail = BSF.getXMLDocument().createElement("details");					

				createSOAPFault(response, null, throwable, idetail);
				if(responseNode != 0) Node.delete(responseNode);
				// idetail lives in BSF's document, so it is released once the fault has been
				// built.
				Node.delete(idetail);
			}
		}

		// Kept so that abort() can hand the cause to the handler.
		_transactionException = throwable;
		return bResult;
	}

	private void addExceptionDetails(int detail, Throwable exception)
	{
		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		String sStackTrace = sw.getBuffer().toString();
		Node.createTextElement("exception", sStackTrace, detail);
	}


	private void createSOAPFault(BodyBlock response, QName faultCode, Throwable t, int faultDetail)
	{
		SOAPFaultHandler.createSOAPFault(response,faultCode,t,faultDetail);
	}
	
	/**
	 * @see com.eibus.soap.ApplicationTransaction#commit()
	 */
	public void commit()
	{
		// process() never ran, so there is nothing to commit.
		if(_transactionHandler ==null)
		{
			Logger.log(Severity.INFO,"Returning from WSAppServerTransaction.commit() without any work as "+
				"_transactionHandler is not initialized");
			return;
		}
		try
		{
			_transactionHandler.commit();
		}
		catch (Throwable t)
		{
			// A commit failure becomes a fault on the response captured in process(), and it is
			// kept for a later abort().
			int detail = _transactionHandler.createFaultXML(_transactionHandler.findRelevantException(t));
			createSOAPFault(_globalResponse, null, t, detail);
			Logger.log(Severity.ERROR, "Commit failed : " + t.getMessage());
			_transactionException = t;
			if(BSF.debug())
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * @see com.eibus.soap.ApplicationTransaction#abort()
	 */
	public void abort()
	{
		if(_transactionHandler ==null)
		{
			Logger.log(Severity.INFO,"Returning from WSAppServerTransaction.abort() without any work as "+
				"_transactionHandler is not initialized");
			return;
		}
		try
		{
			_transactionHandler.abort(_transactionException);
		}
		catch(Throwable t)
		{
			// A failure during abort is only logged and never reaches the caller.
			Logger.log(Severity.ERROR, "Abort failed "+t.getMessage());
		}
		
	}

	/** Returns the BsfConnector that is responsible for this transaction.
	 * @return The BsfConnector object
	 */
	public BsfConnector getConnector()
	{
		return _connector;
	}
	
	/**
	 * Handle XAS Runtime methods
	 * @param request	BodyBlock containing the data of the request.
	 * @param response	BodyBlock to return the response info.
	 * @return true if the method was handled successfully; false if not
	 */
	private boolean handleXASRuntime(BodyBlock request, BodyBlock response)
	{
		// Always reports success, and unknown method names are ignored.
		int requestNode = request.getXMLNode();
		String methodName = Node.getLocalName(requestNode);
	
		// For reloadclassregistry, reload the class registry
		if (IMPL_TYPE_RELOADREG.equals(methodName))
		{
			reloadClassRegistry();
		}
		else if(IMPL_TYPE_RELOADCLS.equals(methodName))
		{
			//reload classes of the current class loader
			_connector.reloadCurrentClassLoader();
		}

		return true;
	}

	private void reloadClassRegistry()
	{
		ClassRegistry.reload();
	}
	
	/**
	 * Built from the request's user credentials, the connector's config object and the request's
	 * document.
	 */
	private TransactionHandler getTransactionHandler(BodyBlock request)
	{
		return new WSAppServerTransactionHandler(request.getSOAPTransaction().getUserCredentials(),
				_connector.getConfigObject(), Node.getDocument(request.getXMLNode()));
	}

}
