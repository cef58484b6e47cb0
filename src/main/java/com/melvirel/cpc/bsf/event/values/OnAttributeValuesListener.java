package com.melvirel.cpc.bsf.event.values;

import com.melvirel.cpc.bsf.event.AttributeValuesEvent;
import com.melvirel.cpc.bsf.event.IAttributeValuesListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

/**
 * A listener that uses methods in a user defined class to implement the logic.
 * All the "tiny details" are handled by the MethodHandler class and this class 
 * has a very simple implementation. 
 */
public class OnAttributeValuesListener 
        extends MethodHandler 
        implements IAttributeValuesListener
{
    /**
     * Constructor.
     * @param handlerMethod
     */
    public OnAttributeValuesListener(Method handlerMethod) 
    {
        super(handlerMethod);
    }

    /**
     * @see com.melvirel.cpc.bsf.event.IAttributeValuesListener#onAttributeValues(com.melvirel.cpc.bsf.event.AttributeValuesEvent)
     */
    public void onAttributeValues(AttributeValuesEvent context) 
    {
        // The handler method is called on the business object the event is about, with the event
        // as its only argument.
        super.invoke(context.getObject(), context);
    }

    private static final Class[] s_handlerArgs = new Class[] { AttributeValuesEvent.class };

    public static IAttributeValuesListener getHandler(Class clazz, String methodName) 
    {
        // Only a method taking exactly one AttributeValuesEvent parameter matches.
        Method handlerMethod = MethodHandler.getMethod(clazz, methodName, s_handlerArgs);
        // When no matching method is found the result is null, not an exception; callers must
        // check for it.
        if (handlerMethod != null) {
            return new OnAttributeValuesListener(handlerMethod);
        }
        return null;
    }
}
