/*
 * Adapts a reflected method into an event listener: subclasses look the Method up with getMethod,
 * which yields null when the lookup fails, and wrap it. Later, invoke calls it on the bus object
 * with the event context as its single argument. Any failure is logged at fatal level and rethrown
 * as a BsfRuntimeException carrying a localizable alert message. Each handler also keeps a
 * changeable priority that starts at PRIO_IMPLICIT.
 */
package com.melvirel.cpc.bsf.event.general;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.lang.reflect.Method;

/**
 * Abstract base class for events that run via reflexion.
 */

public abstract class MethodHandler
    implements BsfEventListenerInternal
{
    private int m_priority;
    private Method m_handlerMethod;

    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(MethodHandler.class);

    public MethodHandler(Method handlerMethod) {
        m_handlerMethod = handlerMethod;
        m_priority = PRIO_IMPLICIT;
    }

    // invoke handler
    public void invoke(BusObject busObject, Object context)
    {
        try {
            // busObject is the receiver. An exception thrown by the handler itself arrives wrapped
            // in InvocationTargetException, so t may be that wrapper rather than the handler's own
            // exception.
            m_handlerMethod.invoke(busObject, context);
        } catch (Throwable t) {
            if (Logger.isEnabled(Severity.FATAL))
                Logger.log(Severity.FATAL, t.getMessage(), t);

            BsfRuntimeException exception = new BsfRuntimeException("Handler invocation failed ", t);
            exception.setLocalizableMessage(WsAppServerAlertMessages.HANDLER_INVOCATION_FAILED, t.toString());

            throw exception;
        }
    }

    protected static Method getMethod(Class clazz, String methodName, Class[] methodArgs)
    {
        Method result = null;

        try {
            // Class.getMethod finds only public methods, inherited ones included, whose parameter
            // types match methodArgs exactly. Any lookup failure is logged at debug level only and
            // leaves null as the result.
            result = clazz.getMethod(methodName, methodArgs);
        } catch (NoSuchMethodException e) {
            if (Logger.isEnabled(Severity.DEBUG))
                Logger.log(Severity.DEBUG, e.getMessage(), e);
        } catch (Throwable t) {
            if (Logger.isEnabled(Severity.DEBUG))
                Logger.log(Severity.DEBUG, t.getMessage(), t);
        }
        return result;
    }


    public int getPriority()
    {
        return m_priority;
    }


    public void setPriority(int priority)
    {
        m_priority = priority;
    }


    public String toString()
    {
        return m_handlerMethod + " (prio=" + m_priority + ")";
    }
}
