// Part of the stand-in for the host platform's SQL connector (package-private helper).
// Converts between the XML text of values and JDBC values: text -> SQL by column type or by the
// request's dt type, and result columns -> text (true/false, plain numbers, ISO dates with a "T" and at
// least one fraction digit, no time zone shift; binary as base64).
package com.eibus.applicationconnector.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Values
{
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss");
    private static final Pattern DATE_TIME = Pattern.compile(
            "(-?\\d{4,})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.,](\\d{1,9})\\d*)?)?)?"
                    + "\\s*(Z|[+-]\\d{2}:?\\d{2})?");

    private Values()
    {
    }

    // ---- text -> JDBC --------------------------------------------------------------------------------

    /** Converts request text to a value for a column of the given JDBC type; "" is NULL except for text columns. */
    static Object toJdbc(String text, int sqlType, String typeName)
    {
        if (text == null)
            return null;
        if ("UUID".equalsIgnoreCase(typeName))
            return text.trim().isEmpty() ? null : UUID.fromString(text.trim());
        if (isText(sqlType))
            return text;
        String t = text.trim();
        if (t.isEmpty())
            return null;
        switch (sqlType)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return parseInteger(t);
            case Types.DECIMAL:
            case Types.NUMERIC:
                return parseDecimal(t);
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.valueOf(t);
            case Types.BOOLEAN:
            case Types.BIT:
                return parseBoolean(t);
            case Types.DATE:
                return parseDateTime(t).toLocalDate();
            case Types.TIME:
                return LocalTime.parse(t.indexOf('T') >= 0 ? t.substring(t.indexOf('T') + 1) : t);
            case Types.TIMESTAMP:
                return parseDateTime(t);
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return OffsetDateTime.of(parseDateTime(t), ZoneOffset.UTC);
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Base64.getMimeDecoder().decode(t);
            default:
                return text;
        }
    }

    /** Converts request text by the dt attribute of a query parameter (used when the column type is unknown). */
    static Object fromDt(String text, String dt)
    {
        if (text == null)
            return null;
        if (dt == null || dt.isEmpty() || dt.equals("string") || dt.equals("xml"))
            return text;
        String t = text.trim();
        if (t.isEmpty())
            return null;
        switch (dt)
        {
            case "int":
            case "i1":
            case "i2":
            case "i4":
            case "i8":
            case "ui1":
            case "ui2":
            case "ui4":
            case "ui8":
                return parseInteger(t);
            case "r8":
            case "number":
            case "cy":
                return parseDecimal(t);
            case "r4":
            case "float":
                return Double.valueOf(t);
            case "boolean":
                return parseBoolean(t);
            case "dateTime":
                return parseDateTime(t);
            case "date":
                return parseDateTime(t).toLocalDate();
            case "bin.base64":
                return Base64.getMimeDecoder().decode(t);
            default:
                return text;
        }
    }

    static Object parseInteger(String t)
    {
        BigDecimal d = parseDecimal(t);
        BigInteger i = d.toBigIntegerExact();
        return i.bitLength() < 64 ? (Object) i.longValue() : (Object) d;
    }

    static BigDecimal parseDecimal(String t)
    {
        return new BigDecimal(t.startsWith("+") ? t.substring(1) : t);
    }

    static Boolean parseBoolean(String t)
    {
        switch (t.toLowerCase())
        {
            case "true":
            case "1":
            case "yes":
            case "y":
            case "t":
            case "on":
                return Boolean.TRUE;
            case "false":
            case "0":
            case "no":
            case "n":
            case "f":
            case "off":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("Not a boolean value: '" + t + "'");
        }
    }

    /** Parses yyyy-MM-dd[T| ]HH:mm[:ss[.f...]][Z|+hh:mm]; a zone offset is moved to UTC (stored wall clock is UTC). */
    static LocalDateTime parseDateTime(String t)
    {
        Matcher m = DATE_TIME.matcher(t.trim());
        if (!m.matches())
            throw new IllegalArgumentException("Not a date/time value: '" + t + "'");
        int nanos = 0;
        if (m.group(7) != null)
        {
            String f = (m.group(7) + "000000000").substring(0, 9);
            nanos = Integer.parseInt(f);
        }
        LocalDateTime ldt = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)),
                nanos);
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z"))
        {
            ZoneOffset off = ZoneOffset.of(zone.length() == 5 ? zone.substring(0, 3) + ":" + zone.substring(3) : zone);
            ldt = ldt.atOffset(off).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        }
        return ldt;
    }

    // ---- JDBC -> text --------------------------------------------------------------------------------

    /** Reads column i as XML text; null for SQL NULL. CHAR values are right-trimmed unless preserveSpace. */
    static String read(ResultSet rs, int i, int sqlType, String typeName, boolean preserveSpace) throws SQLException
    {
        if ("UUID".equalsIgnoreCase(typeName))
        {
            Object o = rs.getObject(i);
            return o == null ? null : o.toString();
        }
        switch (sqlType)
        {
            case Types.BOOLEAN:
            case Types.BIT:
            {
                boolean b = rs.getBoolean(i);
                return rs.wasNull() ? null : String.valueOf(b);
            }
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            {
                long l = rs.getLong(i);
                return rs.wasNull() ? null : String.valueOf(l);
            }
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            {
                BigDecimal d = rs.getBigDecimal(i);
                return d == null ? null : d.toPlainString();
            }
            case Types.REAL:
            {
                float f = rs.getFloat(i);
                return rs.wasNull() ? null : formatDouble(Double.parseDouble(Float.toString(f)));
            }
            case Types.FLOAT:
            case Types.DOUBLE:
            {
                double d = rs.getDouble(i);
                return rs.wasNull() ? null : formatDouble(d);
            }
            case Types.DATE:
            {
                LocalDate d = rs.getObject(i, LocalDate.class);
                return d == null ? null : d.toString();
            }
            case Types.TIME:
            {
                LocalTime t = rs.getObject(i, LocalTime.class);
                return t == null ? null : formatTime(t);
            }
            case Types.TIMESTAMP:
            {
                LocalDateTime t = rs.getObject(i, LocalDateTime.class);
                return t == null ? null : formatDateTime(t);
            }
            case Types.TIMESTAMP_WITH_TIMEZONE:
            {
                OffsetDateTime t = rs.getObject(i, OffsetDateTime.class);
                return t == null ? null : formatDateTime(t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            {
                byte[] b = rs.getBytes(i);
                return b == null ? null : Base64.getEncoder().encodeToString(b);
            }
            case Types.CHAR:
            case Types.NCHAR:
            {
                String s = rs.getString(i);
                return s == null || preserveSpace ? s : rtrim(s);
            }
            default:
                return rs.getString(i);
        }
    }

    /** Formats a value of any JDBC class (output parameters, generated keys). */
    static String format(Object o) throws SQLException
    {
        if (o == null)
            return null;
        if (o instanceof Boolean || o instanceof Integer || o instanceof Long || o instanceof Short
                || o instanceof Byte || o instanceof BigInteger || o instanceof UUID)
            return o.toString();
        if (o instanceof BigDecimal)
            return ((BigDecimal) o).toPlainString();
        if (o instanceof Float)
            return formatDouble(Double.parseDouble(o.toString()));
        if (o instanceof Double)
            return formatDouble((Double) o);
        if (o instanceof java.sql.Timestamp)
            return formatDateTime(((java.sql.Timestamp) o).toLocalDateTime());
        if (o instanceof LocalDateTime)
            return formatDateTime((LocalDateTime) o);
        if (o instanceof OffsetDateTime)
            return formatDateTime(((OffsetDateTime) o).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
        if (o instanceof java.sql.Date)
            return ((java.sql.Date) o).toLocalDate().toString();
        if (o instanceof java.sql.Time)
            return formatTime(((java.sql.Time) o).toLocalTime());
        if (o instanceof LocalTime)
            return formatTime((LocalTime) o);
        if (o instanceof byte[])
            return Base64.getEncoder().encodeToString((byte[]) o);
        if (o instanceof Clob)
            return ((Clob) o).getSubString(1, (int) ((Clob) o).length());
        if (o instanceof Blob)
            return Base64.getEncoder().encodeToString(((Blob) o).getBytes(1, (int) ((Blob) o).length()));
        if (o instanceof Object[])
            return java.util.Arrays.toString((Object[]) o);
        return o.toString();
    }

    static String formatDouble(double d)
    {
        if (Double.isNaN(d) || Double.isInfinite(d))
            return Double.toString(d);
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    static String formatDateTime(LocalDateTime t)
    {
        return SECONDS.format(t) + "." + fraction(t.getNano());
    }

    static String formatTime(LocalTime t)
    {
        String s = String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
        return t.getNano() == 0 ? s : s + "." + fraction(t.getNano());
    }

    private static String fraction(int nanos)
    {
        String f = String.format("%09d", nanos);
        int end = f.length();
        while (end > 1 && f.charAt(end - 1) == '0')
            end--;
        return f.substring(0, end);
    }

    static String rtrim(String s)
    {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ')
            end--;
        return s.substring(0, end);
    }

    static boolean isText(int sqlType)
    {
        switch (sqlType)
        {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.SQLXML:
                return true;
            default:
                return false;
        }
    }

    /** Types that make a poor optimistic-lock comparison (LOBs, binaries, floating point, padded CHAR). */
    static boolean isUncomparable(int sqlType)
    {
        switch (sqlType)
        {
            case Types.CLOB:
            case Types.NCLOB:
            case Types.BLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARBINARY:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.CHAR:
            case Types.NCHAR:
            case Types.SQLXML:
            case Types.ARRAY:
            case Types.OTHER:
            case Types.JAVA_OBJECT:
                return true;
            default:
                return false;
        }
    }
}
