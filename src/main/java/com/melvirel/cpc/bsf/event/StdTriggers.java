package com.melvirel.cpc.bsf.event;

/**
 * <code>StdTriggers</code> defines <em>standard</em>
 * EventTriggers.
 * <p>
 * For all standard trigger objects an instance is defined in
 * this class.
 */
public class StdTriggers {
	
    /**
     * Private, so the constants below are the only Trigger instances. There is no equals, so
     * triggers compare by reference.
     */
    private static class Trigger implements EventTrigger {

    	private String m_txt;
    	/**
    	 * The text is kept only for toString and plays no part in identity.
    	 */
    	public Trigger(String txt) {
    		m_txt = txt;
    	}
    	
		@Override
		public String toString() {
			// The text labels the trigger for display. COMMIT, for example, prints
			// StdTrigger.COMMIT_OBJECT, which differs from its field name.
			return m_txt;
		}

    }
    
    /**
     * EventTrigger for Insert operations on BusObjects
     */
	public static final EventTrigger INSERT_OBJECT = new Trigger("StdTrigger.INSERT_OBJECT");
    /**
     * EventTrigger for Update operations on BusObjects
     */
    public static final EventTrigger UPDATE_OBJECT = new Trigger("StdTrigger.UPDATE_OBJECT");
    /**
     * EventTrigger for Delete operations on BusObjects
     */
    public static final EventTrigger DELETE_OBJECT = new Trigger("StdTrigger.DELETE_OBJECT");
    /**
     * EventTrigger for Load operations on BusObjects
     */
    public static final EventTrigger LOAD_OBJECT = new Trigger("StdTrigger.LOAD_OBJECT");	
    /**
     * EventTrigger for Commit operations on BusObjects
     */
    public static final EventTrigger COMMIT = new Trigger("StdTrigger.COMMIT_OBJECT");
    /**
     * EventTrigger for a CalcDisplayMode operation
     */
    public static final EventTrigger CALC_DISPLAY_MODE = new Trigger("StdTrigger.CALC_DISPLAY_MODE");
    /**
     * EventTrigger for an Abort operations on BusObjects
     */
    public static final EventTrigger ABORT = new Trigger("StdTrigger.ABORT_OBJECT");
    /**
     * EventTrigger for the change of the value of an attribute
     */
    public static final EventTrigger ATTRIBUTE_CHANGE = new Trigger("StdTrigger.ATTRIBUTE_CHANGE");
    /**
     * EventTrigger for an Initialize event
     */
    public static final EventTrigger INITIALIZE = new Trigger("StdTrigger.INITIALIZE");
    /**
     * EventTrigger for a Values event
     */
    public static final EventTrigger VALUES = new Trigger("StdTrigger.VALUES");
    /**
     * EventTrigger for a Transactional Constraint event
     */
    public static final EventTrigger VALIDATE_CONSTRAINTS = new Trigger("StdTrigger.VALIDATE_CONSTRAINTS");
    
}
