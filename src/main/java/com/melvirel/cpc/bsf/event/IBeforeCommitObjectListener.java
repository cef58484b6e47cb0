package com.melvirel.cpc.bsf.event;

/**
 * Interface that needs to be implemented by listeners on the
 * <code>BeforeCommit</code> event. BeforeCommit events fire
 * when the client calls <code>BusObjectManager.commit()</code>,
 * but before an attempt is made to commit the individual
 * objects in the update set.
 * <p>
 * The listener receives a <code>BeforeCommitObjectEvent</code> object.
 * 
 */
public interface IBeforeCommitObjectListener extends BsfEventListener {

    /**
     * Method to be implemented by the user.
     * 
     * @param event The event object.
     */
    void onBeforeCommit(BeforeCommitObjectEvent event);
	
}
