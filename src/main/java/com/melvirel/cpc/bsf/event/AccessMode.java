package com.melvirel.cpc.bsf.event;

/**
 * This class represents the access modes available for either Business Objects or Attributes
 * @see com.melvirel.cpc.bsf.event.AccessEvent#setAccess(AccessMode)
 */
public class AccessMode
{
	private String m_label;

	/**
	 * The constructor is private, so only the four constants exist and can be compared by
	 * identity.
	 */
	private AccessMode(String label)
	{
		m_label = label;
	}

	/**
	 * Read and write access. Default value for attributes
	 */
	public final static AccessMode READWRITE = new AccessMode("rw");

	/**
	 * Read only
	 */
	public final static AccessMode READONLY = new AccessMode("r");

	/**
	 * Hidden from display, normally applied to Business Object.
	 */
	public final static AccessMode HIDE = new AccessMode("no");
	
	/**
	 * Only the EIS application knows... 
	 */
	public final static AccessMode UNDEFINED = new AccessMode("undefined");

	@Override
	public String toString()
	{
		// For example, READONLY prints "AccessMode[r]".
		return "AccessMode[" + m_label + "]";
	}
}
