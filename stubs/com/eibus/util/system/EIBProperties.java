// Stand-in for the host platform's installation properties. The install directory is the system
// property "eib.installdir" (else the working directory); platform properties are JVM system properties.
package com.eibus.util.system;

import java.util.Locale;

public class EIBProperties
{
    private EIBProperties()
    {
    }

    public static String getInstallDir()
    {
        return System.getProperty("eib.installdir", System.getProperty("user.dir"));
    }

    public static String getProperty(String name)
    {
        return name == null ? null : System.getProperty(name);
    }

    public static Locale get_SystemDefaultLocale()
    {
        return Locale.getDefault();
    }
}
