// Stand-in for the host platform's message formatter. The message's text for the locale is a
// java.text.MessageFormat pattern filled with the parameters; when no text is known the result is
// the message id followed by ": " and the parameters, comma separated.
package com.eibus.localization;

import java.text.MessageFormat;
import java.util.Locale;

public class StringFormatter
{
    private StringFormatter()
    {
    }

    /** @deprecated kept as the host declares it; callers suppress the warning. */
    @Deprecated
    public static String format(Locale locale, ILocalizableString message, Object... params)
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }
        String pattern = message == null ? null : message.getMessage(locale);
        if (pattern != null)
        {
            Object[] args = params == null ? new Object[0] : params;
            try
            {
                return new MessageFormat(pattern, locale).format(args);
            }
            catch (IllegalArgumentException e)
            {
                // not a valid pattern: use the text as it is
                return pattern;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (message instanceof IStringResource && ((IStringResource) message).getResourceID() != null)
        {
            sb.append(((IStringResource) message).getResourceID());
        }
        if (params != null && params.length > 0)
        {
            if (sb.length() > 0)
            {
                sb.append(": ");
            }
            for (int i = 0; i < params.length; i++)
            {
                sb.append(i > 0 ? ", " : "").append(params[i]);
            }
        }
        return sb.toString();
    }
}
