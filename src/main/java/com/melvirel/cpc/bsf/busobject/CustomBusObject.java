package com.melvirel.cpc.bsf.busobject;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.util.Vector;

/**
 * This is a CustomBusObject that is related to one or more base business objects.
 * <P>
 * Attributes of this business object are mapped to attributes of the base business objects.<BR>
 * The class keeps track of the related objects.
 */
public abstract class CustomBusObject extends BusObject
{

    /**
     * Class Logger.
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(CustomBusObject.class);

    /**
     * CustomBusObject Constructor, only available to subclasses.
     * @param config A CustomBusObject ObjectConfig.
     */
    protected CustomBusObject(BusObjectConfig config)
    {
        // Related objects are not set up here; the list is created lazily by the first
        // sys_isRelatedTo call.
        super(config);
    }

    /**
     * Related BusObjects keeper.
     */
    private Vector vStateObjs = null;

    /**
     * Related to BusObjects.
     * @param sbo to be stored in vStateObjs Vector.
     */
    @SuppressWarnings(value = { "unchecked" })
    public void sys_isRelatedTo(BusObject sbo)
    {
        // A null list means nothing has been related yet, and the readers below treat it as empty.
        if (vStateObjs == null)
            vStateObjs = new Vector();
        // Duplicates are skipped using equals(), so relating the same object twice keeps one
        // entry.
        if (!vStateObjs.contains(sbo))
            vStateObjs.add(sbo);
    }

    /**
     * If Class extends StateBusObject, map it to its more generic ancestor BusObject.
     * @param sbo to be stored in vStateObjs Vector.
     */
    public void sys_isRelatedTo(StateBusObject sbo)
    {
        // The cast selects the BusObject overload; without it this call would invoke itself.
        sys_isRelatedTo((BusObject) sbo);
    }

    /**
     * Check whether a BusObject is contained in vStateObjs Vector which keeps track of related objects.
     * @param bo to be checked, whether it exists in vStateObjs Vector.
     * @return boolean value whether the BusObject is contained in the Vector.
     */
    public boolean sys_contains(BusObject bo)
    {
        if (vStateObjs != null)
            return vStateObjs.contains(bo);
        return false;
    }

    /**
     * Return an iterator with related objects.
     * @return BusObjectArray containing related objects.
     */
    public BusObjectIterator sys_getRelatedTo()
    {
        // Callers always get an iterator, which is empty when nothing has been related.
        if (vStateObjs != null)
            return new BusObjectArray(vStateObjs);
        else
            return new BusObjectArray(new Vector(0));
    }

    /**
     * Insert a BusObject base object.
     * @param obType ClassType of the inserted object.
     * @param mappedAttrs Array of attributes to be mapped.
     */
    protected void sys_insertBaseObject(Class obType, String[][] mappedAttrs)
    {
        if (Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "In method sys_insertBaseObject of CustomBusObject");
        // The fresh base object is recorded as related, so sys_afterCommitBaseObject can find it
        // by class later.
        BusObject baseObject = makeBaseObject(obType, BusObjectConfig.NEW_OBJECT);
        sys_mapAttributes(this, baseObject, mappedAttrs, 0);
        baseObject.insert();
    }

    /**
     * Update a BusObject base object.
     * @param obType ClassType of the updated object.
     * @param mappedAttrs mappedAttrs Array of attributes to be mapped.
     */
    protected void sys_updateBaseObject(Class obType, String[][] mappedAttrs)
    {
        if (Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "In method sys_updateBaseObject of CustomBusObject");
        BusObject baseObject = makeBaseObject(obType, BusObjectConfig.LOADED_OBJECT);
        // With no original object, this object's own values serve as both the old and the new
        // state.
        BusObject originalObject = getOriginalObject();
        if (originalObject == null)
            originalObject = this;
        // The order matters: original values are mapped first, then the current values are mapped
        // over them. Swapping the calls would leave the base object holding the old values.
        sys_mapAttributes(originalObject, baseObject, mappedAttrs, IGNORE_TRANSACTION);
        sys_mapAttributes(this, baseObject, mappedAttrs, 0);
        baseObject.update();
    }

    /**
     * Delete a BusObject base object.
     * @param obType ClassType of the deleted object.
     * @param mappedAttrs Array of attributes to be mapped.
     */
    protected void sys_deleteBaseObject(Class obType, String[][] mappedAttrs)
    {
        if (Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "In method sys_deleteBaseObject of CustomBusObject");
        BusObject baseObject = makeBaseObject(obType, BusObjectConfig.LOADED_OBJECT);
        // Only this object's values are mapped, with IGNORE_TRANSACTION, before the delete is
        // issued.
        sys_mapAttributes(this, baseObject, mappedAttrs, IGNORE_TRANSACTION);
        baseObject.delete();
    }

    /**
     * Apply after inserts / updates / deletes.
     * @param obType ClassType of the related base object.
     * @param mappedAttrs Array of attributes to be mapped.
     */
    public void sys_afterCommitBaseObject(Class obType, String[][] mappedAttrs)
    {
        if (Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "In method sys_afterCommitBaseObject of CustomBusObject");
        BusObject baseObject = null;
        for (BusObjectIterator iter = sys_getRelatedTo(); iter.hasMoreElements();)
        {
            BusObject relatedObject = iter.nextElement();
            // Only an exact class match counts, so a subclass of obType is not taken as the base
            // object.
            if (relatedObject.getClass().equals(obType))
            {
                baseObject = relatedObject;
                // The first match wins, even if several related objects share the class.
                break;
            }
        }
        // If no related object has that class, nothing is copied back and the call does nothing.
        if (baseObject != null)
            sys_mapAttributesReverse(baseObject, this, mappedAttrs, IGNORE_TRANSACTION);
    }

    /**
     * Create base object and relate it to this object.
     * @param obType base object type that you want to create.
     * @param state to be applied after base object creation.
     * @return new Instance of base object, related to this custom business object.
     */
    private BusObject makeBaseObject(Class obType, int state)
    {
        if (Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "In method makeBaseObject of CustomBusObject");
        BusObjectConfig config = new BusObjectConfig(getObjectManager(), 0, state);
        BusObject baseObject = BusObject.sys_createBusObject(obType, config);
        // Each call relates a new instance, so repeated insert, update or delete calls add more
        // entries.
        sys_isRelatedTo(baseObject);
        return baseObject;
    }

    /**
     * Verify whether the CustomBusObject is mapped to one or more base objects.
     * @return boolean value that determines the above.
     */
    public boolean hasBaseObject()
    {
        // This is true as soon as any object was related, including objects added directly through
        // sys_isRelatedTo.
        if (vStateObjs == null || vStateObjs.size() == 0)
            return false;
        return true;
    }

}
