/*
 * Computes and enforces access modes for business objects by asking the listeners registered on
 * their class info. Update checks throw NoAccessException when the object, or an attribute it sets
 * or changes, resolves to anything other than READWRITE; delete checks do the same for the object
 * alone. setDisplay instead writes a display flag on the object and on each attribute. Each
 * object's result is narrowed by its parent's mode and then handed down to the inner objects of
 * composite relations, which update checks and display visit recursively. Within one object, the
 * object-level event is reused as the parent context for every attribute, so per-attribute modes
 * that object handlers record there feed the attribute calculation. Handlers of one kind are
 * merged to the most open mode, and separate layers are merged to the least open one.
 */
package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.event.AccessEvent;
import com.melvirel.cpc.bsf.event.AccessMode;
import com.melvirel.cpc.bsf.event.AttributeAccessEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.IAccessListener;
import com.melvirel.cpc.bsf.event.IAttributeAccessListener;
import com.melvirel.cpc.bsf.event.IAttributeAvailabilityListener;
import com.melvirel.cpc.bsf.event.IAttributeDisplayListener;
import com.melvirel.cpc.bsf.event.IObjectAccessListener;
import com.melvirel.cpc.bsf.event.IObjectDisplayListener;
import com.melvirel.cpc.bsf.event.ObjectAccessEvent;
import com.melvirel.cpc.bsf.relation.MultiRelation;
import com.melvirel.cpc.bsf.relation.SingleRelation;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

import java.util.Enumeration;

/**
 * Access handler for all business objects.
 */
public class AccessHandler
{
    /**
     * Display flags that setDisplayOnObject passes to BusObject._setAccess: this one for READONLY
     * and the next for HIDE.
     */
    private static final String ACCESSREAD = "r";
    private static final String ACCESSHIDE = "h";

    // types of object's handlers
    private static final int ATTRIBUTE_ACCESS = 1;
    /**
     * Handler type selectors for resolveHandlers; each one decides which listener interface a
     * registered handler is cast to and which callback is invoked.
     */
    private static final int OBJECT_ACCESS = 2;
    private static final int ATTRIBUTE_DISPLAY = 3;
    private static final int OBJECT_DISPLAY = 4;

    /**
     * Check whether the object can be updated.
     */
    public static void checkUpdateAccess(BusObject object, EventTrigger[] trigger)
    {
        // Starting from READWRITE means only the top object's own handlers limit it; the first
        // denial found, on this object or on any composite inner object, is thrown as
        // NoAccessException.
        checkUpdateAccessComposite(object, AccessMode.READWRITE, trigger);
    }

    /**
     * Check whether the object can be deleted.
     */
    public static void checkDeleteAccess(BusObject object, EventTrigger[] trigger)
    {
        // Only the object itself is checked; unlike the update check, objects in its composite
        // relations are not visited.
        checkDeleteAccessComposite(object, AccessMode.READWRITE, trigger);
    }

    /**
     * Sets the display attributes for this object and inner multi relation objects.
     *
     * @param  object   object
     * @param  trigger  triggers to call handlers
     */
    public static void setDisplay(BusObject object, EventTrigger[] trigger)
    {
        // READWRITE as the parent mode leaves the top object's display to its own handlers, and
        // its inner objects are then limited by that result.
        setDisplayComposite(object, AccessMode.READWRITE, trigger);
    }

    /**
     * Retrieve the access mode for the object.
     *
     * @param   trigger  trigger to call handlers
     *
     * @return  mode
     */
    public static AccessMode getObjectAccess(BusObject object, EventTrigger[] trigger)
    {
        // Combining with a READWRITE parent leaves any handler result unchanged, so the result is
        // the mode the object access handlers set. When none sets one, UNDEFINED combined with
        // READWRITE gives READWRITE.
        return getObjectAccess(object, AccessMode.READWRITE, new AccessEventImpl(object, null, trigger, AccessMode.UNDEFINED));
    }

