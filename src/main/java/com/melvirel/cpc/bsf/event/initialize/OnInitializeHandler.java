/*
 * Adapts a public method that takes one AttributeInitializeEvent into an attribute initialize
 * listener. getHandler looks the method up on a class and returns null when there is none, so
 * callers must check the result. When called, the method runs on the event's own object with the
 * event as its argument.
 */
package com.melvirel.cpc.bsf.event.initialize;

import com.melvirel.cpc.bsf.event.AttributeInitializeEvent;
import com.melvirel.cpc.bsf.event.IAttributeInitializeListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

/**
 * For attribute initialization callbacks, this class provides support for converting the method callback into an
 * event object.
 */
public class OnInitializeHandler
    extends MethodHandler
    implements IAttributeInitializeListener
{
    public OnInitializeHandler(Method handlerMethod)
    {
        super(handlerMethod);
    }

    @Override
    public void onAttributeInitialize(AttributeInitializeEvent context)
    {
        // The event's object is the receiver, so it must be an instance of the class that declares
        // the looked-up method.
        super.invoke(context.getObject(), context);
    }

    final private static Class[] s_handlerArgs = new Class[] { AttributeInitializeEvent.class };

    public static IAttributeInitializeListener getHandler(Class clazz, String methodName)
    {
        IAttributeInitializeListener result = null;
        Method handlerMethod = MethodHandler.getMethod(clazz, methodName, s_handlerArgs);
        if (handlerMethod != null) {
            result = new OnInitializeHandler(
                    handlerMethod
            );
        }
        return result;
    }
}
