package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;
import com.melvirel.cpc.bsf.event.IAttributeConstraintListener;
import com.melvirel.cpc.bsf.event.general.MethodHandler;

import java.lang.reflect.Method;

/**
 * Calls a given method whenever the event listener /constraint-handler/ is invoked.<br/>
 * So far, we only support named methods with the following signature:<br/>
 * <code>obligatoryConstraintHandler(AttributeConstraintEvent ace)</code> 
 */
public class OnConstraintHandler extends MethodHandler implements IAttributeConstraintListener
{

    /**
     * The method must take a single AttributeConstraintEvent parameter; see getHandler.
     */
    public OnConstraintHandler (Method handlerMethod)
    {
        super(handlerMethod);
    }

    public void onAttributeConstraint (AttributeConstraintEvent context)
    {
        // call the concrete method on the event's object, passing the event
        super.invoke(context.getObject(), context);
    }

    /**
     * The only parameter list accepted for handler methods, shared by every lookup.
     */
    private final static Class[] s_handlerArgs = new Class[] {AttributeConstraintEvent.class};
    /**
     * Tries to create a new OnConstraintHandler for the given class
     * as a call back for an attribute constraint event.
     * @param clazz The class that contains the handler method.
     * @param methodName the name of the handler method
     * @return a new OnConstraintHandler or null if the method could not be found.
     */
    public static IAttributeConstraintListener getHandler (Class clazz, String methodName)
    {
        // A method with this name but other parameter types does not match, so getHandler returns
        // null and the caller must allow for that.
        Method handlerMethod = MethodHandler.getMethod(clazz, methodName, s_handlerArgs );
        if (handlerMethod != null)
        {
            return new OnConstraintHandler(handlerMethod);
        }
        return null;
    }


}
