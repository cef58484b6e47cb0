// Stand-in for the host platform's settings of a managed component.
package com.eibus.management;

import com.eibus.localization.ILocalizableString;

public interface ISettingsCollection
{
    /**
     * Registers a setting that takes effect only after a restart. The path is a Find path into the
     * processor configuration, prefixed "SPConf:".
     */
    void defineColdSetting(String name, ILocalizableString description, String configPath, Class<?> type);
}
