/*
 * Exposes a reflected method as an after-attribute-change listener. getHandler resolves it by name
 * on a class, and each after-change event is dispatched to it with the event's object as the
 * target.
 */
package com.melvirel.cpc.bsf.event.change;

import com.melvirel.cpc.bsf.event.AfterAttributeChangeEvent;
import com.melvirel.cpc.bsf.event.IAfterAttributeChangeListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

public class OnAfterAttributeChangeListener extends MethodHandler implements
        IAfterAttributeChangeListener
{
    public OnAfterAttributeChangeListener(Method handlerMethod)
    {
        super(handlerMethod);
    }

    public void onAfterAttributeChange(AfterAttributeChangeEvent context)
    {
        super.invoke(context.getObject(), context);
    }

    /**
     * Parameter type list given to getMethod when resolving the handler: one
     * AfterAttributeChangeEvent.
     */
    private final static Class[] s_handlerArgs =
    {
            AfterAttributeChangeEvent.class };

    static public IAfterAttributeChangeListener getHandler(Class clazz, String methodName)
    {
        Method handlerMethod = getMethod(clazz, methodName, s_handlerArgs);
        // No matching method means no listener, so null is returned.
        if (handlerMethod != null)
        {
            return new OnAfterAttributeChangeListener(handlerMethod);
        }
        return null;
    }
}
