// Stand-in for the host platform's managed component: a node in the management tree that owns
// settings, alert definitions, counters and sub components.
package com.eibus.management;

import com.eibus.localization.ILocalizableString;

public interface IManagedComponent
{
    ISettingsCollection getSettingsCollection();

    IManagedComponent createSubComponent(String name, String displayName, ILocalizableString description, Object mbean);

    IAlertDefinition defineAlert(AlertLevel level, ILocalizableString message, ILocalizableString description);

    IValueCounter createPropertyBasedValueCounter(String name, ILocalizableString description, String property, Class<?> source);
}
