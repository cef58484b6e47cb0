// Stand-in for the rules engine's repository configuration: the processor's <configuration> element
// and the managed component the engine reports to.
package com.melvirel.bre.repository;

import com.eibus.management.IManagedComponent;

public class Configuration
{
    private final int m_configuration;
    private final IManagedComponent m_managedComponent;

    public Configuration(int configuration, IManagedComponent managedComponent)
    {
        m_configuration = configuration;
        m_managedComponent = managedComponent;
    }

    public int getConfiguration()
    {
        return m_configuration;
    }

    public IManagedComponent getManagedComponent()
    {
        return m_managedComponent;
    }
}
