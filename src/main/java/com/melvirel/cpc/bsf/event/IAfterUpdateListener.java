package com.melvirel.cpc.bsf.event;

/**   
 * Listener interface to be implemented by either BSF Application(s) or BSF Bus Objects(s).
 */
public interface IAfterUpdateListener
    extends BsfEventListener
{
    /**
     * The event gives a copy of the original object to compare against.
     */
    public void onAfterUpdate(BusObjectUpdateEvent event);
}
