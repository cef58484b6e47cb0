// Stand-in for the host platform's localizable text: a text that can be had in a given locale.
package com.eibus.localization;

import java.util.Locale;

public interface ILocalizableString
{
    /** The text for the locale, or null when no text is known for it. */
    String getMessage(Locale locale);
}
