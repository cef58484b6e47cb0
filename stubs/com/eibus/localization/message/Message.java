// Stand-in for the host platform's message: one message id inside a message set. Its text for a
// locale comes from the set's resource bundle, if one is on the classpath; otherwise it is null and
// StringFormatter shows the id with the insertions.
package com.eibus.localization.message;

import com.eibus.localization.IStringResource;

import java.util.Locale;

public class Message implements IStringResource
{
    private final MessageSet m_set;
    private final String m_id;

    public Message(MessageSet set, String id)
    {
        m_set = set;
        m_id = id;
    }

    @Override
    public String getResourceID()
    {
        return m_id;
    }

    @Override
    public String getMessage(Locale locale)
    {
        return m_set.getText(m_id, locale);
    }
}
