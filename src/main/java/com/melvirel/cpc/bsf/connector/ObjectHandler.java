package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectArray;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.event.access.AccessHandler;
import com.melvirel.cpc.bsf.event.constraint.ConstraintHandler;
import com.melvirel.cpc.bsf.event.constraint.IErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.ObjectDataErrorHandler;
import com.melvirel.cpc.bsf.event.initialize.InitializeHandler;
import com.melvirel.cpc.bsf.event.values.ValuesHandler;
import com.melvirel.cpc.bsf.relation.MultiRelation;
import com.melvirel.cpc.bsf.relation.SingleRelation;
import com.melvirel.cpc.bsf.relation.Util;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles general logic on the Business Objects being serialized over the connector.
 */
public class ObjectHandler
{
    /** XML attribute used in requests for which constraints have to be validated. */
    public static final String REQ_VALIDATE = "qConstraint";

    /** XML attribute used in requests for which the object has to be initialized. */
    public static final String REQ_INITIALIZE = "qInit";

    /** XML attribute used in requests for which the display mode has to be calculated. */
    public static final String REQ_ACCESS = "qAccess";

    /** XML attribute used in requests for which events of the type StdTriggers.VALUES have to be triggered. */
    public static final String REQ_CHOICES = "qValues";

    /** XML attribute used to store the previous value of an attribute while processing an update. */
    private static final String LAST_VALUE = "prevVal";

    /** Trigger array for the CALC_DISPLAY_MODE trigger. */
    private static final EventTrigger[] s_calcDisplayTrigger = new EventTrigger[] { StdTriggers.CALC_DISPLAY_MODE };

    /** Trigger array for the VALUES trigger. */
    private static final EventTrigger[] s_valuesTrigger = new EventTrigger[] { StdTriggers.VALUES };

    /** Trigger array for the VALIDATE_CONSTRAINTS trigger. */
    private static final EventTrigger[] s_validateConstraintTrigger = new EventTrigger[] { StdTriggers.VALIDATE_CONSTRAINTS };

    /** The separator for parts of a REQ_CHOICES attribute value. */
    private static final String SEPARATOR = ";";

    /** "access" attribute path name in the data */
    private static final String ATTR_ACCESS = "access";

    /** "msg-error" attribute path name in the data */
    private static final String ATTR_MSG_ERROR = "msg-error";

    /**
     * Apply the properties from the contents of an XML structure.
     *
     * @param object The object to apply the properties to.
     * @param newObjectData The node containing the XML data.
     * @param forValidate Flag to determine whether or not this call is for validation.
     * @param requestTags The request tags to add.
     */
    public static void applyPropertiesForNew(BusObject object, int newObjectData, boolean forValidate,
        RequestTags requestTags)
    {
        applySetPropertyComposite(object, 0, newObjectData, forValidate, requestTags);
    }

    /**
     * Apply the properties from the contents of an XML structure.
     *
     * @param object The object to apply the properties to.
     * @param oldObjectData The node containing the old XML data.
     * @param newObjectData The node containing the new XML data.
     * @param forValidate Flag to determine whether or not this call is for validation.
     * @param requestTags The request tags to add.
     */
    public static void applyPropertiesForUpdate(BusObject object, int oldObjectData, int newObjectData,
        boolean forValidate, RequestTags requestTags)
    {
        applySetPropertyComposite(object, oldObjectData, newObjectData, forValidate, requestTags);
    }

    /**
     * @param object The object to apply the properties to.
     * @param oldObjectData The node containing the old XML data.
     * @param newObjectData The node containing the new XML data.
     * @param forValidate Flag to determine whether or not this call is for validation.
     * @param requestTags The request tags to add.
     */
    private static void applySetPropertyComposite(BusObject object, int oldObjectData, int newObjectData,
        boolean forValidate, RequestTags requestTags)
    {
        // This starts at the child count of the new data, and each helper returns how many
        // children it consumed. A positive remainder means elements that are neither attributes
        // nor composite relations. Example: 5 children, 3 attributes and 1 relation element
        // handled, leaving 1 for handleAnonymousNodes.
        int nrNodesToHandle = Node.getNumChildren(newObjectData);
        // Object-level request tags are read first, with a null AttributeInfo. getRequestTags
        // removes qConstraint and qValues from the node, so they are not read again.
        getRequestTags(object, null, newObjectData, forValidate, requestTags);
        nrNodesToHandle -= applySetPropertySimple(object, oldObjectData, newObjectData, forValidate, requestTags);
        nrNodesToHandle -= applySetPropertyInnerObjects(object, oldObjectData, newObjectData, forValidate, requestTags);
        if (nrNodesToHandle > 0)
        {
            handleAnonymousNodes(object, newObjectData, nrNodesToHandle);
        }
    }

