// Stand-in for the host platform's management tree: the concrete managed component the host creates
// for a connector. It keeps everything in memory: sub components by name, the settings defined on it
// (their values are read from the processor configuration, when one is set), its counters, and the
// alerts raised, which are also written to the log at the alert's severity.
package com.eibus.management;

import com.eibus.localization.ILocalizableString;
import com.eibus.localization.StringFormatter;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ManagedComponent implements IManagedComponent
{
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(ManagedComponent.class);
    /** At most this many raised alerts are kept per component; older ones are dropped. */
    private static final int MAX_ALERTS = 1000;

    private final ManagedComponent m_parent;
    private final String m_name;
    private final String m_displayName;
    private final ILocalizableString m_description;
    private final Object m_mbean;
    private final Map<String, ManagedComponent> m_children = new LinkedHashMap<>();
    private final Map<String, IValueCounter> m_counters = new LinkedHashMap<>();
    private final List<AlertDefinition> m_alertDefinitions = new ArrayList<>();
    private final List<String> m_alerts = new ArrayList<>();
    private final SettingsCollection m_settings = new SettingsCollection();
    private volatile int m_configuration;

    /** Creates a root component. */
    public ManagedComponent(String name, String displayName, ILocalizableString description, Object mbean)
    {
        this(null, name, displayName, description, mbean);
    }

    private ManagedComponent(ManagedComponent parent, String name, String displayName,
        ILocalizableString description, Object mbean)
    {
        m_parent = parent;
        m_name = name;
        m_displayName = displayName == null ? name : displayName;
        m_description = description;
        m_mbean = mbean;
    }

    public String getName()
    {
        return m_name;
    }

    /** The path of names from the root, separated by '/'. */
    public String getPath()
    {
        return m_parent == null ? m_name : m_parent.getPath() + "/" + m_name;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public ILocalizableString getDescription()
    {
        return m_description;
    }

    public Object getMBean()
    {
        return m_mbean;
    }

    public ManagedComponent getParent()
    {
        return m_parent;
    }

    /**
     * Sets the processor configuration (the {@code <configurations>} element) that the settings'
     * paths point into. Sub components without one of their own use their parent's.
     */
    public void setConfiguration(int configurations)
    {
        m_configuration = configurations;
    }

    public int getConfiguration()
    {
        return m_configuration != 0 || m_parent == null ? m_configuration : m_parent.getConfiguration();
    }

    @Override
    public SettingsCollection getSettingsCollection()
    {
        return m_settings;
    }

    @Override
    public synchronized IManagedComponent createSubComponent(String name, String displayName,
        ILocalizableString description, Object mbean)
    {
        return m_children.computeIfAbsent(name, n -> new ManagedComponent(this, n, displayName, description, mbean));
    }

    public synchronized ManagedComponent getSubComponent(String name)
    {
        return m_children.get(name);
    }

    public synchronized List<ManagedComponent> getSubComponents()
    {
        return new ArrayList<>(m_children.values());
    }

    @Override
    public synchronized IAlertDefinition defineAlert(AlertLevel level, ILocalizableString message,
        ILocalizableString description)
    {
        AlertDefinition definition = new AlertDefinition(level, message, description);
        m_alertDefinitions.add(definition);
        return definition;
    }

    public synchronized List<AlertDefinition> getAlertDefinitions()
    {
        return new ArrayList<>(m_alertDefinitions);
    }

    /** The texts of the alerts raised on this component, oldest first. */
    public synchronized List<String> getIssuedAlerts()
    {
        return new ArrayList<>(m_alerts);
    }

    @Override
    public synchronized IValueCounter createPropertyBasedValueCounter(String name, ILocalizableString description,
        String property, Class<?> source)
    {
        IValueCounter counter = new PropertyCounter(name, property, source);
        m_counters.put(name, counter);
        return counter;
    }

    public synchronized IValueCounter getCounter(String name)
    {
        return m_counters.get(name);
    }

    @Override
    public String toString()
    {
        return "ManagedComponent[" + getPath() + "]";
    }

    /** An alert kind; raising it formats its message with the insertions, logs it and records it. */
    public class AlertDefinition implements IAlertDefinition
    {
        private final AlertLevel m_level;
        private final ILocalizableString m_message;
        private final ILocalizableString m_alertDescription;

        AlertDefinition(AlertLevel level, ILocalizableString message, ILocalizableString description)
        {
            m_level = level == null ? AlertLevel.ERROR : level;
            m_message = message;
            m_alertDescription = description;
        }

        public AlertLevel getLevel()
        {
            return m_level;
        }

        public ILocalizableString getMessage()
        {
            return m_message;
        }

        public ILocalizableString getDescription()
        {
            return m_alertDescription;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void issueAlert(Object source, Object... insertions)
        {
            String text = StringFormatter.format(Locale.getDefault(), m_message, insertions);
            String line = m_level + " alert on " + getPath() + (source == null ? "" : " from " + source) + ": " + text;
            synchronized (ManagedComponent.this)
            {
                if (m_alerts.size() >= MAX_ALERTS)
                {
                    m_alerts.remove(0);
                }
                m_alerts.add(line);
            }
            Severity severity = m_level == AlertLevel.INFO ? Severity.INFO
                : m_level == AlertLevel.WARNING ? Severity.WARN
                : m_level == AlertLevel.ERROR ? Severity.ERROR : Severity.FATAL;
            if (LOG.isEnabled(severity))
            {
                LOG.log(severity, line);
            }
        }
    }

    /** A cold setting as defined: name, description, configuration path and value type. */
    public static final class Setting
    {
        private final String m_settingName;
        private final ILocalizableString m_settingDescription;
        private final String m_path;
        private final Class<?> m_type;

        Setting(String name, ILocalizableString description, String path, Class<?> type)
        {
            m_settingName = name;
            m_settingDescription = description;
            m_path = path;
            m_type = type;
        }

        public String getName()
        {
            return m_settingName;
        }

        public ILocalizableString getDescription()
        {
            return m_settingDescription;
        }

        public String getPath()
        {
            return m_path;
        }

        public Class<?> getType()
        {
            return m_type;
        }
    }

    /** The settings defined on this component, by name. */
    public class SettingsCollection implements ISettingsCollection
    {
        private final Map<String, Setting> m_defined = new LinkedHashMap<>();

        @Override
        public synchronized void defineColdSetting(String name, ILocalizableString description, String configPath,
            Class<?> type)
        {
            m_defined.put(name, new Setting(name, description, configPath, type));
        }

        public synchronized Setting getSetting(String name)
        {
            return m_defined.get(name);
        }

        public synchronized Map<String, Setting> getSettings()
        {
            return Collections.unmodifiableMap(new LinkedHashMap<>(m_defined));
        }

        /**
         * The current value of a setting, read from the processor configuration through its path
         * (the "SPConf:" prefix removed) and converted to its type (Boolean, Integer or String);
         * null when the setting, the configuration or the value is missing.
         */
        public Object getValue(String name)
        {
            Setting setting = getSetting(name);
            int configuration = getConfiguration();
            if (setting == null || setting.getPath() == null || configuration == 0)
            {
                return null;
            }
            String path = setting.getPath();
            if (path.startsWith("SPConf:"))
            {
                path = path.substring("SPConf:".length());
            }
            String text = Node.getData(Find.firstMatch(configuration, path));
            if (text == null)
            {
                return null;
            }
            text = text.trim();
            if (setting.getType() == Boolean.class)
            {
                return Boolean.valueOf(text);
            }
            if (setting.getType() == Integer.class)
            {
                try
                {
                    return Integer.valueOf(text);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
            return text;
        }
    }

    /** A counter whose value is the static getter get&lt;Property&gt;() of the source class, read each time. */
    private static final class PropertyCounter implements IValueCounter
    {
        private final String m_counterName;
        private final String m_property;
        private final Class<?> m_source;

        PropertyCounter(String name, String property, Class<?> source)
        {
            m_counterName = name;
            m_property = property;
            m_source = source;
        }

        @Override
        public String getName()
        {
            return m_counterName;
        }

        @Override
        public Object getValue()
        {
            if (m_source == null || m_property == null || m_property.isEmpty())
            {
                return null;
            }
            String getter = "get" + Character.toUpperCase(m_property.charAt(0)) + m_property.substring(1);
            try
            {
                Method method = m_source.getMethod(getter);
                return method.invoke(null);
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                if (LOG.isEnabled(Severity.DEBUG))
                {
                    LOG.log(Severity.DEBUG, "Counter " + m_counterName + " cannot be read", e);
                }
                return null;
            }
        }
    }
}
