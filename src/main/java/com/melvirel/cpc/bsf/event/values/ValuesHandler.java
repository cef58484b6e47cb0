package com.melvirel.cpc.bsf.event.values;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.event.AttributeValuesEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.IAttributeValuesListener;
import com.melvirel.cpc.bsf.relation.MultiRelation;
import com.melvirel.cpc.bsf.relation.SingleRelation;
import com.melvirel.cpc.bsf.relation.Util;

import java.util.Enumeration;

/**
 * A class that handles the logic of querying attribute values.
 */
public abstract class ValuesHandler 
{
    /**
     * The separator used in attribute names to distinguish between an attribute
     * name for a composite relation. 
     */
    private static final String SEPARATOR = "/";
    
    /**
     * Queries the values for a concrete attribute name. Note that the attribute
     * can be a path through composite relations: every relation name followed by
     * a slash ("/") leads to the related object(s), and the last part of the path
     * is the attribute name for which the values are queried. This works for
     * multi- and single occurrence relations. A missing single occurrence related
     * object is created first.
     * 
     * @param object
     * @param attribute
     * @param currentValueOnly
     * @param trigger
     */
    public static void handleAttributeValues(BusObject object, String attribute, boolean currentValueOnly, EventTrigger[] trigger) {
        // Only the first separator is split off; the rest of the path is handled by recursion, one
        // relation per level. Example: "order/lines/price" gives relation "order" and remaining
        // path "lines/price".
        int pos = attribute.indexOf(SEPARATOR);
        // A separator at position 0 does not count as a path, so "/x" is looked up as a plain
        // attribute name.
        if (pos > 0) {
            // ok, first we translate the path to an object by recursively calling this method
            String innerObjectName = attribute.substring(0, pos);
            String remainingPath = attribute.substring(pos + SEPARATOR.length());
            
            RelationInfo relationInfo = object._classInfo().getRelationInfoByName(innerObjectName);
            // An unknown relation name, or one that is not composite, ends the walk without error
            // and queries no values.
            if (relationInfo != null && relationInfo instanceof RelationInfo_Composite) {
                RelationInfo_Composite relationInfoC = (RelationInfo_Composite) relationInfo;
                if (relationInfoC.isMultiOcc()) {
                    MultiRelation relation = object._getMultiRelation(
                        relationInfoC.getIdentifier(), 
                        true);
                    if (relation != null) {
                        BusObjectIterator inners = relation.getObjects();
                        while (inners.hasMoreElements()) {
                            // Each related object of a multi-occurrence relation is handled on its
                            // own, with its own event and its own choices.
                            handleAttributeValues(inners.nextElement(), remainingPath, currentValueOnly, trigger); 
                        }
                    }                    
                } else {
                    SingleRelation relation = object._getSingleRelation(
                            relationInfoC.getIdentifier(), 
                            true);
                    if (relation != null) {
                        BusObject inner = relation.getLocalObject();
                        // A missing single related object is created and set on the relation so
                        // the rest of the path has an object to work on; querying values can
                        // therefore change the object tree.
                        if (inner == null) {
                            inner = relation.setLocalObject(
                                    Util.createRelatedObject(relationInfoC));
                        }
                        if (inner != null) {
                            handleAttributeValues(inner, remainingPath, currentValueOnly, trigger);   
                        }
                    }
                }
            }
            
            
        } else {
            // An unknown attribute name is ignored without error.
            AttributeInfo ai = object._classInfo().getAttributeInfo(attribute);
            if (ai != null) {
                handleAttributeValues(object, ai, trigger, currentValueOnly);
            }
        }
    }
    
    /**
     * Queries the values for a concrete attribute.
     * @param object 
     * @param attributeInfo
     * @param currentValueOnly
     * @param trigger
     */
    public static void handleAttributeValues(BusObject object, AttributeInfo attributeInfo, EventTrigger[] trigger, boolean currentValueOnly) {
        // Without handlers no event is built and no choices are stored.
        Enumeration handlers = attributeInfo.getValuesHandlers();
        if (handlers != null) {
            // One event is shared by all handlers, so each handler sees, and can remove, values
            // added by earlier ones; handler order matters.
            AttributeValuesEvent context = new AttributeValuesEventImpl(object, attributeInfo.getName(), trigger, currentValueOnly);
            // loop over all the handlers 
            while (handlers.hasMoreElements()) {
                IAttributeValuesListener handler = (IAttributeValuesListener) handlers.nextElement();
                handler.onAttributeValues(context);
            }
            int choices = context.toChoiceXml();
            // store the collected choices on the object
            if (choices != 0) {
                object._setChoices(attributeInfo.getName(), choices);
            }
        }
    }
}
