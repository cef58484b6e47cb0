// Stand-in for the host platform's native helpers: GUIDs and dateTime text conversion.
// Dates are written as UTC "yyyy-MM-dd'T'HH:mm:ss.f" (at least one fraction digit, trailing zeros
// dropped, no zone suffix) and read back from the same form; the reader also takes a date only,
// a space instead of 'T', missing seconds, up to 9 fraction digits and an optional "Z" or +hh:mm offset.
package com.eibus.util.system;

import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Native
{
    private static final Pattern UTC_DATE = Pattern.compile(
        "(-?\\d{4,})-(\\d{1,2})-(\\d{1,2})"
        + "(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.,](\\d{1,9})\\d*)?)?)?"
        + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    private Native()
    {
    }

    public static String createGuid()
    {
        return UUID.randomUUID().toString();
    }

    /** Parses a UTC dateTime string; returns null when the text is not such a string. */
    public static Timestamp convertUTCStringToTimestamp(String value)
    {
        if (value == null)
        {
            return null;
        }
        Matcher m = UTC_DATE.matcher(value.trim());
        if (!m.matches())
        {
            return null;
        }
        try
        {
            String fraction = m.group(7) == null ? "0" : m.group(7);
            int nanos = Integer.parseInt((fraction + "00000000").substring(0, 9));
            LocalDateTime local = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6)), nanos);
            ZoneOffset offset = ZoneOffset.UTC;
            String zone = m.group(8);
            if (zone != null && !zone.equals("Z"))
            {
                offset = ZoneOffset.of(zone.length() == 5 ? zone.substring(0, 3) + ":" + zone.substring(3) : zone);
            }
            return Timestamp.from(local.toInstant(offset));
        }
        catch (DateTimeException | IllegalArgumentException e)
        {
            return null;
        }
    }

    /** Formats a moment as a UTC dateTime string. The flag is not used: the text is always UTC. */
    public static String convertDateToUTCString(long millis, int nanos, boolean flag)
    {
        Instant instant = Instant.ofEpochSecond(Math.floorDiv(millis, 1000L), nanos);
        LocalDateTime t = LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
        String fraction = String.format("%09d", t.getNano()).replaceAll("0+$", "");
        return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%s", t.getYear(), t.getMonthValue(), t.getDayOfMonth(),
            t.getHour(), t.getMinute(), t.getSecond(), fraction.isEmpty() ? "0" : fraction);
    }

    public static String convertDateToUTCString(long millis, boolean flag)
    {
        return convertDateToUTCString(millis, (int) Math.floorMod(millis, 1000L) * 1000000, flag);
    }

    private static int num(String s)
    {
        return s == null ? 0 : Integer.parseInt(s);
    }
}
