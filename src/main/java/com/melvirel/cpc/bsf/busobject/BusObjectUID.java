package com.melvirel.cpc.bsf.busobject;

/**
 * An instance of this object is used as a key to search the Hash for BusObjects.
 */
public interface BusObjectUID
{
    /*
     * Return a String to be used as InternalKey
     */
    public String getValue ();
}