    /**
     * Retrieve the access mode for an attribute of the object; READWRITE if the attribute is unknown.
     */
    public static AccessMode getAttributeAccess(BusObject object, String attribute,
                                                EventTrigger[] trigger)
    {
        // This default is returned when the class has no such attribute, and in that case no
        // handler is called.
        AccessMode access = AccessMode.READWRITE;

        AttributeInfo ai = object._classInfo().getAttributeInfo(attribute);

        if (ai != null)
        {
            // One event serves as the object access context; object handlers may record
            // per-attribute or all-attribute modes on it, and calcAttributeAccess reads them back
            // through getAccessMode(name).
            AttributeAccessEvent context = new AccessEventImpl(object, null, trigger,
                                                               AccessMode.UNDEFINED);

            // get access for parent object
            access = getObjectAccess(object, access, (ObjectAccessEvent) context);
            // The object's own mode is the parent limit here, so an attribute is never more open
            // than its object: object READONLY and attribute READWRITE give READONLY.
            access = calcAttributeAccess(object, ai, access, (ObjectAccessEvent) context, trigger);
        }

        return access;
    }

    /**
     * Check whether the object can be updated.
     *
     * @param  trigger       trigger for object
     */
    private static void checkUpdateAccessComposite(BusObject object, AccessMode parentAccess,
                                                   EventTrigger[] trigger)
    {
        // The object's resolved mode becomes the parent mode of its inner objects, so a
        // restriction on an outer object narrows every level below it.
        AccessMode objectAccess = checkUpdateAccessSimple(object, parentAccess, trigger);

        checkUpdateAccessInnerObjects(object, objectAccess, trigger);
    }

    private static void checkDeleteAccessComposite(BusObject object, AccessMode parentAccess,
                                                   EventTrigger[] trigger)
    {
        checkDeleteAccessSimple(object, parentAccess, trigger);
    }

    /**
     * Check the insert/update access of the object and of its set or changed attributes.
     *
     * @return  the object access
     */
    private static AccessMode checkUpdateAccessSimple(BusObject object, AccessMode parentAccess,
                                                      EventTrigger[] trigger)
    {
        boolean isNewObject = object.isPersistentNew();
        // The original object is only needed to compare the values of an existing object; for a
        // new object every non-null attribute is checked instead.
        BusObject originalObject = (isNewObject) ? null : object.getOriginalObject();

        // A persisted object without original data is not checked at all, and the parent's mode is
        // passed on so that its inner objects are still checked against it.
        if ((originalObject == null) && !isNewObject)
        {
            return parentAccess;
        }

        // A fresh event for each object starts at UNDEFINED, so modes and messages set by the
        // handlers of other objects are not carried over.
        ObjectAccessEvent objectAccessContext = new AccessEventImpl(object, null, trigger,
                                                                    AccessMode.UNDEFINED);

        AccessMode objectAccess = getObjectAccess(object, parentAccess, objectAccessContext);

        // Anything other than READWRITE, including READONLY and HIDE, denies the insert or update.
        // The handler's message is appended in parentheses: the message "locked" gives "No access
        // to update object (locked)".
        if (objectAccess != AccessMode.READWRITE)
        {
            String operation = isNewObject ? "insert" : "update";
            String message = objectAccessContext.getMessage();
            NoAccessException exception =
                new NoAccessException("No access to " + operation + " object" +
                                      ((message == null) ? "" : (" (" + message + ")")));
            // The same operation name and parenthesised message are passed as the parameters of
            // the localizable alert.
            exception.setLocalizableMessage(WsAppServerAlertMessages.NO_ACCESS, operation,
                                            ((message == null) ? "" : (" (" + message + ")")));

            throw exception;
        }

        // Attributes are only checked once the object itself has passed as READWRITE.
        AttributeInfo[] attributes = object._classInfo().getAttributeInfos2();
        AttributeInfo ai;
        String attributeName;

        for (int i = 0; i < attributes.length; i++)
        {
            ai = attributes[i];

            attributeName = ai.getName();

            // For a new object, every attribute holding a value counts as set, and only null
            // attributes are skipped.
            if (object.isPersistentNew())
            {
                if (!object.isNull(attributeName))
                {
                    AccessMode attrAccess = calcAttributeAccess(object, ai, objectAccess, objectAccessContext, 
                                                                trigger);

                    // The first attribute whose mode is not READWRITE aborts the loop with a
                    // NoAccessException that names it; later attributes are not checked.
                    if (attrAccess != AccessMode.READWRITE)
                    {
                        NoAccessException exception =
                            new NoAccessException("No access to set/update attribute " + 
                                                  attributeName);
                        exception.setLocalizableMessage(WsAppServerAlertMessages.NO_ACCESS_SET_ATTRIBUTE,
                                                        attributeName);

                        throw exception;
                    }
                }
            }
            else
            {
                // originalObject is non-null here, because the early return above covers persisted
                // objects that have none.
                String newValue = object.getStringProperty(attributeName);
                String oldValue = originalObject.getStringProperty(attributeName);

                // The two-sided test treats null and a value as different in either direction,
                // while two nulls count as equal: old "5" with new null is caught by the second
                // clause, and old null with new null by neither.
                if ((newValue != null && !newValue.equals(oldValue)) ||
                        (oldValue != null && !oldValue.equals(newValue)))
                {
                    AccessMode attrAccess = 
                        calcAttributeAccess(object, ai, objectAccess, objectAccessContext, 
                                            trigger);

                    if (attrAccess != AccessMode.READWRITE)
                    {
                        NoAccessException exception =
                            new NoAccessException("No access to set/update attribute " + 
                                                  attributeName);
                        exception.setLocalizableMessage(WsAppServerAlertMessages.NO_ACCESS_SET_ATTRIBUTE,
                                                        attributeName);

                        throw exception;
                    }
                }
            }
        }

        return objectAccess;
    }

