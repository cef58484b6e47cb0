/*
 * Checks that double2String writes 12.0 as "12" and that String2double turns both an empty string
 * and null into 0.0.
 */
package com.melvirel.cpc.bsf.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The text forms of values in business-object XML. */
class DataConverterTest
{
    @Test
    void wholeDoublesHaveNoFractionAndEmptyTextIsZero()
    {
        assertEquals("12", DataConverter.double2String(12.0));
        assertEquals(0.0, DataConverter.String2double(""));
        assertEquals(0.0, DataConverter.String2double(null));
    }
}
