package com.melvirel.cpc.bsf.connector;

import com.eibus.soap.MethodDefinition;
import com.eibus.xml.nom.Document;

/**
 * Defines a protocol to read/write parameters from SOAP to the 
 * {@link BsfMethodCall}. The parameter handler is specific to a method 
 * definition which can be accessed using the {@link BsfMethodParamHandler#getMethodDefinition()}
 * method. The default implementation of the parameter handler is found at 
 * {@link BsfMethodParamHandlerImpl} - this assumes predefined types are being used 
 * (BusObjects, BusObjectIterators and primitives)  
 */
public abstract class BsfMethodParamHandler{
	
	/**
	 * The wrapper for the BSF implementation
	 */
	private MethodDefinition m_methodDefinition;
	
	/**
	 * Constructor that binds this instance to the provided method definition
	 * @param methodDefinition
	 */
	public BsfMethodParamHandler(MethodDefinition methodDefinition){
		// There is no setter, so a handler serves only the method definition it was created with.
		this.m_methodDefinition = methodDefinition;
	}
	/**
	 * Returns the method definition to which this instance is bound.
	 * @return the method definition to which this instance is bound
	 */
	public MethodDefinition getMethodDefinition(){
		// Subclasses reach the implementation XML through this, such as the class element's target
		// and the method element's dt, wt and ct attributes.
		return this.m_methodDefinition;
	}
	
	/**
	 * <p>Reads Java parameters from the SOAP parameter given.</p>
	 * <p>It returns, besides the values, their corresponding types.</p>
     *
     * @param xmlParameterType The parameter type (attribute of 'dt')
     * @param xmlParameterName The parameter name
     * @param xmlParameterValue The parameter value
     * @return The values of the parameters and their corresponding java types 
     * (descendants of {@link Class}).
	 */
	public abstract Object[] readJavaTypeAndValue(String xmlParameterType, String xmlParameterName, int xmlParameterValue);
    
    /**
     * Returns the object to invoke the method on if the binding was set up 
     * in the BSF implementation.
     *
     * @param params The SOAP parameters
     * @param clazz The class of the target object
     *
     * @return The target object with the user specified busobject or <code>null</code>
     */
	public abstract Object getTargetObject(int params,Class clazz);
    
    /**
     * Converts the result of a Java method to SOAP so it can be included in the SOAP response. The result can be multiple
     * nodes to include multiple tuples.
     *
     * @param result The Java method result
     * @param doc The document to create the result with
     * @return the result nodes, or <code>null</code> if the result was not handled
     */
	public abstract int[] processMethodResult(Object result, Document doc);

}
