/*
 * Number wrapper that accepts only integers from 0 to 255, rejecting anything else with a
 * NumberFormatException at construction, and returns the stored int through every Number accessor.
 */
package com.melvirel.cpc.bsf.metadata;

public class UnsignedInt extends Number
{
    private int value;

    public final static int MIN_VALUE = 0x00;

    public final static int MAX_VALUE = 0xFF;

    public UnsignedInt(int value)
    {
        super();
        this.value = checkRange(value);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text; numeric text is
     * then range-checked, so "300" fails and "255" passes.
     */
    public UnsignedInt(String value)
    {
        this.value = parseInt(value);
    }

    private int parseInt(String str)
    {
        return checkRange(Integer.parseInt(str));
    }

    private int checkRange(int i)
    {
        // Example: -1 and 256 both fail, 0 and 255 pass; the exception message shows the rejected
        // value.
        if (i < MIN_VALUE || i > MAX_VALUE)
        {
            throw new NumberFormatException("Value out of range. Value:\"" + i + "\"");
        }
        return i;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Number#doubleValue()
     */
    public double doubleValue()
    {
        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Number#floatValue()
     */
    public float floatValue()
    {
        return value;
    }

    public final static String CLASS = UnsignedInt.class.getName();

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Number#intValue()
     */
    public int intValue()
    {

        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Number#longValue()
     */
    public long longValue()
    {

        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return String.valueOf(value);
    }

}
