/*
 * Wraps a reflected method as a before-attribute-change listener. getHandler locates it by name on
 * a class, and every before-change event is passed to it, invoked on the object the event belongs
 * to.
 */
package com.melvirel.cpc.bsf.event.change;

import com.melvirel.cpc.bsf.event.BeforeAttributeChangeEvent;
import com.melvirel.cpc.bsf.event.IBeforeAttributeChangeListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

public class OnBeforeAttributeChangeListener extends MethodHandler implements
        IBeforeAttributeChangeListener
{
    public OnBeforeAttributeChangeListener(Method handlerMethod)
    {
        super(handlerMethod);
    }

    public void onBeforeAttributeChange(BeforeAttributeChangeEvent context)
    {
        super.invoke(context.getObject(), context);
    }

    /**
     * getMethod is asked for a method with this single BeforeAttributeChangeEvent parameter type.
     */
    private final static Class[] s_handlerArgs =
    {
            BeforeAttributeChangeEvent.class };

    static public IBeforeAttributeChangeListener getHandler(Class clazz, String methodName)
    {
        Method handlerMethod = getMethod(clazz, methodName, s_handlerArgs);
        // If the lookup finds nothing, null is returned instead of a listener.
        if (handlerMethod != null)
        {
            return new OnBeforeAttributeChangeListener(handlerMethod);
        }
        return null;
    }
}
