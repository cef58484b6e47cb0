package com.melvirel.cpc.bsf.busobject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A UID for an object that has no persistent identity (yet): new objects, and objects whose UID
 * attributes are not valid. Every instance gets its own value, built from the class name and a
 * sequence number.
 */
public class TransientUID implements BusObjectUID
{
    /** Sequence for the values; unique for the life of the process. */
    private static final AtomicLong COUNTER = new AtomicLong();

    /** The UID. */
    private String m_uid;

    /**
     * Creates a new transient UID for the given object.
     * @param object the object the UID is for.
     */
    public TransientUID(BusObject object)
    {
        m_uid = object.getClass().getName() + ":#" + COUNTER.incrementAndGet();
    }

    /** {@inheritDoc} */
    @Override
	public String getValue()
    {
        return m_uid;
    }

    /** {@inheritDoc} */
    @Override
	public boolean equals(Object other)
    {
        if (other == null || !(other.getClass().equals(this.getClass())))
            return false;

        return ((BusObjectUID) other).getValue().equals(this.getValue());
    }

    /** {@inheritDoc} */
    @Override
	public int hashCode()
    {
        return this.getValue().hashCode();
    }

    /** {@inheritDoc} */
    @Override
	public String toString()
    {
        return "TransientUID:" + m_uid;
    }
}
