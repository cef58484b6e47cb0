/*
 * Converts SOAP parameters into Java values and Java method results back into SOAP nodes, for the
 * one method definition the handler is bound to. getTargetObject builds the instance to invoke on
 * from the parameter named by the implementation's class "target" attribute. readJavaTypeAndValue
 * turns "java:"-typed parameters into a BusObject or BusObjectSetIterator, and an "i4" parameter
 * named cursor into a Cursor; each is returned as a value/type pair, or null when the type is not
 * handled. processMethodResult reads the method element's dt, wt and ct attributes to choose
 * between building tuples, passing an integer node through, or using a registered SOAP serializer.
 */
package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerException;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectDataSet;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectSetIterator;
import com.melvirel.cpc.bsf.cache.CachedReflection;
import com.melvirel.cpc.bsf.query.Cursor;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.util.BSFAlertDefinitions;
import com.melvirel.cpc.bsf.util.ISOAPSerializer;
import com.melvirel.cpc.bsf.util.SOAPSerializerRegistry;
import com.melvirel.cpc.bsf.util.TupleHandling;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.soap.MethodDefinition;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

public class BsfMethodParamHandlerImpl extends BsfMethodParamHandler{
	
	/**
     * The class logger
     */
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BsfMethodParamHandlerImpl.class);
	
	/**
	 * Prefix for fully qualified Java classnames.
	 */
	private static final String JAVA_CLASS_PREFIX = "java:";
	
	/**
	 * Type suffix for multiple occurring elements.
	 */
	private static final String MULTI_OCC_SUFFIX = "[]";
	
    /**
     * Cursor name to skip.
     */
    private static final String CURSOR_PARAM = "cursor";
    
	/**
	 * Constructor that does nothing other than bind this instance to a method definition
	 * @param methodDefinition the method definition to bind this instance to
	 */
	public BsfMethodParamHandlerImpl(MethodDefinition methodDefinition){
		super(methodDefinition);
	}

	/**
	 * @see com.melvirel.cpc.bsf.connector.BsfMethodParamHandler#getTargetObject(int, java.lang.Class)
	 */
	public Object getTargetObject(int params, Class clazz) {

		/**
		 * The target object is not null iff the implementation of the BSF method
		 * has a binding defined, in which case the parameter of that name should be
		 * provided with the call
		 */
		int implementationClass = Find.firstMatch(super.getMethodDefinition().getImplementation(),"?<class>");
		// When there is no target attribute, null is returned before the class is checked, so a
		// non-BusObject class is only rejected when a binding exists.
		String targetName = Node.getAttribute(implementationClass, "target", null);
		int targetNode = 0;
		if (targetName == null)
			return null;
		if (BusObject.class.isAssignableFrom(clazz)) {
			// Looks inside the child element named after the target for its tuple/old wrapper and
			// takes the first element below it; a missing match means the bound parameter was not
			// sent, which is an error.
			targetNode = Find.firstMatch(params,"fChild<"+targetName+"><tuple><old>fChild");
			if (targetNode != 0){
				// The matched request node is passed in without Node.clone, unlike the parameter
				// conversions below, which wrap cloned copies.
				BusObjectConfig boc = new BusObjectConfig(BSF.getObjectManager(), targetNode, BusObjectConfig.TRANSIENT_OBJECT);
				return BusObject.sys_createBusObject (clazz, boc);
			}else {
				/*
				 * A binding is specified in the BSF implementation, so we should find
				 * a paramater with that name in the parameters.
				 */
				BsfRuntimeException exception = new BsfRuntimeException("Instance not specified (used parameter name for target is '"+targetName+"')");
				exception.setLocalizableMessage(WsAppServerAlertMessages.INSTANCE_NOT_SPECIFIED,targetName);
				throw exception;
			}	
		}else{ 
			BsfRuntimeException exception = new BsfRuntimeException("Cannot support class " + clazz.getName() + " as class to call instance methods on");
			exception.setLocalizableMessage(WsAppServerAlertMessages.TARGET_CLASS_IS_NOT_OF_TYPE_BUS_OBJECT, clazz.getName());
			throw exception;
		}
	}

	/**
	 * @see com.melvirel.cpc.bsf.connector.BsfMethodParamHandler#readJavaTypeAndValue(java.lang.String, java.lang.String, int)
	 */
	public Object[] readJavaTypeAndValue(String xmlParameterType,String xmlParameterName, int xmlParameterValue) {
		
		/**
         * Whenever one of the parameters is a subclass of BusObject it needs to be transformed
         * to a BusObject of the correct class
		 */
		if (xmlParameterType.startsWith(this.JAVA_CLASS_PREFIX)) {
			try {
				// Example: "java:com.x.Order[]" loses its five-character prefix to give
				// "com.x.Order[]", and the suffix check below then cuts it to "com.x.Order" with
				// multiOcc set.
				String className = xmlParameterType.substring(this.JAVA_CLASS_PREFIX.length());
				Class definedClass,resultClass;
				Object resultObject;
				boolean multiOcc = false;
				//
				//if the type ends with the multi-occurrence suffix, cut it off
				//
				if(xmlParameterType.endsWith(this.MULTI_OCC_SUFFIX)){
					className = className.substring(0, className.length()-this.MULTI_OCC_SUFFIX.length());
					multiOcc = true;
				}
				
                CachedReflection cachedReflection = CachedReflection.getInstance();
                cachedReflection.setAlertDefinition(BSFAlertDefinitions.MELVIREL_ORC_2003);
                definedClass = cachedReflection.getClassObject(className).getKlas();
				
				// Only BusObject subclasses are converted here; any other Java class gives null,
				// meaning the parameter was not handled.
				if (!BusObject.class.isAssignableFrom(definedClass)) return null;
				
				if(multiOcc){
					int[] tuples;
					// The tuple/old form is tried first; the item form is searched only when the
					// first search returns an empty array.
					tuples = Find.match(xmlParameterValue, "fChild<tuple><old>fChild");
					
					if(tuples != null && tuples.length==0)
						tuples = Find.match(xmlParameterValue, "fChild<item>fChild");
					
					// Each match is cloned, so the data set works on copies rather than on the
					// request document.
					int[] objectData = new int[tuples.length];
					for(int i=0;i<tuples.length;i++)
						objectData[i] = Node.clone(tuples[i],true);
					BusObjectDataSet objectDataSet = new BusObjectDataSet(objectData);
					
					/*
					 * An iterator over BusObjectSets only supports forward direction !
					 */
					resultObject = new BusObjectSetIterator(definedClass,objectDataSet,BSF.getObjectManager(),BusObjectConfig.TRANSIENT_OBJECT);
					// The reported type is always BusObjectIterator, so the reflective method
					// lookup matches a method taking an iterator, whatever the element class is.
					resultClass = com.melvirel.cpc.bsf.busobject.BusObjectIterator.class;
				}
				else{
					// Falls back to the parameter's first child element when the data is not
					// wrapped in tuple/old.
					int tuple = Find.firstMatch(xmlParameterValue, "fChild<tuple><old>fChild");
					if(tuple == 0)
						tuple = Node.getFirstElement(xmlParameterValue);
					final String namespace = Node.getNamespaceURI(tuple);
					final String tag = Node.getLocalName(tuple);
					
					
					Class actualClass;
					try {
						// The element's tag and namespace choose the registered class, which may
						// be a subclass of the declared one; the next check rejects it if it is
						// not assignable.
						actualClass = ClassRegistry.getClassForTagAndNamespace(tag,namespace);
					}
					catch (BsfClassRegistryException e)
					{
						BsfRuntimeException wrapperException = new BsfRuntimeException(e.getMessage());
						wrapperException.setLocalizableMessage(e.getLocalizableMessageID(),e.getMessageParameters()); 
						throw wrapperException;
					}
					if(!definedClass.isAssignableFrom(actualClass))
						return null;
					
					// The clone is edited so that the request keeps its prefixes; the prefix
					// declaration is removed and the element renamed to its local name.
					int ituple = Node.clone(tuple, true);
					
					final String prefix = Node.getPrefix(ituple);
					Node.removeAttribute(ituple, "xmlns:" + prefix);
					Node.setName (ituple, Node.getLocalName(ituple));
						
					BsfMethodParamHandlerImpl.renameChild(ituple);
					
					BusObjectConfig boc = new BusObjectConfig(BSF.getObjectManager(), ituple, BusObjectConfig.TRANSIENT_OBJECT);
					resultObject = BusObject.sys_createBusObject (actualClass, boc);
					// The declared class, not the actual one, is reported, so getMethod finds the
					// signature declared for the parameter even when the object is a subclass.
					resultClass = definedClass;
				}
					
				return new Object[]{resultObject,resultClass};
			}
			catch (WSAppServerException cnfe) {
				// A failed class lookup is treated like an unhandled type and yields null.
				return null;
			}
		}else if("i4".equals(xmlParameterType) && "cursor".equals(xmlParameterName)) {
			// The prefix is stripped on the request node itself, not on a copy, before it is
			// wrapped in a Cursor.
			Node.setName(xmlParameterValue, Node.getLocalName(xmlParameterValue));
			
			return new Object[]{new Cursor(xmlParameterValue),com.melvirel.cpc.bsf.query.Cursor.class};
		}else return null;
		
	}
	
	/**
	 * Recursively sets the names of the children to the localNames
	 * @param parent
	 */
	public static void renameChild(int parent) {
		// Depth-first walk over element children only; every descendant ends up named by its local
		// name.
		for(int node=Node.getFirstElement(parent);node!=0;node=Node.getNextElement(node)) {
			Node.setName(node, Node.getLocalName(node));
			renameChild(node);
		}
	}
	
	private BusObject makeBusObjectFromXML(Class clazz, int objectData){
		// The data is cloned, so the BusObject does not share nodes with its source.
		BusObjectConfig boc = new BusObjectConfig(BSF.getObjectManager(), Node.clone(objectData, true), BusObjectConfig.TRANSIENT_OBJECT);
		return BusObject.sys_createBusObject (clazz, boc);
	}
	
	public int[] processMethodResult(Object result, Document doc) {
		// An empty array counts as handled for BsfMethodCall, so a null result produces no output
		// nodes and no default wrapper.
		if(result == null) return new int[0];
		
		int implementationNode = super.getMethodDefinition().getImplementation();
		int methodNode = Find.firstMatch(implementationNode, "?<method>");
		String dt = Node.getAttribute(methodNode, "dt", null);
		
		// Returning null makes BsfMethodCall build its own tuple/old/methodName wrapper instead.
		if(dt == null || "".equals(dt))
			return null;
		
		String wt = Node.getAttribute(methodNode, "wt", null);
		String ct = Node.getAttribute(methodNode, "ct", null);
		
		// A wt that is absent, empty or "true" selects tuple wrapping; any other value moves on to
		// the unwrapped checks below.
		if(wt == null || "".equals(wt) || "true".equals(wt)) {
			// A "java:" dt whose result is neither a BusObject nor an iterator falls through to
			// the null return further down.
			if(dt.startsWith(JAVA_CLASS_PREFIX)){
				if(result instanceof BusObject)
					return TupleHandling.makeTupleArray((BusObject)result,doc, this.getMethodDefinition().getNamespace());
				else if (result instanceof BusObjectIterator)
					return TupleHandling.makeTupleArray((BusObjectIterator)result,doc, this.getMethodDefinition().getNamespace());
			}else if(("i4".equals(dt) || "int".equals(dt)) && "elements".equals(ct)){
				// The method name is the text of the method element; the structure built is
				// tuple/old/name/name, with the result placed under the inner element.
				String methodName = Node.getData(methodNode);
				int tuple = doc.createElementNS("tuple", null, "", this.getMethodDefinition().getNamespace(), 0);
				int old = doc.createElementWithParentNS("old", null, tuple);				
				int method1 = doc.createElement(methodName, old);
				int method2 = doc.createElement(methodName, method1);
				if(result instanceof BusObject){
					Node.appendToChildren(TupleHandling.makeTupleForBusObject((BusObject)result,doc, this.getMethodDefinition().getNamespace()), method2);
				}else if(result instanceof Integer){
					// An Integer result is treated as a node handle and moved under the inner
					// element.
					Node.appendToChildren(((Integer)result).intValue(), method2);
				}else if(result instanceof BusObjectIterator){
					BusObjectIterator iter = (BusObjectIterator)result;
					while(iter.hasMoreElements())
						Node.appendToChildren(TupleHandling.makeTupleForBusObject(iter.nextElement(), doc, this.getMethodDefinition().getNamespace()), method2);				
				}else {
					if(Logger.isEnabled(Severity.ERROR))
						Logger.log(Severity.ERROR,"Could not handle method " +
								"result.return type is other than Integer,BusObject or busObjectIterator for dt=i4 and  " + 
								"ct=elements. result is : " + result.toString());					
					// The partly built tuple is deleted before null is returned, so no detached
					// nodes remain in the document.
					if(tuple != 0)
						Node.delete(tuple);
					return null;
				}
				return new int[] {tuple};
			}
			return null;
		} else if(("i4".equals(dt) || "int".equals(dt)) && "elements".equals(ct)) {
			// Without wrapping, an i4/int "elements" result must be an Integer node handle; it is
			// returned as the single result node.
			if(!(result instanceof Integer)) {
				BsfRuntimeException exception = new BsfRuntimeException("Actual method return type(" + result.getClass().getName()
						+ ") differs from that(" + dt + ") found in implementation");
				exception.setLocalizableMessage(WsAppServerAlertMessages.METHOD_RETURN_TYPE_DIFFERS, result.getClass().getName(), dt);
				throw exception;
			}
			
			return new int[] {((Integer)result).intValue()};
		}
			
		// Serialize the result with the serializer registered for its type
		ISOAPSerializer soapSerializer = SOAPSerializerRegistry.getSOAPSerializer(result.getClass());
		if(soapSerializer == null){
			if(result instanceof BusObject)
				soapSerializer = SOAPSerializerRegistry.getSOAPSerializer(BusObject.class);
			else if(result instanceof BusObjectIterator)
				soapSerializer = SOAPSerializerRegistry.getSOAPSerializer(BusObjectIterator.class);
			else { 
				BsfRuntimeException exception = new BsfRuntimeException("SOAP Serializer not found for the type : " + result.getClass());
				exception.setLocalizableMessage(WsAppServerAlertMessages.SOAP_SERIALIZER_NOT_FOUND, result.getClass());
				throw exception;
			}
		}
		return new int[] {soapSerializer.serialize(result, doc)};
	}

}