    /**
     * Apply the simple attributes of an object, i.e. not the nested objects.
     *
     * @param object The object to set the changes on.
     * @param oldObjectData The old data to compare with.
     * @param newObjectData The new data with the changes are in there.
     * @param forValidate True if this is for validation purposes.
     * @param requestTags The object request tags to alter.
     * @return The number of attribute nodes handled.
     */
    private static int applySetPropertySimple(BusObject object, int oldObjectData, int newObjectData,
        boolean forValidate, RequestTags requestTags)
    {
        int nrDoWithEvents = 0;
        int[] doWithEvents = null;
        int nrDoCalculate = 0;
        int[] doCalculate = null;
        // Deferred attributes are set with events enabled but constraints ignored.
        final int defaultSetterMode = BusObject.IGNORE_CONSTRAINTS;
        int nrNodesHandled = 0;

        // Make a list of all nodes processed. These will be checked when
        // processing the remaining nodes.

        AttributeInfo[] attributes = object._classInfo().getAttributeInfos2();
        for (int attr = 0; attr < attributes.length; attr++)
        {
            AttributeInfo ai = attributes[attr];
            String propertyName = ai.getName();
            int newProperty = BusObject._getAttributeNode(newObjectData, propertyName);

            // If it should be forced to null because the value isn't in there,
            // handle that.
            if (BusObject._isNull(newProperty) && (oldObjectData == 0) && !forValidate)
            {
                object.setNull(propertyName, BusObject.IGNORE_EVENTS);
                // An attribute with no element at all in the new data is additionally flagged
                // "internal".
                if (newProperty == 0)
                {
                    object.setAttribute(propertyName, "internal", "true");
                }

            }
            else if (newProperty != 0)
            {
                // Status is OK. Apply the new setting.
                getRequestTags(object, ai, newProperty, forValidate, requestTags);
                // The node is counted as consumed whether or not its value changed.
                nrNodesHandled++;

                boolean processed = handleAttributeValue(object, ai, oldObjectData, newObjectData, forValidate);

                if (!processed)
                {
                    // The attribute could not be processed. That means either it needs events or
                    // it has to be calculated. It will be done later.
                    if (isDerivedAttribute(ai))
                    {
                        if (nrDoCalculate == 0)
                        {
                            // The arrays are created lazily and sized to the number of children of
                            // the new data. Each attribute adds at most one node, so this size is
                            // an upper bound and the arrays cannot overflow.
                            doCalculate = new int[Node.getNumChildren(newObjectData)];
                        }
                        doCalculate[nrDoCalculate] = newProperty;
                        nrDoCalculate++;
                    }
                    else
                    {
                        if (nrDoWithEvents == 0)
                        {
                            doWithEvents = new int[Node.getNumChildren(newObjectData)];
                        }
                        doWithEvents[nrDoWithEvents] = newProperty;
                        nrDoWithEvents++;
                    }
                }
            }
        }

        // So all values are done. Now perhaps do some more processing
        // on the values that have to be calculated, without events, for example.
        int nrDoCalculateLeft = nrDoCalculate;
        if (nrDoCalculate > 0)
        {
            for (int i = 0; i < nrDoCalculate; i++)
            {
                int property = doCalculate[i];
                if (sourcesProcessed(object, property, doCalculate, nrDoCalculate, doWithEvents, nrDoWithEvents))
                {
                    // The sources of the attribute are all processed already.
                    // Remove the entry from the list.
                    doCalculate[i] = 0;
                    nrDoCalculateLeft--;
                    break;
                }
            }
        }

        // Non-derived attributes that need events are set after all immediate values are applied,
        // so event handlers see the other new values already in place. Constraints are ignored
        // here and are handled through the constraint request tags. forValidate is passed as
        // setLastValue, so prevVal is recorded during validation.
        for (int i = 0; i < nrDoWithEvents; i++)
        {
            int property = doWithEvents[i];
            setProperty(object, property, defaultSetterMode, forValidate);
        }

        // Now that events on all base values are fired, calculate all left over.
        while (nrDoCalculateLeft > 0)
        {
            int nrProcessed = 0;
            for (int i = 0; i < nrDoCalculate; i++)
            {
                int property = doCalculate[i];
                // The events list is passed as null with a count of 0, because all those
                // attributes were set in the loop above and no longer block a calculation.
                if ((property != 0) && sourcesProcessed(object, property, doCalculate, nrDoCalculate, null, 0))
                {
                    // The attribute can be calculated already. Calculate it now.
                    // And remove the entry from the list.
                    calculateAttribute(object, property);
                    // A zero entry marks the attribute as done. sourceToBeProcessed skips zero
                    // entries, so sources that were calculated stop blocking their dependants.
                    doCalculate[i] = 0;
                    nrProcessed++;
                    break;
                }
            }

            if (nrProcessed == 0)
            {
                for (int i = 0; i < nrDoCalculate; i++)
                {
                    int property = doCalculate[i];
                    if (property != 0)
                    {
                        // No attribute has all its sources processed; calculate the first one left
                        // and remove the entry from the list.
                        calculateAttribute(object, property);
                        doCalculate[i] = 0;
                        nrProcessed = 1;
                        break;
                    }
                }
            }
            nrDoCalculateLeft -= nrProcessed;
        }

        return nrNodesHandled;
    }

    /**
     * Get the request tags for this object or its attributes.
     *
     * @param object The object to check the tags for.
     * @param ai The attribute to check the tags for. If this is <code>null</code> it is an object check.
     * @param objectData The XML data to check the node for.
     * @param forValidate True if the request for calculating the rules is coming from a validate operation.
     * @param requestTags The object tags for the request.
     */
    static void getRequestTags(BusObject object, AttributeInfo ai, int objectData, boolean forValidate,
        RequestTags requestTags)
    {
        // Check the the constraint action.
        String constraints = Node.getAttribute(objectData, REQ_VALIDATE, null);
        if (constraints != null)
        {
            requestTags.addConstraintRequest(object, ai, constraints);
            Node.removeAttribute(objectData, REQ_VALIDATE);
        }

        // See if the values for the attribute are needed.
        String values = Node.getAttribute(objectData, REQ_CHOICES, null);
        if (values != null)
        {
            requestTags.addValuesRequest(object, ai, values);
            Node.removeAttribute(objectData, REQ_CHOICES);
        }
    }

