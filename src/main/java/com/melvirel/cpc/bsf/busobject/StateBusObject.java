package com.melvirel.cpc.bsf.busobject;

/**
 * A StateBusObject is a BusObject that performs inserts, updates and deletes itself.
 */
public abstract class StateBusObject extends BusObject
{
    /**
     * Create an object.
     */
    protected StateBusObject(BusObjectConfig config)
    {
        super(config);
    }

    /**
     * @see com.melvirel.cpc.bsf.busobject.BusObject#onInsert()
     */
    @Override
    public void onInsert()
    {
        // The insert, update and delete callbacks each hand this object to the matching method of
        // its own BusObjectManager.
        getObjectManager().insertObject(this);
    }

    /**
     * @see com.melvirel.cpc.bsf.busobject.BusObject#onUpdate()
     */
    @Override
    public void onUpdate()
    {
        getObjectManager().updateObject(this);
    }

    /**
     * @see com.melvirel.cpc.bsf.busobject.BusObject#onDelete()
     */
    @Override
    public void onDelete()
    {
        getObjectManager().deleteObject(this);
    }
}
