/*
 * Runs initialize listeners over a business object and then, recursively, over the objects it
 * holds through composite relations. For each object, the object-level listeners run first, then
 * each attribute's listeners, and any initial value they set is written to that attribute. Only
 * after that are inner objects visited, depth first. Callers start from initializeObject, either
 * with the default INITIALIZE trigger or with their own trigger array, which is passed unchanged
 * to every event created.
 */
package com.melvirel.cpc.bsf.event.initialize;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.event.AttributeInitializeEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.IAttributeInitializeListener;
import com.melvirel.cpc.bsf.event.IObjectInitializeListener;
import com.melvirel.cpc.bsf.event.ObjectInitializeEvent;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.relation.MultiRelation;
import com.melvirel.cpc.bsf.relation.SingleRelation;
import com.melvirel.cpc.bsf.relation.Util;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.util.Enumeration;

/**
 * Code for initializing objects and attributes with event handlers.
 */

public class InitializeHandler
{
    /**
     * The same array instance is handed to every event built through the one-argument
     * initializeObject.
     */
    private static final EventTrigger[] s_defaultTrigger = new EventTrigger[] {StdTriggers.INITIALIZE};

    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(InitializeHandler.class);

    //**************************************************************************
    //*
    //* Methods for starting object and attribute initializations.
    //*
    //**************************************************************************

    // Method to initialize the attributes / simple objects through initialize
    // event handlers.
    //
    public static void initializeObject(BusObject object)
    {
        initializeObject(object, s_defaultTrigger);
    }
    // Method to initialize the attributes / simple objects through initialize
    // event handlers.
    //
    public static void initializeObject(BusObject object, EventTrigger[] trigger)
    {
        initializeComposite(object, trigger);
    }

    private static void initializeComposite(BusObject object, EventTrigger[] trigger)
    {
        // Order matters: for a parent P holding child C, all of P's object and attribute listeners
        // run and P's values are set before any of C's listeners run.
        initializeSimple(object, trigger);
        initializeInnerObjects(object, trigger);
    }

    // Private method to invoke the initialize handlers of this object and then
    // those of its attributes.
    private static void initializeSimple(BusObject object, EventTrigger[] trigger)
    {
        // A null enumeration means the class has no object listeners. One event instance is shared
        // by all listeners that do run.
        Enumeration initializeHandlers = object._classInfo().getInitializeHandlers();
        if (initializeHandlers != null) {
            ObjectInitializeEvent context = new ObjectInitializeEventImpl(object, trigger);
            while (initializeHandlers.hasMoreElements()) {
                ((IObjectInitializeListener) initializeHandlers.nextElement()).onObjectInitialize(context);
            }
        }

        // Attributes are handled in array order, each with its own event.
        AttributeInfo ai[] = object._classInfo().getAttributeInfos2();
        for (int attr = 0; attr < ai.length; attr++) {
            AttributeInfo attrAi = ai[attr];
            String attributeName = attrAi.getName();

            initializeHandlers = attrAi.getInitializeHandlers();
            if (initializeHandlers != null) {
                // All listeners of one attribute share this event, so a value set by an earlier
                // listener stays visible to later ones unless they overwrite it.
                AttributeInitializeEvent context = new AttributeInitializeEventImpl(object, attributeName, trigger);
                while (initializeHandlers.hasMoreElements()) {
                    ((com.melvirel.cpc.bsf.event.IAttributeInitializeListener) initializeHandlers.nextElement())
                        .onAttributeInitialize(context);
                    // The value is read after every listener call, not once at the end. If
                    // listener one sets "a" and listener two sets "b", setProperty runs with "a"
                    // and then with "b". If listener two sets nothing, "a" is applied a second
                    // time.
                    String initialValue = context.getInitialValue();
                    if (initialValue != null) {
                        try {
                            // A failed assignment is logged at debug level only and does not stop
                            // the remaining listeners or attributes.
                            object.setProperty(attributeName, initialValue, 0);
                        } catch (Throwable t) {
                            if (Logger.isEnabled(Severity.DEBUG))
                                Logger.log(Severity.DEBUG, t.getMessage(), t);
                        }
                    }
                }
            }
        }
    }

    // Private method to recursively initialize all inner objects of an object.
    private static void initializeInnerObjects(BusObject object, EventTrigger[] trigger)
    {
        // Only composite relations are followed; every other relation kind is skipped.
        Enumeration relationInfos = object._classInfo().getRelationInfos();
        while (relationInfos.hasMoreElements()) {
            RelationInfo relationInfo = (RelationInfo) relationInfos.nextElement();
            if (relationInfo instanceof RelationInfo_Composite) {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite) relationInfo;
                if (relationInfoC.isMultiOcc()) {

                    // A null relation is skipped. Otherwise every object currently in the relation
                    // is initialized.
                    MultiRelation relation = object._getMultiRelation(relationInfoC.getIdentifier(), true);
                    if (relation != null) {
                        //
                        // Get the objects of the current state of the multi-relation.
                        //
                        BusObjectIterator inners = relation.getObjects();
                        while (inners.hasMoreElements()) {
                            // Each inner object goes through the full composite walk, so nesting
                            // of any depth is reached by recursion.
                            initializeComposite(inners.nextElement(), trigger);
                        }
                    }
                } else {
                    SingleRelation relation = object._getSingleRelation(relationInfoC.getIdentifier(), true);
                    if (relation != null) {
                        BusObject inner = relation.getLocalObject();
                        //
                        // If the associated object has not yet been read...
                        //
                        if (inner == null) {
                            // When no related object is loaded yet, a new one is created from the
                            // relation info and set as the local object. Whatever setLocalObject
                            // returns is what gets initialized, and a null return skips it.
                            inner = relation.setLocalObject(Util.createRelatedObject(relationInfoC));
                        }
                        if (inner != null) {
                            // Recursively initialize the inner object.
                            initializeComposite(inner, trigger);
                        }
                    }
                }
            }
        }
    }
}
