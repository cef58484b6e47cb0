/*
 * Adapts a reflected handler method to the attribute access listener interface. getHandler looks
 * the method up by name on a class and wraps it, and each access event is then passed to that
 * method, invoked on the event's own object.
 */
package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.event.AttributeAccessEvent;
import com.melvirel.cpc.bsf.event.IAttributeAccessListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

public class OnAttributeAccessListener extends MethodHandler implements
        IAttributeAccessListener
{
    public OnAttributeAccessListener(Method handlerMethod)
    {
        super(handlerMethod);
    }

    public void onAttributeAccess(AttributeAccessEvent context)
    {
        super.invoke(context.getObject(), context);
    }

    /**
     * Parameter type list handed to getMethod, so the lookup is for a method taking one
     * AttributeAccessEvent.
     */
    private final static Class[] s_handlerArgs =
    { AttributeAccessEvent.class };

    static public IAttributeAccessListener getHandler(Class clazz, String methodName)
    {
        Method handlerMethod = getMethod(clazz, methodName, s_handlerArgs);
        // A null from getMethod yields a null listener rather than an exception.
        if (handlerMethod != null)
        {
            return new OnAttributeAccessListener(handlerMethod);
        }
        return null;
    }
}
