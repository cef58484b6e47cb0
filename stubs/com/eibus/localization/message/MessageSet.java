// Stand-in for the host platform's message set: a named group of messages. Texts come from an
// optional classpath ResourceBundle with the set's name (e.g. Melvirel/WSAppServer/Messages.properties
// for "Melvirel.WSAppServer.Messages"); without one, messages have no text.
package com.eibus.localization.message;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class MessageSet
{
    private static final ConcurrentHashMap<String, MessageSet> SETS = new ConcurrentHashMap<>();

    private final String m_name;
    private final ConcurrentHashMap<String, Message> m_messages = new ConcurrentHashMap<>();

    private MessageSet(String name)
    {
        m_name = name;
    }

    public static MessageSet getMessageSet(String name)
    {
        return SETS.computeIfAbsent(name, MessageSet::new);
    }

    /** The message with this id; never null. */
    public Message getMessage(String id)
    {
        return m_messages.computeIfAbsent(id, key -> new Message(this, key));
    }

    /** The text of a message in the locale, or null when the set has no bundle or no such key. */
    String getText(String id, Locale locale)
    {
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(m_name, locale == null ? Locale.getDefault() : locale,
                Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : MessageSet.class.getClassLoader());
            return bundle.containsKey(id) ? bundle.getString(id) : null;
        }
        catch (MissingResourceException e)
        {
            return null;
        }
    }
}
