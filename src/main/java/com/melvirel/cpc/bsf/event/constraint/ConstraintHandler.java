package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.CustomBusObject;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.IAttributeConstraintListener;
import com.melvirel.cpc.bsf.event.IObjectConstraintListener;
import com.melvirel.cpc.bsf.event.ITransactionConstraintListener;
import com.melvirel.cpc.bsf.event.TransactionConstraintEvent;
import com.melvirel.cpc.bsf.relation.MultiRelation;
import com.melvirel.cpc.bsf.relation.SingleRelation;
import com.melvirel.cpc.bsf.relation.Util;

import java.util.Enumeration;

/**
 * Static entry points that run object, attribute, inner-object and transaction constraint
 * listeners, reporting through an IErrorHandler. A false result means some check left errors
 * behind.
 */
public abstract class ConstraintHandler
{
    /**
     * handles the constraint violation check for the object, its constraints
     * and child objects constraints
     * 
     * @param object
     *            the object for which the constraint are to be checked
     * @param trigger
     *            an event trigger which must be propagated to all callback
     *            events created by this function
     * @param errorHandler
     *            the error error handler which is to be informed of
     *            violations
     * @param ignoreNullValue
     *            indicates whether or not null values should trigger an error
     *            if must have values
     * @param objectConstraintsOnly
     *            indicates whether or not only object contraints should be processed
     */
    public static boolean applyConstraints(BusObject object, EventTrigger[] trigger,
            IErrorHandler errorHandler, boolean ignoreNullValue, boolean objectConstraintsOnly)
    {
        ConstraintEventImpl event = new ConstraintEventImpl(object, trigger,
                errorHandler, ignoreNullValue, objectConstraintsOnly);
        return applyConstraintsComposite(event);
    }

    /**
     * handles the constraint violation check for an attribute
     * 
     * @param object
     *            the object for which the constraint are to be checked
     * @param ai
     *            the {@link AttributeInfo} object describing the attribute
     * @param trigger
     *            an event trigger which must be propagated to all callback
     *            events created by this function
     * @param value
     *            the value of the attribute which is to checked
     * @param asString
     *            indicates whether or not the value is in its customized or String version
     * @param errorHandler
     *            the error error handler which is to be informed of
     *            violations
     * @param ignoreNullValue
     *            indicates whether or not null values should trigger an error
     *            if must have values
     */
    static public boolean applyAttributeConstraints(BusObject object, AttributeInfo ai,
            EventTrigger[] trigger, Object value, boolean asString, IErrorHandler errorHandler, boolean ignoreNullValue)
    {
        ConstraintEventImpl context = new ConstraintEventImpl(object, ai.getName(), trigger,
                value, asString, errorHandler, ignoreNullValue);
        return applyAllAttributeConstraints(context, object, ai);
    }

    /**
     * handles the attribute constraint violation check for an attribute
     * 
     * @param object
     *            the object for which the constraint are to be checked
     * @param name
     *            the name of the attribute which is to be checked
     * @param trigger
     *            an event trigger which must be propagated to all callback
     *            events created by this function
     * @param value
     *            the value of the attribute which is to checked
     */
    static public void handleAttributeConstraints(BusObject object, String name, String value,
            EventTrigger[] trigger)
    {
        // Always uses the per-thread ExceptionErrorHandler, so the first violation throws. Because
        // nulls are ignored, a null value gets neither the required check nor the listeners.
        ConstraintEventImpl context = new ConstraintEventImpl(object, name, trigger, value, true,
                ExceptionErrorHandler.getHandler(object), true);
        AttributeInfo ai = object._classInfo().getAttributeInfo(name);
        // Names without attribute info are not checked at all.
        if (ai != null)
        {
            applyAllAttributeConstraints(context, object, ai);
        }
    }

    /**
     * handles the constraint violation check for a container object. This
     * function iterates all its inner composite members.
     * 
     * @param context
     *            context object containing performance parameters as well as
     *            non-standard values
     */
    static private boolean applyConstraintsComposite(ConstraintEventImpl context)
    {
        // Both results are computed before they are combined, so inner objects are still checked
        // when the object's own constraints fail. A short-circuit && on the calls would skip them.
        boolean retAttributes = applyConstraintsSimple(context);
        boolean retInnerObjects = applyConstraintsInnerObjects(context);
        return retAttributes && retInnerObjects;
    }

