package com.melvirel.cpc.bsf.event.general;

/**
 * Interface to get the priority of an event listener
 *
 */
public interface BsfEventListenerInternal
{
    // order is important, listeners with lower values are placed first.
    public static final int PRIO_MODEL = 1;
    /**
     * Model listeners (1) run before implicit (2), and implicit before explicit (3).
     */
    public static final int PRIO_IMPLICIT = 2;
    public static final int PRIO_EXPLICIT = 3;
    /**
     * Listeners with this value are appended in arrival order rather than sorted.
     */
    public static final int PRIO_UNDEFINED = 999;
    
    /**
     * Sets the priority of the listener
     * @param priority the priority to set
     */
    public void setPriority(int priority);
    
    /**
     * Returns the priority of the listener
     * @return priority
     */
    public int getPriority();
}
