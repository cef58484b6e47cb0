package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.Config;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.xml.nom.Document;

/**
 * This class implements WebService Application Transaction Handler
 */

public class WSAppServerTransactionHandler extends TransactionHandler
{

	/**
	 * Constructor 
	 * @param acoObject
	 */
	@SuppressWarnings("deprecation")
	public WSAppServerTransactionHandler(AccessControlObject acoObject)
	{
		// Deprecation warnings are suppressed for this single-argument delegation. All lifecycle
		// and exception hooks below are empty, so only the base behaviour applies.
		super(acoObject);
	}

	/**
	 * Constructor 
	 * @param acoObject
	 * @param config
	 */
	public WSAppServerTransactionHandler(AccessControlObject acoObject, Config config)
	{
		// Same as above, with a Config object and no document.
		super(acoObject, config);
		
	}

	/**
	 * Constructor 
	 * @param acoObject
	 * @param dDoc
	 */
	public WSAppServerTransactionHandler(AccessControlObject acoObject, Document dDoc)
	{
		// Same as above, with a document and no Config object.
		super(acoObject, dDoc);
	}

	/**
	 * Constructor 
	 * @param acoObject
	 * @param config
	 * @param dDoc
	 */
	public WSAppServerTransactionHandler(AccessControlObject acoObject, Config config, Document dDoc)
	{
		// The form used by WSAppServerTransaction.getTransactionHandler. It takes the credentials,
		// the connector config and the document of the first request.
		super(acoObject, config, dDoc);
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onBeforeStartTransaction()
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onAfterStartTrasaction()
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onBeforeCommitTransaction()
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onAfterCommitTrasaction()
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onBeforeAbortTransaction()
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onAfterAbortTrasaction()
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onUpdateException(Throwable t)
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onValidateException(Throwable t)
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onMetadataException(Throwable t)
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onJavaCallException(Throwable t)
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onProcedureCallException(Throwable t)
	{
		
	}

	/**
	 * For WebService application we don't need to implement anything for now
	 */
	@Override
	protected void onException(Throwable t)
	{
		
	}

}
