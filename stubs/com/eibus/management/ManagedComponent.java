// Stand-in for the host platform's management tree: the concrete managed component the host creates
// for a connector. It keeps its sub components by name; settings and counters are accepted but not
// kept, and a raised alert is written to the log at the alert's severity.
package com.eibus.management;

import com.eibus.localization.ILocalizableString;
import com.eibus.localization.StringFormatter;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ManagedComponent implements IManagedComponent
{
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(ManagedComponent.class);

    private final ManagedComponent m_parent;
    private final String m_name;
    private final Map<String, ManagedComponent> m_children = new LinkedHashMap<>();
    /** Cold settings take effect only after a restart: defining one does nothing here. */
    private final ISettingsCollection m_settings = (name, description, configPath, type) -> { };

    /** Creates a root component. */
    public ManagedComponent(String name, String displayName, ILocalizableString description, Object mbean)
    {
        this(null, name);
    }

    private ManagedComponent(ManagedComponent parent, String name)
    {
        m_parent = parent;
        m_name = name;
    }

    /** The path of names from the root, separated by '/'. */
    private String getPath()
    {
        return m_parent == null ? m_name : m_parent.getPath() + "/" + m_name;
    }

    @Override
    public ISettingsCollection getSettingsCollection()
    {
        return m_settings;
    }

    @Override
    public synchronized IManagedComponent createSubComponent(String name, String displayName,
        ILocalizableString description, Object mbean)
    {
        return m_children.computeIfAbsent(name, n -> new ManagedComponent(this, n));
    }

    @Override
    public IAlertDefinition defineAlert(AlertLevel level, ILocalizableString message,
        ILocalizableString description)
    {
        return new AlertDefinition(level, message);
    }

    @Override
    public IValueCounter createPropertyBasedValueCounter(String name, ILocalizableString description,
        String property, Class<?> source)
    {
        return new IValueCounter() { };
    }

    /** An alert kind; raising it formats its message with the insertions and logs it. */
    private class AlertDefinition implements IAlertDefinition
    {
        private final AlertLevel m_level;
        private final ILocalizableString m_message;

        AlertDefinition(AlertLevel level, ILocalizableString message)
        {
            m_level = level == null ? AlertLevel.ERROR : level;
            m_message = message;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void issueAlert(Object source, Object... insertions)
        {
            String text = StringFormatter.format(Locale.getDefault(), m_message, insertions);
            String line = m_level + " alert on " + getPath() + (source == null ? "" : " from " + source) + ": " + text;
            if (LOG.isEnabled(Severity.ERROR))
            {
                LOG.log(Severity.ERROR, line);
            }
        }
    }
}