    /**
     * Check the delete access of the object.
     *
     * @return  the object access
     */
    private static AccessMode checkDeleteAccessSimple(BusObject object, AccessMode parentAccess,
                                                      EventTrigger[] trigger)
    {
        // A fresh event collects the object access handlers' mode and message for this object
        // only.
        ObjectAccessEvent objectAccessContext = new AccessEventImpl(object, null, trigger,
                                                                    AccessMode.UNDEFINED);

        AccessMode objectAccess = getObjectAccess(object, parentAccess, objectAccessContext);

        // As with update, READONLY or HIDE denies the delete; with no handler message the text is
        // "No access to delete object".
        if (objectAccess != AccessMode.READWRITE)
        {
            String operation = "delete";
            String message = objectAccessContext.getMessage();
            NoAccessException exception =
                new NoAccessException("No access to " + operation + " object" +
                                      ((message == null) ? "" : " (" + message + ")"));
            exception.setLocalizableMessage(WsAppServerAlertMessages.NO_ACCESS, operation,
                                            ((message == null) ? "" : (" (" + message + ")")));

            throw exception;
        }

        return objectAccess;
    }

    /**
     * Check the update access of the objects in composite relations.
     */
    private static void checkUpdateAccessInnerObjects(BusObject object, AccessMode parentAccess,
                                                      EventTrigger[] trigger)
    {
        Enumeration relationInfos = object._classInfo().getRelationInfos();

        while (relationInfos.hasMoreElements())
        {
            RelationInfo relationInfo = (RelationInfo) relationInfos.nextElement();

            // Only composite relations are followed, so objects reached through other relations
            // are not checked here.
            if (relationInfo instanceof RelationInfo_Composite)
            {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite) relationInfo;

                if (relationInfoC.isMultiOcc())
                {
                    MultiRelation relation = object._getMultiRelation(relationInfoC.getIdentifier(), true);

                    if (relation != null)
                    {
                        BusObjectIterator inners = relation.getObjects();

                        while (inners.hasMoreElements())
                        {
                            // Each inner object is checked with this object's mode as its parent
                            // mode, and the recursion continues into that object's own composite
                            // relations.
                            checkUpdateAccessComposite(inners.nextElement(),
                                                       parentAccess, trigger);
                        }
                    }
                }
                else
                {
                    SingleRelation relation = object._getSingleRelation(relationInfoC.getIdentifier(), 
                                                                        true);

                    if (relation != null)
                    {
                        BusObject inner = relation.getObject(); // an absent inner object is not created

                        if (inner != null)
                        {
                            checkUpdateAccessComposite(inner, parentAccess, trigger);
                        }
                    }
                }
            }
        }
    }

    /**
     * sets the display attributes.
     */
    private static void setDisplayComposite(BusObject object, AccessMode parentAccess,
                                            EventTrigger[] trigger)
    {
        // The resolved display mode of this object, not its plain access mode, is the parent mode
        // for its inner objects.
        AccessMode objectAccess = setDisplaySimple(object, parentAccess, trigger);

        setDisplayInnerObjects(object, objectAccess, trigger);
    }

    /**
     * Sets the display modes of the object and its attributes.
     *
     * @return  the display mode of the object
     */
    private static AccessMode setDisplaySimple(BusObject object, AccessMode parentAccess, 
                                               EventTrigger[] trigger)
    {
        ObjectAccessEvent objectDisplayContext = new AccessEventImpl(object, null, trigger,
                                                                     AccessMode.UNDEFINED);
        ObjectAccessEvent objectAccessContext = null;

        // Object display handlers are asked first, and the object access mode decides only when
        // none of them sets a mode: display UNDEFINED, access handler READONLY and parent
        // READWRITE give READONLY.
        AccessMode objectDisplay = getObjectDisplay(object, objectDisplayContext);

        if (objectDisplay == AccessMode.UNDEFINED)
        {
            objectAccessContext = new AccessEventImpl(object, null, trigger,
                                                      AccessMode.UNDEFINED);

            // getObjectAccess already combines with parentAccess, so this branch needs no further
            // combination.
            AccessMode objectAccess = 
                getObjectAccess(object, parentAccess, objectAccessContext);
            objectDisplay = objectAccess;
        }
        else
        {
            // A mode set by display handlers is still limited by the parent: display READWRITE
            // under a READONLY parent gives READONLY.
            objectDisplay = combineWithParentAccess(objectDisplay, parentAccess);
        }

        // Set the display immediately
        setDisplayOnObject(object, null, objectDisplay);

        AttributeInfo[] attributes = object._classInfo().getAttributeInfos2();

        for (int i = 0; i < attributes.length; i++)
        {
            AttributeInfo ai = attributes[i];

            // The object display event is the parent context here, so per-attribute or
            // all-attribute display modes set by object display handlers serve as the base and
            // fallback.
            AccessMode attrDisplay = calcAttributeDisplay(object, ai, objectDisplayContext, 
                                                          trigger);
            // set attribute access if not set by display modifier

            if (attrDisplay == AccessMode.UNDEFINED)
            {
                // The access context is created, and its object access handlers run, at most once
                // per object and only when some attribute lacks a display mode. The returned mode
                // is not kept; the call lets handlers record per-attribute modes on the context
                // for calcAttributeAccess.
                if (objectAccessContext == null)
                {
                    objectAccessContext = new AccessEventImpl(object, null, trigger, 
                                                              AccessMode.UNDEFINED);
                    getObjectAccess(object, parentAccess, objectAccessContext);
                }

                // objectDisplay is the parent limit, so an attribute's access cannot be more open
                // than the object's display.
                AccessMode attrAccess = calcAttributeAccess(object, ai, objectDisplay,
                                                            objectAccessContext, trigger);
                attrDisplay = attrAccess;
            }

            // Modes from attribute display handlers are limited by the object's display too:
            // attribute READWRITE under object HIDE gives HIDE.
            attrDisplay = combineWithParentAccess(attrDisplay, objectDisplay);
            setDisplayOnObject(object, ai.getName(), attrDisplay);
        }

        return objectDisplay;
    }

    /**
     * Set the display attributes recursively.
     */
    private static void setDisplayInnerObjects(BusObject object, AccessMode parentAccess,
                                               EventTrigger[] trigger)
    {
        Enumeration relationInfos = object._classInfo().getRelationInfos();

        while (relationInfos.hasMoreElements())
        {
            RelationInfo relationInfo = (RelationInfo) relationInfos.nextElement();

            if (relationInfo instanceof RelationInfo_Composite)
            {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite) relationInfo;

                if (relationInfoC.isMultiOcc())
                {
                    MultiRelation relation = object._getMultiRelation(relationInfoC.getIdentifier(),
                                                                      true);

                    if (relation != null)
                    {
                        BusObjectIterator inners = relation.getObjects();

                        while (inners.hasMoreElements())
                        {
                            // Each inner object gets this object's display mode as its parent
                            // mode.
                            setDisplayComposite(inners.nextElement(), parentAccess, 
                                                trigger);
                        }
                    }
                }
                else
                {
                    SingleRelation relation = object._getSingleRelation(relationInfoC.getIdentifier(), 
                                                                        true);

                    if (relation != null)
                    {
                        BusObject inner = relation.getLocalObject();

                        // Unlike the update check, a missing local inner object is requested
                        // through setLocalObject(null); if that returns an object, it is given
                        // display modes as well.
                        if (inner == null)
                        {
                            inner = relation.setLocalObject(null); // TODO what should be <code>reference</code> param
                        }

                        if (inner != null)
                        {
                            setDisplayComposite(inner, parentAccess, trigger);
                        }
                    }
                }
            }
        }
    }

    /**
     * Retrieve the object's access value from all of the object listeners.
     *
     * @param   object        the object to retrieve the access
     *
     * @return  access combined with the parent access
     */
    private static AccessMode getObjectAccess(BusObject object, AccessMode parentAccess,
                                              ObjectAccessEvent context)
    {
        // With UNDEFINED as the base, each object access handler is called until the result
        // reaches READWRITE. With no handlers the result is UNDEFINED, and the parent mode
        // decides.
        AccessMode objectAccess = resolveHandlers(object._classInfo().getAccessHandlers(), context,
                                                  AccessMode.UNDEFINED, OBJECT_ACCESS);

        return combineWithParentAccess(objectAccess, parentAccess);
    }

    /**
     * Retrieve the object's display value from all of the object display listeners.
     *
     * @param   object   the object to retrieve the display mode
     *
     * @return  display mode, or UNDEFINED if no handler set one
     */
    private static AccessMode getObjectDisplay(BusObject object,
                                               ObjectAccessEvent context)
    {
        // No parent combination happens here; setDisplaySimple combines the result itself.
        return resolveHandlers(object._classInfo().getDisplayHandlers(), context,
                               AccessMode.UNDEFINED, OBJECT_DISPLAY);
    }

    /**
     * Calculate the attribute access based on attribute definition, object access.
     *
     * @return  access mode for the attribute
     */
    private static AccessMode calcAttributeAccess(BusObject object,
                                                  AttributeInfo attribute,
                                                  AccessMode parentAccess,
                                                  ObjectAccessEvent parentContext,
                                                  EventTrigger[] triggerForContexts)
    {
        // Access starts fully open and is narrowed in layers: availability, then changeability,
        // then attribute access handlers, then the parent mode. For example, if no handler reports
        // the attribute available it becomes HIDE, the next two layers leave HIDE untouched, and
        // HIDE under any parent stays HIDE.
        AccessMode attrAccess = AccessMode.READWRITE;

        attrAccess = getAttributeAvailability(object, attribute, attrAccess, 
                                              triggerForContexts);
        attrAccess = getAttributeChangeability(object, attribute, attrAccess);
        attrAccess = getAttributeAccess(object, attribute, attrAccess, parentContext, 
                                        triggerForContexts);

        return combineWithParentAccess(attrAccess, parentAccess);
    }

    /**
     * Check for the handlers of the AvailabilityHandler.  Availability handlers are called when the access is read-only or read-write.
     *
     * @return  the access mode.  If no handler reports the attribute available, the access will be HIDE
     */
    private static AccessMode getAttributeAvailability(BusObject object,
                                                       AttributeInfo attribute,
                                                       AccessMode access,
                                                       EventTrigger[] triggerForAttribute)
    {
        // Only READONLY and READWRITE are tested; HIDE and UNDEFINED pass through unchanged.
        if ((access == AccessMode.READONLY) || (access == AccessMode.READWRITE))
        {
            Enumeration handlers = attribute.getAvailabilityHandlers();

            // With no availability handlers the access passes through unchanged, so availability
            // only restricts when handlers exist.
            if ((handlers != null) && handlers.hasMoreElements())
            {
                boolean isAvailable = false;
                AttributeAvailabilityEventImpl context = 
                    new AttributeAvailabilityEventImpl(object, attribute.getName(), triggerForAttribute);

                while (handlers.hasMoreElements())
                {
                    IAttributeAvailabilityListener handler = 
                        (IAttributeAvailabilityListener) handlers.nextElement();

                    // The flag is reset to true before each handler because one event is shared,
                    // so a handler that never calls setAvailable(false) counts as available.
                    context.setAvailable(true);
                    handler.onAttributeAvailability(context);

                    // One available answer is enough: the loop stops and later handlers are not
                    // called. The access becomes HIDE only when every handler reports the
                    // attribute unavailable.
                    if (context.isAvailable())
                    {
                        isAvailable = true;

                        break;
                    }
                }

                if (!isAvailable)
                {
                    access = AccessMode.HIDE;
                }

                return access;
            }
        }

        return access;
    }

    /**
     * Retrieve the access mode based on the changeability of the attribute.
     * CHANGEABILITY_FROZEN: read-only unless the object is new.
     * CHANGEABILITY_ADD_ONLY: read-only unless the object is new or the original value is null.
     *
     * @return  the access mode.
     */
    private static AccessMode getAttributeChangeability(BusObject object,
                                                        AttributeInfo attribute,
                                                        AccessMode accessByAvailability)
    {
        AccessMode accessByChangeability = accessByAvailability;

        // Changeability only narrows READWRITE; a READONLY or HIDE result from availability is
        // kept as it is.
        if (accessByAvailability == AccessMode.READWRITE)
        {
            int changeability = attribute.getChangeability();

            switch (changeability)
            {
                case AttributeInfo.CHANGEABILITY_FROZEN:

                    // A frozen attribute stays writable on a new object and becomes READONLY once
                    // the object is persisted.
                    if (!object.isPersistentNew())
                    {
                        accessByChangeability = AccessMode.READONLY;
                    }

                    break;

                case AttributeInfo.CHANGEABILITY_ADD_ONLY:

                    BusObject original = object.getOriginalObject();

                    // On a persisted object, an add-only attribute stays READWRITE only while the
                    // original object exists and holds null for it; with no original object, or a
                    // non-null original value, it becomes READONLY.
                    if (!object.isPersistentNew())
                    {
                        if ((original != null) && original.isNull(attribute.getName()))
                        {
                            /*
                             * On the original object the value is null; the attribute node
                             * of the original object data is looked up
                             */
                            int originalData = object._getOriginalObjectData();
                            object._getAttributeNode(originalData, attribute.getName(), 
                                                     true, true);
                        }
                        else
                        {
                            accessByChangeability = AccessMode.READONLY;
                        }
                    }

                    break;

                default:
                    break;
            }
        }

        return accessByChangeability;
    }

    /**
     * Retrieve the attribute access.
     */
    private static AccessMode getAttributeAccess(BusObject object,
                                                 AttributeInfo attribute,
                                                 AccessMode accessByAvailabilityAndChangeability,
                                                 ObjectAccessEvent parentContext,
                                                 EventTrigger[] triggerForContexts)
    {
        AccessMode access = accessByAvailabilityAndChangeability;

        // Attribute access handlers are consulted only while the attribute is still visible; HIDE
        // is returned unchanged.
        if ((accessByAvailabilityAndChangeability == AccessMode.READONLY) ||
                (accessByAvailabilityAndChangeability == AccessMode.READWRITE))
        {
            String attributeName = attribute.getName();
            // A separate event for each attribute carries that attribute's name, while the parent
            // context holds what the object handlers recorded.
            AttributeAccessEvent context = new AccessEventImpl(object, attributeName,
                                                               triggerForContexts,
                                                               AccessMode.UNDEFINED);

            // get the default access for object parent
            AccessMode initialAccess = parentContext.getAccessMode(attributeName);
            // get the parent for the attribute with the default value
            AccessMode handlersAccess =
                resolveHandlers(attribute.getAccessHandlers(), context, initialAccess, ATTRIBUTE_ACCESS);

            // The handlers start from the mode the object handlers recorded for this attribute, so
            // a recorded READWRITE means no attribute handler runs. If the result stays UNDEFINED,
            // the all-attributes mode recorded under a null name is used, and it may itself be
            // UNDEFINED.
            if (handlersAccess == AccessMode.UNDEFINED)
            {
                AccessMode defaultAccess = parentContext.getAccessMode(null);
                access = defaultAccess;
            }
            else
            {
                access = handlersAccess;
            }

            // The result is never more open than availability and changeability allow: handlers
            // giving READWRITE on a frozen, persisted attribute yield READONLY, and an UNDEFINED
            // result leaves the incoming mode.
            access = 
                combineToLeastOpen(access, accessByAvailabilityAndChangeability);
        }

        return access;
    }

    /**
     * Retrieve the display mode of an attribute from its display handlers.
     */
    private static AccessMode calcAttributeDisplay(BusObject object,
                                                   AttributeInfo attribute,
                                                   ObjectAccessEvent parentContext,
                                                   EventTrigger[] trigger)
    {
        String attributeName = attribute.getName();
        AttributeAccessEvent context = new AccessEventImpl(object, attributeName, 
                                                           trigger, AccessMode.UNDEFINED);

        // get the default access for object parent
        AccessMode initialAccess = parentContext.getAccessMode(attributeName);
        // get the parent for the attribute with the default value
        AccessMode access =
            resolveHandlers(attribute.getDisplayHandlers(), context, initialAccess, ATTRIBUTE_DISPLAY);

        // UNDEFINED can still be returned from here, and setDisplaySimple then falls back to the
        // attribute's access mode.
        if (access == AccessMode.UNDEFINED)
        {
            access = parentContext.getAccessMode(null);
        }

        return access;
    }

    /**
     * Retrieve the aggregated mode from handlers; stops once READWRITE is reached.
     *
     * @param   handlerType  set to one of the handler types in this class
     *
     * @return  access mode
     */
    private static AccessMode resolveHandlers(Enumeration handlers, AccessEvent context,
                                              AccessMode solidBase, int handlerType)
    {
        // The base counts as an earlier answer, so a READWRITE base returns at once without
        // calling any handler.
        AccessMode handlerAccess = solidBase;

        if ((handlers != null) && handlers.hasMoreElements())
        {
            // Handlers are called in enumeration order until the merged mode reaches READWRITE;
            // the rest are skipped because no mode is more open.
            while ((handlerAccess != AccessMode.READWRITE) && handlers.hasMoreElements())
            {
                IAccessListener handler = (IAccessListener) handlers.nextElement();

                // The shared event is reset before each handler, so a handler that sets nothing
                // contributes UNDEFINED rather than the previous handler's mode.
                context.setAccess(AccessMode.UNDEFINED);

                switch (handlerType)
                {
                    case ATTRIBUTE_ACCESS:
                        ((IAttributeAccessListener) handler).onAttributeAccess((AttributeAccessEvent) context);

                        break;

                    case OBJECT_ACCESS:
                        ((IObjectAccessListener) handler).onObjectAccess((ObjectAccessEvent) context);

                        break;

                    case ATTRIBUTE_DISPLAY:
                        ((IAttributeDisplayListener) handler).onAttributeDisplay((AttributeAccessEvent) context);

                        break;

                    case OBJECT_DISPLAY:
                        ((IObjectDisplayListener) handler).onObjectDisplay((ObjectAccessEvent) context);

                        break;

                    default:
                }

                // Handler answers are merged to the most open mode: HIDE and then READONLY give
                // READONLY, and an UNDEFINED answer leaves the mode unchanged.
                handlerAccess = combineToMostOpen(handlerAccess, context.getAccessMode());
            }
        }

        return handlerAccess;
    }

    /**
     * Combines two access modes to the more open one; UNDEFINED is ignored.
     */
    private static AccessMode combineToMostOpen(AccessMode currentAccess, AccessMode newAccess)
    {
        AccessMode access = currentAccess;

        // UNDEFINED means no answer yet, so the first defined mode is taken as it is.
        if (access == AccessMode.UNDEFINED)
        {
            access = newAccess;
        }
        else if (newAccess != AccessMode.UNDEFINED)
        {
            // Openness runs HIDE < READONLY < READWRITE, and the current mode only moves upward:
            // current READONLY with new HIDE stays READONLY.
            if (newAccess == AccessMode.READWRITE)
            {
                access = AccessMode.READWRITE;
            }
            else if (newAccess == AccessMode.READONLY)
            {
                if (access == AccessMode.HIDE)
                {
                    access = AccessMode.READONLY;
                }
            }
            else if (newAccess == AccessMode.HIDE) // HIDE
            { // nothing to do
            }
        }

        return access;
    }

    /**
     * Combines two access modes to the less open one; UNDEFINED is ignored.
     */
    private static AccessMode combineToLeastOpen(AccessMode currentAccess, AccessMode newAccess)
    {
        AccessMode access;

        // UNDEFINED on either side sets no limit from that side, so the other value wins; two
        // UNDEFINED values give UNDEFINED.
        if (newAccess == AccessMode.UNDEFINED)
        {
            access = currentAccess;
        }
        else if (currentAccess == AccessMode.UNDEFINED)
        {
            access = newAccess;
        }
        else if (currentAccess == AccessMode.READWRITE)
        {
            access = newAccess;
        }
        else if (currentAccess == AccessMode.READONLY)
        {
            // The mode only moves downward: current READONLY with new HIDE gives HIDE, and with
            // new READWRITE it stays READONLY.
            access = (newAccess == AccessMode.READWRITE) // getting less private
                     ? AccessMode.READONLY : newAccess;
        }
        else if (currentAccess == AccessMode.HIDE)
        {
            access = AccessMode.HIDE;
        }
        else
        {
            access = currentAccess;
        }

        return access;
    }

    /**
     * Combines the parent's access with the give current access.
     *
     * @param   childAccess   the access of the child object
     * @param   parentAccess  the access of the parent object
     *
     * @return  the combination of the two parameters and is returned as the result
     */
    private static AccessMode combineWithParentAccess(AccessMode childAccess,
                                                      AccessMode parentAccess)
    {
        // Child READWRITE with parent READONLY gives READONLY, and an UNDEFINED child takes the
        // parent's mode.
        return combineToLeastOpen(childAccess, parentAccess);
    }

    /**
     * Set the access mode for object, if attributeName=null or for the attribute attributeNameotherwise.
     *
     * @param  object         object top set the access mode
     * @param  attributeName  atribute name; if null the object access is set
     * @param  access         access mode
     */
    private static void setDisplayOnObject(BusObject object, String attributeName, AccessMode access)
    {
        String accessFlag = null;

        if (access == AccessMode.HIDE)
        {
            accessFlag = ACCESSHIDE;
        }
        else if (access == AccessMode.READONLY)
        {
            accessFlag = ACCESSREAD;
        }

        // A null attributeName addresses the object itself, as setDisplaySimple uses it before its
        // attributes; the flag stays null for READWRITE and UNDEFINED.
        object._setAccess(attributeName, accessFlag);
    }
}