    /**
     * Apply the changes to relations, i.e. sub objects. The lists are matched by Seq_ID and
     * then applied to the object for the same Seq_ID if it is available.
     *
     * @param object The object to apply the changes for.
     * @param oldObjectData The old values.
     * @param newObjectData The new values.
     * @param forValidate Flag to determine whether or not this call is for validation.
     * @param objectRequestTags The request tags to add.
     * @return The number of nodes handled.
     */
    private static int applySetPropertyInnerObjects(BusObject object, int oldObjectData, int newObjectData,
        boolean forValidate, RequestTags objectRequestTags)
    {
        int nrNodesHandled = 0;
        Enumeration relationInfos = object._classInfo().getRelationInfos();

        while (relationInfos.hasMoreElements())
        {
            RelationInfo relationInfo = (RelationInfo) relationInfos.nextElement();

            if (relationInfo instanceof RelationInfo_Composite)
            {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite)relationInfo;
                if (relationInfoC.isMultiOcc())
                {
                    // create a hash table of all available old children objects
                    HashMap oldInnerObjects = new HashMap();
                    // Old children are indexed by their seqId attribute, read in the namespace of
                    // the child's own element. Children without a seqId are never indexed, so they
                    // are neither matched nor removed below.
                    MultiRelation oldRelation = object._getMultiRelation(relationInfoC.getIdentifier(), true);

                    BusObjectIterator oldRelationObjects = oldRelation.getObjects();
                    while (oldRelationObjects.hasMoreElements())
                    {
                        BusObject oldRelationObject = oldRelationObjects.nextElement();
                        String seqId = Node.getAttributeNS(oldRelationObject._getObjectData(), "seqId", Node.getNamespaceURI(oldRelationObject._getObjectData()), null);
                        if (seqId != null)
                            oldInnerObjects.put(seqId, oldRelationObject);
                    }
                    // now process the entire new collection: compare with the old ones
                    // and call applySetProperty for each
                    MultiRelation relation = object._getMultiRelation(relationInfoC.getIdentifier(), true);

                    int[] newInnerObjectsData = BusObject._getAttributeNodes(newObjectData, relationInfoC.getName());
                    for (int i = 0; i < newInnerObjectsData.length; i++)
                    {

                        int newInnerObjectData = newInnerObjectsData[i];
                        // A new child whose seqId matches an old one updates that object in place.
                        // A missing or unknown seqId creates a new object, which is added with
                        // that seqId.
                        String seqId = Node.getAttributeNS(newInnerObjectData, "seqId", Node.getNamespaceURI(newInnerObjectData), null);

                        BusObject oldInnerObject = null;
                        if (seqId != null)
                            oldInnerObject = (BusObject) oldInnerObjects.get(seqId);

                        if (oldInnerObject != null)
                        {
                            // The old child's current data is the old data to compare against, so
                            // only real differences trigger sets and events.
                            applySetPropertyComposite(oldInnerObject, oldInnerObject._getObjectData(), newInnerObjectData, forValidate, objectRequestTags);
                            // Removing the match marks the old child as kept. A duplicate seqId in
                            // the new data finds no entry the second time and creates a new
                            // object.
                            oldInnerObjects.remove(seqId);
                        }
                        else
                        {
                            if (relation != null)
                            {
                                BusObject inner = relation.addObject(Util.createRelatedObject(relationInfoC), seqId);
                                applySetPropertyComposite(inner, 0, newInnerObjectData, forValidate, objectRequestTags);
                            }
                        }
                    }

                    // Finally delete old objects that have not appeared in the new object
                    Collection deletedInnerObjects = oldInnerObjects.values();
                    if (deletedInnerObjects != null)
                    {
                        Iterator iterator = deletedInnerObjects.iterator();
                        while (iterator.hasNext())
                        {
                            BusObject deletedInnerObject = (BusObject) iterator.next();
                            relation.removeObject(deletedInnerObject);
                        }
                    }
                    // All new child elements of this relation count as consumed, including ones
                    // that created new objects.
                    nrNodesHandled += newInnerObjectsData.length;
                }
                else
                {
                    SingleRelation relation = object._getSingleRelation(relationInfoC.getIdentifier(), true);
                    if (relation != null)
                    {
                        BusObject inner = relation.getObject();
                        if (inner == null)
                        {
                            // No inner object yet; a new one is created locally.
                            int newInnerObjectData = BusObject._getAttributeNode(newObjectData, relationInfoC.getName());
                            if (newInnerObjectData != 0)
                            {
                                nrNodesHandled--;
                            }

                            inner = relation.setLocalObject(Util.createRelatedObject(relationInfoC));
                        }

                        if (inner != null)
                        {
                            String relationName = relationInfoC.getName();
                            // Old inner data is only looked up when there is old data; for a new
                            // object it stays 0.
                            int oldInnerObjectData = (oldObjectData == 0) ? 0 : BusObject._getAttributeNode(
                                oldObjectData, relationName);
                            int newInnerObjectData = BusObject._getAttributeNode(newObjectData, relationName);
                            applySetPropertyComposite(inner, oldInnerObjectData, newInnerObjectData, forValidate,
                                objectRequestTags);
                        }
                    }
                }
            }
        }
        return nrNodesHandled;
    }

    /**
     * If there are still unhandled anonymous nodes left they will have to be set through the
     * sys_setPropertyXML() method.
     *
     * @param object The object to apply the changes to.
     * @param newObjectData The new data.
     * @param nrNodesToHandle The number of unprocessed nodes.
     */
    private static void handleAnonymousNodes(BusObject object, int newObjectData, int nrNodesToHandle)
    {
        // Naive assumption is that all nodes in the class were handled already.
        // So the remaining elements are going to be anonymous.
        for (int node = Node.getFirstElement(newObjectData); node != 0; node = Node.getNextElement(node))
        {
            String tagName = Node.getLocalName(node);
            // Any element named after a class attribute or any relation, composite or not, is
            // never passed on here. This holds even when that element was not applied above.
            if ((object._classInfo().getAttributeInfo(tagName) == null)
                && (object._classInfo().getRelationInfoByName(tagName) == null))
            {
                // Found one. Assign it.
                object.sys_setPropertyXML(node, true);
                nrNodesToHandle--;
            }

        }
    }

    /**
     * Determine if all the sources of the attribute have been processed.
     *
     * @param object The object to set the changes on.
     * @param attribute The attribute to check. If a source is present in one of the given lists, it was not
     *            processed yet.
     * @param doCalculate The 1st list.
     * @param nrDoCalculate The number of entries in the 1st list.
     * @param doWithEvents The 2nd list.
     * @param nrDoWithEvents The number of entries in the 2nd list.
     * @return <code>true</code> if all values have been processed.
     */
    private static boolean sourcesProcessed(BusObject object, int attribute, int[] doCalculate, int nrDoCalculate,
        int[] doWithEvents, int nrDoWithEvents)
    {
        // Get the attribute information from the object and then get all its
        // sources. They may not be in the lists.
        String name = Node.getLocalName(attribute);
        AttributeInfo ai = object._classInfo().getAttributeInfo(name);
        // This is only reached for queued derived attributes, which always have a non-null
        // dependsOn. An empty array has no sources and yields true at once.
        String[] sources = ai.getDependsOn();
        for (int i = 0; i < sources.length; i++)
        {
            String source = sources[i];

            // The counts are checked before the arrays are used, because doWithEvents stays null
            // when nothing was queued with events. A source counts as unprocessed while its node
            // is still non-zero in either list. Example: c depends on a and b, and b is still
            // queued, so the result is false.
            if (((nrDoCalculate != 0) && sourceToBeProcessed(source, doCalculate, nrDoCalculate))
                || ((nrDoWithEvents != 0) && sourceToBeProcessed(source, doWithEvents, nrDoWithEvents)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check whether the specific source is in the list. A source is considered to be in the list if a node
     * in the list has the source as its local name.
     *
     * @param source The source to check.
     * @param toBeProcessed The list to search for the node.
     * @param nrToBeProcessed The number of entries in the list.
     * @return <code>true</code> if the node is in the list and thus unprocessed, <code>false</code> otherwise.
     */
    private static boolean sourceToBeProcessed(String source, int[] toBeProcessed, int nrToBeProcessed)
    {
        for (int i = 0; i < nrToBeProcessed; i++)
        {
            int node = toBeProcessed[i];
            if (node != 0)
            {
                String attribute = Node.getLocalName(toBeProcessed[i]);
                if (source.equals(attribute))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handle an attribute value. This means that if the value has been changed and changes can be immediately applied,
     * then apply the changes. <code>true</code> will be returned if either there were no changes or if the changes
     * were applied. <code>false</code> means that the changes either cannot be applied or that events on other values
     * may be necessary.
     *
     * @param object The object that the attribute is in that has to be updated.
     * @param ai Information about the attribure.
     * @param oldObjectData The old value of the object.
     * @param newObjectData The new value of the object.
     * @param forValidate True if this is for validation purposes.
     */
    private static boolean handleAttributeValue(BusObject object, AttributeInfo ai, int oldObjectData, int newObjectData, boolean forValidate)
    {
        String propertyName = ai.getName();
        int newProperty = BusObject._getAttributeNode(newObjectData, propertyName);

        if (newProperty == 0)
        {
            // This should never happen.
            return true;
        }
        int oldProperty = (oldObjectData == 0) ? 0 : BusObject._getAttributeNode(oldObjectData, propertyName);

        // Determine if the attribute has sub XML or not. Then different
        // handling is necessary.
        boolean oldIsXml = (oldProperty != 0) && hasSubXml(oldProperty);
        boolean newIsXml = hasSubXml(newProperty);

        // Determine if SetProperty is required or if AttributeChange has to be
        // called.
        boolean doAttributeChangeEvents;
        boolean doSetProperty;

        // For plain values two comparisons are made. The prevVal recorded on the new node (or the
        // old value when there is none) decides whether change events are needed, and the old
        // value decides whether the stored value differs. Example: old "A", prevVal "B", new "B"
        // means no events but a set. New "C" with prevVal "B" means events. New equal to both
        // means neither.
        if (!oldIsXml && !newIsXml)
        {
            String newValue = getValue(ai, newProperty);
            String oldValue = getValue(ai, oldProperty);
            String prevValue = getPrevValue(newProperty, oldValue);

            doAttributeChangeEvents = !equals(newValue, prevValue);
            doSetProperty = doAttributeChangeEvents || !equals(newValue, oldValue);
        }
        else
        {
            // When either side carries sub XML, values are not compared; the attribute is always
            // set and always needs events.
            doSetProperty = true;
            doAttributeChangeEvents = true;
        }
        boolean isDerived = isDerivedAttribute(ai);

        // The value is applied at once, without events or constraints, when it changed but needs
        // no events, or when the attribute is derived. A derived attribute is therefore set here
        // and still queued for calculation by the false return below.
        if (doSetProperty && (isDerived || !doAttributeChangeEvents))
        {
            // During validation a non-derived attribute records its new value as prevVal. The next
            // validate round then compares against it and does not fire the same change events
            // again.
            boolean setLastValue = forValidate && !isDerived;
            // If forValidate the last value must be stored, except for 'derived' attributes.
            final int setterMode = BusObject.IGNORE_EVENTS | BusObject.IGNORE_CONSTRAINTS;
            setProperty(object, newProperty, setterMode, setLastValue);
        }

        // A false return queues the attribute in the caller. Derived attributes are always queued;
        // non-derived ones are queued only when they need events, and are then set later with
        // events by setProperty.
        if (isDerived || (doSetProperty && doAttributeChangeEvents))
        {
            // The attribute is derived and recorded to be done later, or
            // the attribute could not be processed without events.
            return false;
        }
        return true;
    }


    /**
     * Determine if this is a derived attribute.
     */
    private static boolean isDerivedAttribute(AttributeInfo ai)
    {
        // Any non-null dependsOn makes the attribute derived, including an empty array.
        return ai.getDependsOn() != null;
    }

    /**
     * Find the request nodes for this object or the objects it holds.
     *
     * @param object The object to get the requests for.
     * @param forValidate True if the request for calculating the rules is coming from a validate.
     * @param requestTags The request tags to add.
     */
    static void findRequestTags(BusObject object, boolean forValidate, RequestTags requestTags)
    {
        // The request tags are collected from the object's current data, recursing into composite
        // relations only.
        int objectData = object._getObjectData();
        // Check the attributes for requests.
        AttributeInfo[] attributes = object._classInfo().getAttributeInfos2();
        for (int attr = 0; attr < attributes.length; attr++)
        {
            AttributeInfo ai = attributes[attr];
            int attributeData = BusObject._getAttributeNode(objectData, ai.getName());
            if (attributeData != 0)
            {
                getRequestTags(object, ai, attributeData, forValidate, requestTags);
            }
        }

        Enumeration relationInfos = object._classInfo().getRelationInfos();
        while (relationInfos.hasMoreElements())
        {
            RelationInfo relationInfo = (RelationInfo) relationInfos.nextElement();
            if (relationInfo instanceof RelationInfo_Composite)
            {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite)relationInfo;
                if (relationInfoC.isMultiOcc())
                {
                    MultiRelation relation = object._getMultiRelation(relationInfoC.getIdentifier(), true);
                    if (relation != null)
                    {
                        // call this method recursively on all objects in relation
                        BusObjectIterator innerObjects = relation.getObjects();
                        while (innerObjects.hasMoreElements())
                        {
                            BusObject innerObject = innerObjects.nextElement();
                            findRequestTags(innerObject, forValidate, requestTags);
                        }
                    }
                }
                else
                {
                    SingleRelation relation = object._getSingleRelation(relationInfoC.getIdentifier(), true);
                    if (relation != null)
                    {
                        BusObject innerObject = relation.getObject();
                        if (innerObject != null)
                        {
                            findRequestTags(innerObject, forValidate, requestTags);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calculate the attribute. Currently no calculation is done.
     *
     * @param object The object to calculate for.
     * @param attributeNode The node to calculate.
     */
    private static void calculateAttribute(BusObject object, int attributeNode)
    {
    }

    /**
     * Apply any post logic after the getObjects and getObjectsByKey call. This mainly means
     * processing the VALUES request tags and the DISPLAY access.
     *
     * @param javaResult The result of the Java method. This may be a <b>BusObject</b>, <b>BusObjectIterator</b>, or
     *            something else that can be used in the service as is.
     * @param requestNode The request node. This is used to check the request tags.
     * @param responseNode The response node. The handled request tags are removed from it.
     * @return The object to set on the outgoing message. This may have changed and be different from the original
     *         object given.
     */
    public static Object applyLogicOnResponse(Object javaResult, int requestNode, int responseNode)
    {
        if ((javaResult instanceof BusObject) || (javaResult instanceof BusObjectIterator))
        {

            // Access is requested when the value contains a '1' anywhere. Example: "1" or "01" is
            // on; "0", "" or an absent attribute (default "0") is off.
            boolean doDisplay = (Node.getAttribute(requestNode, REQ_ACCESS, "0").indexOf('1') >= 0);
            if (doDisplay)
            {
                // Change an iterator result into an array.
                if (javaResult instanceof BusObject)
                {
                    BusObject object = (BusObject) javaResult;

                    AccessHandler.setDisplay(object, s_calcDisplayTrigger);
                    javaResult = object;

                }
                else if (javaResult instanceof BusObjectIterator)
                {
                    // An iterator can only be walked once, so the visited objects are collected
                    // into a BusObjectArray that replaces it as the result.
                    BusObjectIterator objects = (BusObjectIterator) javaResult;

                    Vector v = new Vector();

                    while (objects.hasMoreElements())
                    {
                        BusObject object = objects.nextElement();
                        AccessHandler.setDisplay(object, s_calcDisplayTrigger);
                        v.addElement(object);
                    }
                    javaResult = new BusObjectArray(v);
                }
                // The tag is removed from the response node, not from the request.
                Node.removeAttribute(responseNode, REQ_ACCESS);
            }

            // If there were VALUES request tags, then calculate the values
            // for the attributes listed in them.
            String reqChoices = Node.getAttribute(requestNode, REQ_CHOICES);
            if (reqChoices != null)
            {
                // StringTokenizer skips empty parts, so "a;;b" yields the two names "a" and "b".
                // countTokens is read before any token is consumed.
                StringTokenizer st = new StringTokenizer(reqChoices, SEPARATOR);
                int tokenCount = st.countTokens();
                String[] attributes = new String[tokenCount];

                for (int i = 0; i < tokenCount; i++)
                {
                    attributes[i] = st.nextToken();
                }

                if (javaResult instanceof BusObject)
                {
                    BusObject object = (BusObject) javaResult;
                    handleChoices(object, attributes);

                    javaResult = object;
                }
                else if (javaResult instanceof BusObjectIterator)
                {
                    BusObjectIterator objects = (BusObjectIterator) javaResult;
                    Vector v = new Vector();

                    while (objects.hasMoreElements())
                    {
                        BusObject object = objects.nextElement();
                        handleChoices(object, attributes);

                        v.addElement(object);
                    }
                    javaResult = new BusObjectArray(v);
                }
                Node.removeAttribute(responseNode, REQ_CHOICES);
            }
        }
        return javaResult;
    }

    /**
     * Handle the VALUES request.
     *
     * @param object The object to set choices on.
     * @param attributes The set of attributes to calculate choices for.
     */
    private static void handleChoices(BusObject object, String[] attributes)
    {
        for (int i = 0; i < attributes.length; i++)
        {
            // Each name comes from the ';'-separated qValues value of the request.
            ValuesHandler.handleAttributeValues(object, attributes[i], true, s_valuesTrigger);
        }
    }

    /**
     * Compare the strings for equality. This handles <code>null</code>.
     */
    private static boolean equals(String value1, String value2)
    {
        return (value1 == null) ? (value2 == null) : value1.equals(value2);
    }

    /**
     * If an attribute was changed, check if the previous value was set to something else.
     * An empty previous value stands for <code>null</code>.
     * @return the previous value, or the default value if none was set
     */
    private static String getPrevValue(int attributeNode, String defaultValue)
    {
        // Three cases apply. If the attribute is absent, the default (the old value) is used. If
        // it is empty, the result is null. Otherwise the stored text is used.
        String value = Node.getAttribute(attributeNode, LAST_VALUE, null);
        if (value == null)
            value = defaultValue;
        else if (value.length() == 0)
            value = null;
        return value;
    }

    /**
     * Set the last value in the attribute node.
     *
     * @param attributeNode The node to set the last value on.
     * @param value The value.
     */
    private static void setLastValue(int attributeNode, String value)
    {
        // Null is stored as an empty string so getPrevValue maps it back to null. A real
        // empty-string value therefore also reads back as null.
        if (value == null)
            value = "";
        Node.setAttribute(attributeNode, LAST_VALUE, value);
    }

    /**
     * Handle the request to Validate the object.
     *
     * @param object The object to be validated.
     * @param objectData The parsed XML data. It is checked for the initialize request.
     * @param requestTags The request tags in the Object. These will be tested and may have changed.
     */
    public static void handleValidateRequest(BusObject object, int objectData, RequestTags requestTags)
    {
        // Handle the object request tags

        handleConstraints(requestTags.getConstraintRequests());

        // Constraints run before initialization. qInit is removed from the data, and it counts
        // only when its value contains '1'.
        if (checkAction(REQ_INITIALIZE, objectData, false, true))
        {
            InitializeHandler.initializeObject(object);
        }
    }

    /**
     * Handle the object request tags and apply the constraints on the objects and attributes it found.
     *
     * @param constraintRequests The request tags. If all have to be handled then the user can do
     * requestTags.getConstraintRequests().
     * @return <code>false</code> if any of the applied constraints failed.
     */
    static boolean handleConstraints(Iterator constraintRequests)
    {
        boolean globalResult = true;
        if (constraintRequests != null)
        {
            while (constraintRequests.hasNext())
            {
                RequestTags.RequestTag constraintRequest = (RequestTags.RequestTag) constraintRequests.next();
                int request = constraintRequest.getRequest();
                // 2: always validate, 1: validate only while no constraint failed yet
                if ((request == RequestTags.CONSTRAINT_ON_COLLECT_ALL) || ((request == RequestTags.CONSTRAINT_ON_STOP_AT_FIRST) && globalResult))
                {
                    BusObject obj = constraintRequest.getObject();

                    IErrorHandler errorHandler = ObjectDataErrorHandler.getHandler(obj);

                    AttributeInfo ai = constraintRequest.getAttribute();
                    boolean result;
                    // Without an attribute the constraints of the whole object are applied.
                    if (ai == null)
                    {
                        result = ConstraintHandler.applyConstraints(obj, s_validateConstraintTrigger, errorHandler, true, false);
                    }
                    else
                    {
                        result = ConstraintHandler.applyAttributeConstraints(obj, ai, s_validateConstraintTrigger, null, false, errorHandler, true);
                    }

                    if (!result)
                    {
                        globalResult = false;
                    }
                }
            }
        }
        // The result is true when no request was given or no applied constraint failed.
        return globalResult;
    }

    /**
     * Handle the request to determine the DISPLAY mode of the object.
     *
     * @param object The object for which the DISPLAY Mode should be calculated.
     * @param objectData The parsed XML data.
     */
    public static void handleDisplay(BusObject object, int objectData)
    {
        if (checkAction(REQ_ACCESS, objectData, false, true))
        {
            AccessHandler.setDisplay(object, s_calcDisplayTrigger);
        }
    }

    /**
     * If the access mode was requested, this method recreates the object from the old part of the tuple,
     * calculates its display mode and puts it back into the tuple.
     *
     * @param updateObject The object whose class and object manager are used
     * @param tuple The original tuple
     * @param oldNode The old node (in order to get the elements if new node is 0)
     * @param newNode The new node (may be 0)
     * @return <code>true</code> if the tuple data was replaced, <code>false</code> otherwise
     */
    public static boolean applyLogicOnUpdateError(BusObject updateObject, int tuple, int oldNode, int newNode)
    {
        boolean ret = false;

        if (oldNode != 0)
        {
            // The access request is read from the first child element of the new node, or of the
            // old node when there is no new node. Without an old node nothing happens.
            int nodeToCheck = Node.getFirstChildElement(newNode == 0 ? oldNode : newNode);

            if (nodeToCheck != 0 && checkAction(REQ_ACCESS, nodeToCheck, false, true))
            {
                BusObjectManager bom = updateObject.getObjectManager();
                int tupleOld = Node.getElement(tuple, "old");
                int objectFromTuple = Node.getFirstChildElement(tupleOld);

                if (objectFromTuple != 0)
                {
                    // The object is rebuilt as a loaded object from a deep clone of the tuple's
                    // old content, using the class and object manager of the update object.
                    // Cloning keeps it independent of the node that is deleted below.
                    BusObjectConfig boc = new BusObjectConfig(bom, Node.clone(objectFromTuple, true), BusObjectConfig.LOADED_OBJECT);
                    BusObject object = BusObject.sys_createBusObject(updateObject.getClass(), boc);
                    AccessHandler.setDisplay(object, s_calcDisplayTrigger);

                    // Replace the data of the tuple with the object.
                    Node.delete(objectFromTuple);
                    // The tuple's old content is replaced by a clone of the rebuilt object's data,
                    // now including the calculated display mode.
                    Node.appendToChildren(Node.clone(object._getObjectData(), true), tupleOld);

                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Check if the action is needed. If it is removed, it will be removed from the
     * XML data.
     *
     * @param action The action name to look for.
     * @param objectData The XML data containing the action.
     * @param defaultValue The result if the action attribute is not present.
     * @param remove if true, remove the action attribute from the object when read
     */
    private static boolean checkAction(String action, int objectData, boolean defaultValue, boolean remove)
    {
        String attribute = Node.getAttribute(objectData, action);

        if (attribute != null)
        {
            if (remove)
            {
                Node.removeAttribute(objectData, action);
            }
            // A '1' anywhere in the value means the action is on. When remove is set, the
            // attribute is removed even if it holds no '1'.
            return (attribute.indexOf('1') >= 0);
        }
        else
        {
            return defaultValue;
        }
    }

    /**
     * Create the contents for the response tuple. This method will create the contents, but it is up to
     * the user to add the necessary tuple node around it.
     *
     * @param busObject The object for the response.
     * @param oldData The old data to use in the tuple contents.
     * @param newData The new data to use in the tuple contents.
     * @param tupleNode The node to put the tuple contents on. This will upon return contain all nodes that should
     *            be put on the response.
     */
    static void makeTupleContentForSOAPResponse(BusObject busObject, int oldData, int newData, int tupleNode)
    {
        // The object's current data is deep-cloned. oldData and newData are cloned shallowly to
        // get only their wrapper elements, into which the current object is placed. Without new
        // data the current object goes under the old wrapper; otherwise it goes under the new
        // wrapper and the old data is cloned deep.
        int actualObjectData = Node.clone(busObject._getObjectData(), true);

        int responseOld;
        int responseNew;

        if (newData == 0)
        {
            // Without new data, the actual object is put in the old part.
            if (oldData != 0)
            {
                responseOld = Node.clone(oldData, false);
                Node.appendToChildren(actualObjectData, responseOld);
            }
            else
            {
                responseOld = 0;
            }
            responseNew = 0;

        }
        else
        {
            // Otherwise return the actual object in the new part and the 'real' old values
            // to the caller.
            responseNew = Node.clone(newData, false);
            Node.appendToChildren(actualObjectData, responseNew);
            if (oldData != 0)
            {
                responseOld = Node.clone(oldData, true);
            }
            else
            {
                responseOld = 0;
            }
        }

        if (responseOld != 0)
        {
            Node.appendToChildren(responseOld, tupleNode);
        }

        if (responseNew != 0)
        {
            Node.appendToChildren(responseNew, tupleNode);
        }

        int choicesNode = busObject._getChoices();
        if (choicesNode != 0)
        {
            // The choice nodes are appended after the old and new parts of the tuple, and the
            // choices container is then deleted.
            Node.appendToChildren(Node.getFirstChild(choicesNode), Node.getLastChild(choicesNode), tupleNode);
            Node.delete(choicesNode);
        }
    }

    /**
     * Determine if a property in the XML is null.
     */
    private static boolean isNullValue(int property)
    {
        return BusObject._isNull(property);
    }

    /**
     * Set the property contents on the object. This is equivalent to the sys_setProperty method but also
     * allows sub XML levels in the property setting. A test for sub XML will be done using the
     * <code>hasSubXml</code> method.
     *
     * @param object The object to set the property on.
     * @param property The actual property to set
     * @param mode The mode for the SetProperty call.
     * @param setLastValue True if the previous value has to be used as old value and the new value stored as last value.
     */
    private static void setProperty(BusObject object, int property, int mode, boolean setLastValue)
    {
        // Sub XML goes through sys_setPropertyXML, so mode and setLastValue are not used for it.
        if (hasSubXml(property))
        {
            object.sys_setPropertyXML(property, true);
        }
        else
        {
            String oldValue = null;
            String attributeName = null;
            // The prevVal carried on the incoming node is installed as the object's old value
            // during the setter, so events see the value from the previous validate round.
            if (setLastValue)
            {
                attributeName = Node.getLocalName(property);
                oldValue = Node.getAttribute(property, LAST_VALUE);
                if (oldValue != null)
                    object._setOldValue(attributeName, oldValue);
            }
            try
            {

                object.sys_setProperty(property, mode);

            }
            finally
            {
                // The finally block clears the installed old value even when the setter throws.
                if (oldValue != null)
                    object._setOldValue(attributeName, null);
            }
            if (setLastValue)
            {
                attributeName = Node.getLocalName(property);
                // The value now in the object is recorded as prevVal on the object's own attribute
                // node, with null written as "". If that node is 0, nothing is recorded.
                int attributeNode = object._getAttributeNode(attributeName, false, false);
                if (attributeNode != 0)
                {
                    String value = (BusObject._isNull(attributeNode)) ? null : Node.getData(attributeNode);
                    setLastValue(attributeNode, value);
                }
            }
        }
    }

    /**
     * Determine if an attribute contains sub XML or just a pure value.
     */
    private static boolean hasSubXml(int node)
    {
        // Any child element counts as sub XML; text-only content is a plain value.
        return Node.getFirstElement(node) != 0;
    }

    /**
     * Create a tuple for the BusObject, with the possibility of setting the namespace of the
     * tuple.
     *
     * @param object The BusObject to get the tuple for.
     * @param document The document to create the tuple in.
     * @param tupleNamespace The namespace to put the tuple in. This can be <code>null</code>.
     * @return The created tuple.
     */
    public static int makeTupleForBusObject(BusObject object, Document document, String tupleNamespace)
    {
        int tuple = 0;

        // A null or blank namespace gives a plain tuple element.
        if ((tupleNamespace == null) || (tupleNamespace.trim().length() == 0))
            tuple = document.createElement("tuple");
        else
            tuple = document.createElementNS(
                    "tuple", null, "", tupleNamespace, 0);

        // The presence of old data decides the layout. With it the tuple gets old and new parts.
        // Without it the current data goes into the old part only.
        int oldData = object._getObjectDataForOld();
        if (oldData != 0)
        {
            // The object existed before and an update was called on it.
            int newData = object._getObjectDataForNew();
            addData(tuple, "old", oldData, document);
            addData(tuple, "new", newData, document);
        }
        else
        {
            // No old data available; the object data goes into the old part.
            addData(tuple, "old", object._getObjectData(), document);
        }

        int choiceNode = object._getChoices();

        if (choiceNode != 0)
        {
            Node.appendToChildren(Node.getFirstChild(choiceNode), Node.getLastChild(choiceNode), tuple);
            Node.delete(choiceNode);
        }

        return tuple;
    }

    /**
     * This method creates an old element or the new element in the tuple if the data is available in
     * the parameter data. It will be appended as the last child of the tuple.
     *
     * @param tuple The tuple to add the data to.
     * @param tag The tag to put the contents in.
     * @param data The data to append to the tuple. This node may be 0.
     * @param document The docoment to create the nodes in.
     */
    private static void addData(int tuple, String tag, int data, Document document)
    {
        if (data != 0)
        {
            int node = document.createElementWithParentNS(tag, null, tuple);
            // The data is deep-cloned so the tuple does not share nodes with the object.
            data = Node.clone(data, true);
            Node.appendToChildren(data, node);
        }
    }

    /**
     * Handle the object request tags and set the choices.
     *
     * @param object The object to set choices for.
     * @param requestTags The request tags for the object.
     */
    static void handleChoices(BusObject object, RequestTags requestTags)
    {
        Iterator valuesRequests = requestTags.getValuesRequests();
        if (valuesRequests != null)
        {
            while (valuesRequests.hasNext())
            {
                RequestTags.RequestTag valuesRequest = (RequestTags.RequestTag) valuesRequests.next();
                AttributeInfo ai = valuesRequest.getAttribute();
                int request = valuesRequest.getRequest();
                BusObject obj = valuesRequest.getObject();
                // Only attribute-level requests for all values or the current value only are
                // handled. Object-level requests, which have no attribute, are ignored.
                if ((ai != null) && (request == RequestTags.VALUES_ALL || request == RequestTags.VALUES_CURRENT_ONLY))
                {
                    // Request 2 asks for the current value only.
                    boolean currentValueOnly = request == RequestTags.VALUES_CURRENT_ONLY;
                    ValuesHandler.handleAttributeValues(obj, ai, s_valuesTrigger, currentValueOnly);
                }
            }
        }
    }


    private static String getValue(AttributeInfo ai, int property)
    {
        String value;
        if (BusObject._isNull(property))
        {
            value = null;
        }
        else
        {
            // For an element that is not null but has no text, String attributes read as "" and
            // all other types read as null. An empty String element therefore differs from null
            // when values are compared.
            String defaultValue = (ai.getAttributeClass() == String.class) ? "" : null;
            value = Node.getDataWithDefault(property, defaultValue);
        }
        return value;
    }

}
