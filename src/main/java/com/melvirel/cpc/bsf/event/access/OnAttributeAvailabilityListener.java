/*
 * Wraps a reflected method as an attribute availability listener. getHandler resolves the method
 * by name on a class, and each availability event is forwarded to it with the event's own object
 * as the call target.
 */
package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.event.AttributeAvailabilityEvent;
import com.melvirel.cpc.bsf.event.IAttributeAvailabilityListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

public class OnAttributeAvailabilityListener extends MethodHandler implements
        IAttributeAvailabilityListener
{
    public OnAttributeAvailabilityListener(Method handlerMethod)
    {
        super(handlerMethod);
    }

    public void onAttributeAvailability(AttributeAvailabilityEvent context)
    {
        super.invoke(context.getObject(), context);
    }

    /**
     * The single AttributeAvailabilityEvent parameter type passed to getMethod when resolving the
     * handler.
     */
    private final static Class[] s_handlerArgs =
    { AttributeAvailabilityEvent.class };

    static public IAttributeAvailabilityListener getHandler(Class clazz, String methodName)
    {
        Method handlerMethod = getMethod(clazz, methodName, s_handlerArgs);
        // When no method is found, the caller receives null instead of a listener.
        if (handlerMethod != null)
        {
            return new OnAttributeAvailabilityListener(handlerMethod);
        }
        return null;
    }
}
