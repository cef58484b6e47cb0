package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerException;
import com.melvirel.cpc.bsf.cache.CachedReflection;
import com.melvirel.cpc.bsf.util.BSFAlertDefinitions;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.applicationconnector.java.Tupable;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Represents a SOAP method call
 *  
 *
 * This class represents the SOAP method that wants to be invoked, unmarshalls and marshalls the 
 * SOAP parameters, invokes the requested method on the request object and transforms the result 
 * into SOAP.
 *
 * @see BsfMethodParamHandler 
 *
 */

public class BsfMethodCall {    
	
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BsfMethodCall.class);
	/**
	 * The SOAP method name.
	 */
    private String m_methodName;

    /**
     * The <code>ct</code> attribute of the method output.
     */
    private String m_compound;
    
    /**
     * Whether there is any output associated with this method.
     */
    private boolean m_hasOutput;
    
    /**
     * The Java class on which the method will be invoked.
     */
    private Class m_clazz;
    
    /**
     * The Java method that needs to be invoked.
     */
    private Method m_method;
    
    /**
     * The arguments to be passed to the Java method. The arguments are objects (wrappers for primitive
     * types are used).
     */
    private Vector m_args = new Vector();
    
    /**
     * The argument types corresponding to the values in the <code>m_args</code> variable.
     */
    private Vector m_args_type = new Vector();
    
    /**
     * The object to invoke the Java method on.
     */
    private Object m_target;
    
    /**
     * The parameter handler that can be used to transform-to and from Java types
     */
    private BsfMethodParamHandler m_paramHandler;
    
    /**
     * Kept in the same order as m_args and m_args_type, so that the XML of out-type parameters can
     * be appended to the response after the call.
     */
    private Vector m_parameters = new Vector();
    
    /**
     * The response node in SOAP that needs to be filled with the result.
     */
    private int m_response;
    
    private static int s_root;
    
    /**
     * Set when the definition lists a "cursor" parameter but the request has no value for it. It
     * allows one retry of the method lookup without that parameter.
     */
    private boolean cursorMissing = false;
        
    /**
     * Creates a new BsfMethodCall to invoke a method on a Java object
     * @param response  The response node in SOAP that needs to be filled with the result
     * @param paramHandler The handler used to convert parameters and results
     */
    
    public BsfMethodCall (int response, BsfMethodParamHandler paramHandler)
    {
        m_response = response;
        s_root = Node.getRoot(this.m_response);
        this.m_paramHandler = paramHandler;
    }
    
    /**
     * Sets the class for this method
     * @param classNode The class node
     * @throws WSAppServerException
     */
    
    public void setClass (int classNode) throws WSAppServerException
    {
        String className = Node.getDataWithDefault(classNode, null);
        if (className == null) {
        	if(Logger.isEnabled(Severity.ERROR))
        		Logger.log(Severity.ERROR, "No class specified");
        	WSAppServerException exception =  new WSAppServerException("No class specified");
        	exception.setLocalizableMessage(WsAppServerAlertMessages.NO_CLASS_SPECIFIED);
        	throw exception;
        }
        
        // The alert definition is set on the shared reflection cache just before the lookup that
        // uses it.
        CachedReflection cachedReflection = CachedReflection.getInstance();
        cachedReflection.setAlertDefinition(BSFAlertDefinitions.MELVIREL_ORC_2003);
        m_clazz = cachedReflection.getClassObject(className).getKlas();
    }
    
    /**
     * Returns the target class set by the 'class' element of the BSF implementation 
     * (see also {@link BsfMethodCall#setClass(int)}).
     * @return the target class
     */
    public Class getTargetClass() {
    	return m_clazz;
    }
    
    /**
     * Returns the method to be invoked on the Java target class
     * @return the target method (Java reflection)
     */
    Method getTargetMethod() {
    	return m_method;
    	
    }
    /**
     * Sets the target object
     * @param target The target object
     */
    
    public void setTarget (Object target)
    {
        m_target = target;
    }
    
    /**
     * Sets the method to be invoked on the target object
     * @param methodNode The method node
     * @throws NoSuchMethodException
     */
    
    public void setMethod (int methodNode) throws NoSuchMethodException
    {
        m_methodName = Node.getDataWithDefault(methodNode, null);
        if (null == m_methodName) {
        	if(Logger.isEnabled(Severity.ERROR)) 
        		Logger.log(Severity.ERROR, "No method specified");
            throw new NoSuchMethodException ("No method specified");
        }
        
        // Only scope "inout" or "out" marks the method as producing output. Any other or absent
        // scope leaves m_hasOutput false, so the fallback layout then writes no value.
        String scope = Node.getAttribute(methodNode, "scope");
        if ("inout".equals(scope) || "out".equals(scope)) {
            m_hasOutput = true;
        }        
        // A ct of "elements" later makes an Integer result count as a node handle instead of text.
        m_compound = Node.getAttribute(methodNode, "ct");
    }        
    
    /**
     * Sets the parameters to be used on the target object
     * @param parametersDefinition The node that holds the parameter list/definition
     * @param parametersValues The node that holds the parameter values
     * @throws NoSuchMethodException
     */
    
    public void setParameters (int parametersDefinition, int parametersValues)	
        throws NoSuchMethodException
    {
    	// The public entry point always starts with the cursor parameter included. Only the retry
    	// path passes true.
    	this.setParameters(parametersDefinition, parametersValues, false);
    }
    
    private void setParameters (int parametersDefinition, int parametersValues, boolean ignoreCursor)	
        throws NoSuchMethodException
    {
        // Reset on every pass, which limits the retry to one. On the retry the cursor definition
        // is skipped before this flag can be set again, so a second NoSuchMethodException is
        // rethrown.
        cursorMissing = false;
    	// With no parameter definition, only a no-argument method of that name matches. setClass
    	// must have run first, because m_clazz is used here.
    	if (parametersDefinition == 0) {
        	if(Logger.isEnabled(Severity.INFO))
        		Logger.log(Severity.INFO, "no parameters to handle");
            m_method = m_clazz.getMethod (m_methodName, new Class [0]);
            return;
        }    	
        int next;
        // Values are found by the local name of each definition element, in the namespace of the
        // values node. Definition order fixes the argument order of the Java signature.
        int parameterDef = Node.getFirstChildElement(parametersDefinition);
        String iname;
        int iparam;
        int index = 0;
        String namespace = Node.getNamespaceURI(parametersValues); 
        while (parameterDef != 0)
        {
            next = Node.getNextElement(parameterDef);
            
            // type 8: element node
            if (Node.getType(parameterDef) == 8)
            {
            	iname = Node.getLocalName(parameterDef);
            	iparam = Node.getElementNS(parametersValues, iname, namespace);                
            	   
               /**
                * When retrying, the cursor parameter is skipped
                */
               if (ignoreCursor && iname.equals("cursor")){
                   parameterDef = next;
                   continue;
               }
               
               // A "cursor" definition with no value element still becomes an argument. The flag
               // only records that the lookup may be retried without it.
               if (iparam == 0 && iname.equals("cursor"))
               {
                   this.cursorMissing = true;
               }
            	
                BsfParameter parameter = new BsfParameter (parameterDef, iparam, this.m_paramHandler);
        
                m_args.addElement (parameter.getValue ());
                m_parameters.addElement(parameter);
                m_args_type.addElement (parameter.getType ());
                
                index++;
            }     
            parameterDef = next;
        }
        // The argument types, in definition order, form the exact signature passed to getMethod.
        int sizeType = m_args_type.size ();
        Class[] classArray = new Class [sizeType];
        
        m_args_type.copyInto (classArray);
        
        /*  NOTE: it will not catch if there is any polymorphism in the
         *  subtypes of the parameter. (this is because there is no way
         *  to distinguish between types in a Java method call: e.g. a
         *  BusObject passed as input will be one of the params, an
         *  org.w3c.dom.Node will be another param, and then
         *  if the passed busObject is of a derived type
         *  then the method wont be found ->requires implementation to
         *  take note of whether the subtype of the parameter has to be
         *  considered for any polymorphism or not.
         */         
        try {
        	m_method = m_clazz.getMethod (m_methodName, classArray);
        }
        catch (NoSuchMethodException nsme) {
        	/**
        	 * If the method was not found and the cursor value was missing, retry without the cursor parameter.
        	 */
            if (nsme != null && this.cursorMissing == true)
            { 
                // All three vectors are cleared together so they stay index-aligned when the
                // second pass refills them.
                this.m_args.clear();
                this.m_parameters.clear();
                this.m_args_type.clear();
            	this.setParameters(parametersDefinition, parametersValues, true);
            }
             else throw nsme;
        }        
    }
    
    /**
     * Invokes the requested method and marshalls the result into SOAP
     * @param requestNode The SOAP request node
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     */
    
    void invoke (int requestNode)
        throws InvocationTargetException, IllegalAccessException, NoSuchMethodException
    {
    	int modifiers;
        // The check compares m_clazz, so it only matches when the class element names
        // java.lang.System itself.
        if (m_clazz.equals (java.lang.System.class) && m_method.getName ().equals ("exit")) {
        	if(Logger.isEnabled(Severity.ERROR))
        		Logger.log(Severity.ERROR, "Should not call System.exit()");
            throw new IllegalAccessException ("Should not call System.exit()");
        }
        
        modifiers = m_method.getModifiers();
        
        // An instance method needs a target. A static method ignores m_target, so null is accepted
        // there.
        if (m_target == null && !Modifier.isStatic (modifiers)) {
        	if(Logger.isEnabled(Severity.ERROR))
        		Logger.log(Severity.ERROR, "method is not static and/or target is null");
            throw new IllegalAccessException ("method is not static and/or target is null");
        } else {
            if (!Modifier.isPublic (modifiers)) {
            	if(Logger.isEnabled(Severity.ERROR))
            		Logger.log(Severity.ERROR, "method is not public");
            	throw new IllegalAccessException ("method is not public");
            }
        }
        Object[] arguments = new Object [m_args.size ()];
        m_args.copyInto (arguments);
        // An exception thrown by the invoked method arrives wrapped in InvocationTargetException
        // and propagates. Nothing is written to the response in that case.
        Object javaResult = m_method.invoke (m_target, arguments);
        // Post-processing runs before serialisation, so its result, not the raw return value, is
        // what gets written.
        javaResult = this.applyAdditionalLogic(javaResult, requestNode);
        this.transformMethodResultToXML(javaResult);
    }
    
    /**
     * Applies any additional logic that may be defined in the response.
     * @param javaResult The result of the Java method
     * @param requestNode The SOAP request node
     * @return the result after the additional logic has been applied
     */
    private Object applyAdditionalLogic (Object javaResult, int requestNode) 
    {
    	return ObjectHandler.applyLogicOnResponse(javaResult, requestNode, this.m_response);
    }
    
    private void transformMethodResultToXML (Object methodOutput)
    {
    	// For a Tupable class with ct "elements", an Integer result is a node handle appended
    	// straight to the response. Out-type parameters are not added on this path.
    	if(Tupable.class.isAssignableFrom(m_clazz) && methodOutput instanceof Integer && "elements".equals(m_compound)) {
	    	int tuple = ((Integer)methodOutput).intValue();
	    	Node.appendToChildren(tuple, 0, this.m_response);
    	}else{
    		boolean resultHandled = false;
    		int rootElement = this.m_response;
    		if (this.m_paramHandler != null){
    			// A null array means "not handled" and selects the fallback layout. An empty array
    			// counts as handled and adds nothing.
    			int[] result = this.m_paramHandler.processMethodResult(methodOutput, Node.getDocument(this.m_response));
    			if (result != null) {
    				// result can be a BusObjectIterator, in which case we need to serialize more than one node!
    				for (int i=0; i<result.length; i++)
    					Node.appendToChildren(result[i], this.m_response);
    				resultHandled = true;
    			}
    		}
    		
    		if (!resultHandled){
    			Document document = Node.getDocument(this.m_response);
    			// Fallback layout is response/tuple/old/<method>. It is created even without
    			// output, so out-type parameters always have a parent.
    			int tuple = document.createElementWithParentNS("tuple", null, this.m_response);
    			int old = document.createElementWithParentNS("old", null, tuple);
    			rootElement = document.createElementWithParentNS(this.m_methodName, null, old);
    			
    			if (this.m_hasOutput && methodOutput != null){
    				int methodResult = document.createElementWithParentNS(this.m_methodName, null, rootElement);
    				// With ct "elements" an Integer is a node handle appended as a child. Any
    				// other result is written as its toString text.
    				if(methodOutput instanceof Integer && "elements".equals(this.m_compound)){
    					int res = ((Integer)methodOutput).intValue();
    					Node.appendToChildren(res, res, methodResult);
    				} else document.createText(methodOutput.toString(), methodResult);
    			}
    		}
    		
    		/**
    		 * Check for out-type parameters
    		 */
    		for(int i=0; i < this.m_parameters.size();i++){
    			// The parent is the response itself when the handler produced the result, else the
    			// innermost method element of the fallback layout. A node of 0 means the parameter
    			// has no output.
    			int node = ((BsfParameter) this.m_parameters.elementAt(i)).getXML();
    			if (node != 0){
    				Node.appendToChildren(node,node,rootElement);
    			}
    		}
    	}
    }
}