    /**
     * handles the constraint violation check for a simple object
     * 
     * @param event
     *            context object containing performance parameters as well as
     *            non-standard values
     */
    static private boolean applyConstraintsSimple(ConstraintEventImpl event)
    {
        BusObject object = event.getObject();
        boolean globalResult = true;
        // Object constraints always run first, also when only object constraints are requested.
        globalResult = applyObjectConstraintsSimple(event);

        if (!event.getObjectConstraintsOnly())
        {
            AttributeInfo[] attributes = object._classInfo().getAttributeInfos2();
            for (int attr = 0; attr < attributes.length; attr++)
            {
                AttributeInfo ai = attributes[attr];
                String attributeName = ai.getName();

                // Each attribute is checked in its string form. Passing asString true defers
                // conversion until a listener calls getValue.
                String sValue = object.getStringProperty(attributeName);

                // One event is reused for every attribute; setAttributeValue resets the value and
                // the conversion state each time.
                event.setAttributeValue(attributeName, sValue, true);
                if (!applyAllAttributeConstraints(event, object, ai))
                {
                    globalResult = false;
                }
            }

            // Clears the attribute and value so inner-object events copied from this one do not
            // inherit the last attribute checked.
            event.setAttributeValue(null, null, true);
        }
        return globalResult;
    }

    /**
     * handles the constraint violation check for inner composite members of
     * the master object. This allows for a composite object to be
     * checked only from a logical point of view without the knowledge of the
     * internal composition structure.
     * 
     * @param context
     *            context object
     */
    static private boolean applyConstraintsInnerObjects(ConstraintEventImpl context)
    {
        BusObject object = context.getObject();
        boolean globalResult = true;

        Enumeration relationInfos = object._classInfo().getRelationInfos();
        while (relationInfos.hasMoreElements())
        {
            RelationInfo relationInfo = (RelationInfo) relationInfos.nextElement();
            if (relationInfo instanceof RelationInfo_Composite)
            {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite) relationInfo;
                if (relationInfoC.isMultiOcc())
                {
                    MultiRelation relation = object._getMultiRelation(
                            relationInfoC.getIdentifier(), true);
                    if (relation != null)
                    {
                        BusObjectIterator inners = relation.getObjects();
                        while (inners.hasMoreElements())
                        {
                            // Each inner object gets its own event, carrying the parent's
                            // triggers, error handler and flags.
                            ConstraintEventImpl innerContext = new ConstraintEventImpl(inners
                                    .nextElement(), context);
                            boolean localResult = applyConstraintsComposite(innerContext); // recursion...
                            // The non-short-circuit &= keeps checking the remaining inner objects
                            // after a failure.
                            globalResult &= localResult;

                        }
                    }
                } else
                {
                    SingleRelation relation = object._getSingleRelation(relationInfoC
                            .getIdentifier(), true);
                    if (relation != null)
                    {
                        BusObject inner = relation.getLocalObject();
                        if (inner == null)
                        {
                            // no inner object is present yet; only for non-custom
                            //  objects a new related object is created and set
                            if (object instanceof CustomBusObject)
                            {
                                inner = relation.setLocalObject(null);
                            } else
                            {
                                inner = relation.setLocalObject(Util.createRelatedObject(relationInfoC));
                            }
                        }
                        // setLocalObject may still yield null; that relation is then skipped.
                        if (inner != null)
                        {
                            ConstraintEventImpl innerContext = new ConstraintEventImpl(inner, context);
                            boolean localResult = applyConstraintsComposite(innerContext); // recursion
                            globalResult &= localResult;
                        }
                    }
                }
            }
        }

