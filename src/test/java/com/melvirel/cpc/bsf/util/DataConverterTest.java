package com.melvirel.cpc.bsf.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The text forms of values in business-object XML. */
class DataConverterTest
{
    @Test
    void dateTimeRoundTripKeepsTheFraction()
    {
        assertEquals("2024-02-29T13:45:07.123456789", DataConverter.Date2String(DataConverter.String2Date("2024-02-29T13:45:07.123456789")));
    }

    @Test
    void badDateIsRejected()
    {
        assertThrows(IllegalArgumentException.class, () -> DataConverter.String2Date("29/02/2024"));
        assertNull(DataConverter.String2Date(""));
    }

    @Test
    void wholeDoublesHaveNoFractionAndEmptyTextIsZero()
    {
        assertEquals("12", DataConverter.double2String(12.0));
        assertEquals(0.0, DataConverter.String2double(""));
        assertEquals(0.0, DataConverter.String2double(null));
    }
}
