package com.melvirel.cpc.bsf.event;

/**   
 * Listener interface to be implemented by either BSF Application(s) or BSF Bus Objects(s).
 */
public interface IAfterCommitListener
    extends BsfEventListener
{
    /**
     * Takes the general event. IAfterCommitObjectListener receives the original object as well.
     */
    public void onAfterCommit(BusObjectEvent event);
}