        return globalResult;
    }

    /**
     * performes all the constraint validations on the provided attribute
     * 
     * @param context
     *            an ConstraintEventImpl representing the constraint validation
     *            context which must be used as input or output for all
     *            callbacks generated by this function
     * @param ai
     *            the {@link AttributeInfo} object describing the attribute
     *            which is to be checked
     * @return true if the attribute constraints have been void and false
     *         otherwise
     */
    static private boolean applyAllAttributeConstraints(ConstraintEventImpl context, BusObject object,
            AttributeInfo ai)
    {
        boolean globalResult = true;
        String value = context.getValueAsString();
        // A null value is checked for being required only when nulls are not ignored. With
        // ignoreNullValue set, a null value also skips the attribute listeners.
        boolean checkNull = value == null && !context.getIgnoreNullValue();
        if (checkNull)
        {
            checkRequired(context, object, ai);
            // Errors the handler already holds count here too, because nothing is reset before
            // checkRequired.
            if (context.hasErrors())
            {
                globalResult = false;
            }
        }
        if (value != null || checkNull)
        {
            // The reset drops any required-value error just recorded from the handler; only
            // globalResult still reflects it.
            context.resetErrors();
            handleAttributeConstraintListeners(context, ai);
            if (context.hasErrors())
            {
                globalResult = false;
            }
        }
        return globalResult;
    }

    /**
     * validates whether attributes marked as required have at least an empty
     * value
     */
    static private void checkRequired(ConstraintEventImpl context, BusObject object, AttributeInfo ai)
    {
        // Only required attributes are flagged. The message is plain text, and no localizable
        // message is set.
        if (ai.getRequired())
        {
            String attributeName = context.getAttribute();
            context.addError(object, attributeName, "Attribute "
                    + attributeName + " must have a value");
        }
    }

    /**
     * executes all attribute constraints handlers
     * 
     * @param context
     *            an ConstraintEventImpl representing the constraint validation
     *            context which must be used as input or output for all
     *            callbacks generated by this function
     * @param attributeInfo
     *            the {@link AttributeInfo} object describing the attribute
     *            which is to be checked
     */
    static private void handleAttributeConstraintListeners(ConstraintEventImpl context,
            AttributeInfo attributeInfo)
    {
        // A null enumeration means the attribute has no listeners. Errors are not read here; the
        // caller checks hasErrors afterwards.
        Enumeration validators = attributeInfo.getConstraintHandlers();
        if (validators != null)
        {
            while (validators.hasMoreElements())
            {
                IAttributeConstraintListener v = (IAttributeConstraintListener) validators
                        .nextElement();
                v.onAttributeConstraint(context);
            }
        }
    }

    /**
     * performes the simply the object constraint validation and multi-attribute
     * constraints validations
     * 
     * @param context
     *            an ConstraintEventImpl representing the constraint validation
     *            context which must be used as input or output for all
     *            callbacks generated by this function
     * @return true if the object constraints are void and false otherwise
     */
    static private boolean applyObjectConstraintsSimple(ConstraintEventImpl context)
    {
        BusObject object = context.getObject();
        boolean globalResult = true;

        Enumeration validators = object._classInfo().getConstraintHandlers();
        if (validators != null)
        {
            while (validators.hasMoreElements())
            {
                IObjectConstraintListener v = (IObjectConstraintListener) validators.nextElement();
                // Reset before each listener so hasErrors shows only that listener's errors.
                // Errors collected by earlier listeners are dropped from the handler, and only
                // globalResult keeps the failure.
                context.resetErrors();
                v.onObjectConstraint(context);
                if (context.hasErrors())
                {
                    globalResult = false;
                }
            }
        }
        return globalResult;
    }

    /**
     * handles the transaction constraint validation for the updated objects
     * under the corresponding {@link BusObjectManager}
     * 
     * @param bom
     *            the {@link BusObjectManager} for which the transaction
     *            constraints are to be checked
     * @param triggers
     *            an event trigger which must be propagated to all callback
     *            events created by this function
     * @param errorHandler
     *            the errorHandler which is to be used
     * @return true if all transaction constraints from all listeners are
     *         satisfied and false otherwise
     */
    static public boolean handleTransactionConstraints(BusObjectManager bom,
            EventTrigger[] triggers, IErrorHandler errorHandler)
    {
        Enumeration listeners = bom._getListeners(BusObjectManager._CONSTRAINT_LISTENER);
        if (listeners != null)
        {
            BusObjectIterator updatedObjects = bom.getUpdatedObjects();
            // With no listeners or no updated objects, no listener runs and the check passes.
            if (updatedObjects.hasMoreElements())
            {
                BusObject object = updatedObjects.nextElement();

                TransactionConstraintEvent event = new TransactionConstraintEventImpl(bom,
                        object, triggers, errorHandler);

                while (listeners.hasMoreElements())
                {
                    ITransactionConstraintListener listener = (ITransactionConstraintListener) listeners
                            .nextElement();
                    listener.onTransactionConstraint(event);
                }
                return !event.hasErrors();
            }
        }
        return true;
    }
}
