package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfConstraintViolationException;
import com.eibus.localization.IStringResource;

/**
 * Default error handler implementation which throws a
 * {@link BsfConstraintViolationException} for the first reported error.
 */
public final class ExceptionErrorHandler implements IErrorHandler {
	/**
	 * Function that throws a {@link BsfConstraintViolationException} with the
	 * specified message.
	 * 
	 * @param asMessage
	 *            The message that should be contained in the exception.
	 */
	public void addError(String asMessage) {
		// Every addError overload ends here, so the first reported violation aborts the validation
		// with an exception and nothing is collected.
		throw new BsfConstraintViolationException(asMessage);
	}

	/**
	 * Function that throws a {@link BsfConstraintViolationException} with the
	 * specified message.
	 */
	public void addError(final BusObject object, final String asMessage) {
		addError(asMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addError(final BusObject object, final String attribute,
			final String asMessage) {
		addError(asMessage);
	}

	/**
	 * {@inheritDoc}
	 */
	public void reportErrors() {
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasErrors() {
		// Always false because errors are thrown at once and never stored, so callers' hasErrors
		// checks never fail through this handler.
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void resetErrors(){		
	}
	
    // one instance per thread, so the localizable message of one request is not read by another
    private static final ThreadLocal<ExceptionErrorHandler> s_handler = ThreadLocal.withInitial(ExceptionErrorHandler::new);

    /**
     * @param object not used at all, but it's convenient to have a common interface
     * @return returns an ExceptionErrorHandler instance for the specified busobject
     */
    public static ExceptionErrorHandler getHandler(BusObject object) {
    	// The object is ignored. Each thread reuses one instance, so its localizable message stays
    	// until it is overwritten on that thread.
    	return s_handler.get();
    }	
    
	/* {@inheritDoc} */
    @Override
    public IStringResource getLocalizableMessageID()
    {
		return this._localizableMessage;
    }

	/* {@inheritDoc} */
    @Override
    public Object[] getLocalizableMessageParameters()
    {
		return this._parameters;
    }

	/* {@inheritDoc} */
    @Override
    public void setLocalizableMessage(final IStringResource message, final Object... parameters)
    {
    	// resetErrors does not clear these; they last until the next call on the same thread.
    	this._localizableMessage = message;
    	this._parameters = parameters;
    }

    private IStringResource _localizableMessage;
    private Object[] _parameters;
}
