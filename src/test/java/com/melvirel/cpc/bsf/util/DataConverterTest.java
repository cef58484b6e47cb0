package com.melvirel.cpc.bsf.util;

import org.junit.jupiter.api.Test;

import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.*;

/** The text forms of values in business-object XML. */
class DataConverterTest
{
    @Test
    void dateTimeRoundTripKeepsTheFraction()
    {
        Timestamp t = DataConverter.String2Date("2024-02-29T13:45:07.123456789");
        assertEquals(123456789, t.getNanos());
        assertEquals("2024-02-29T13:45:07.123456789", DataConverter.Date2String(t));
        assertEquals("2024-02-29T13:45:07.0", DataConverter.Date2String(DataConverter.String2Date("2024-02-29T13:45:07")));
    }

    @Test
    void badDateIsRejected()
    {
        assertThrows(IllegalArgumentException.class, () -> DataConverter.String2Date("29/02/2024"));
        assertNull(DataConverter.String2Date(""));
    }

    @Test
    void doublesArePlainDecimals()
    {
        assertEquals("12", DataConverter.double2String(12.0));
        assertEquals("0.1", DataConverter.double2String(0.1));
        assertEquals("100000000000000000000", DataConverter.double2String(1e20));
        assertEquals(0.1, DataConverter.String2double("0.1"));
    }
}
