// Stand-in for the host platform's number conversion: a double as plain decimal text (never
// scientific), at most maxDigits significant digits; whole numbers end in ".0".
package com.eibus.util.internal;

import java.math.BigDecimal;
import java.math.MathContext;

public class ConversionUtil
{
    private ConversionUtil()
    {
    }

    public static String convertDoubleToString(double value, int maxDigits)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return Double.toString(value);
        }
        BigDecimal d = new BigDecimal(Double.toString(value));
        if (maxDigits > 0 && d.precision() > maxDigits)
        {
            d = d.round(new MathContext(maxDigits));
        }
        String s = d.toPlainString();
        return s.indexOf('.') < 0 ? s + ".0" : s;
    }
}
