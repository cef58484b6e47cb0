/*
 * Turns a reflected method into an attribute display listener. getHandler finds the method on a
 * class, and each display event is forwarded to it, invoked on the event's object.
 */
package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.event.AttributeAccessEvent;
import com.melvirel.cpc.bsf.event.IAttributeDisplayListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

public class OnAttributeDisplayListener extends MethodHandler implements
        IAttributeDisplayListener
{
    public OnAttributeDisplayListener(Method handlerMethod)
    {
        super(handlerMethod);
    }

    public void onAttributeDisplay(AttributeAccessEvent context)
    {
        super.invoke(context.getObject(), context);
    }

    /**
     * Display handlers receive the same AttributeAccessEvent type as access handlers, so getMethod
     * looks for that single parameter.
     */
    private final static Class[] s_handlerArgs =
    { AttributeAccessEvent.class };

    static public IAttributeDisplayListener getHandler(Class clazz, String methodName)
    {
        Method handlerMethod = getMethod(clazz, methodName, s_handlerArgs);
        if (handlerMethod != null)
        {
            return new OnAttributeDisplayListener(handlerMethod);
        }
        return null;
    }
}
