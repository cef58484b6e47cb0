package com.melvirel.cpc.bsf.event;

/**
 * Interface implemented by listeners interested in the
 * event <code>BeforeAttributeChange</code>.
 * This event is fired before an attribute's value is changed. 
 * <p>
 * The event object passed to listeners is a <code>BeforeAttributeChangeEvent</code>.
 * 
 * @see BeforeAttributeChangeEvent
 * @see IAfterAttributeChangeListener
 */
public interface IBeforeAttributeChangeListener extends BsfEventListener {
    
    /**
     * Called before an attribute's value is changed.
     *
     * @param event The event object
     */    
    void onBeforeAttributeChange(BeforeAttributeChangeEvent event);
}
