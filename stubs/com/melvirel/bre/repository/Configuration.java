// Stand-in for the rules engine's repository configuration: the processor's <configuration> element
// and the managed component the engine reports to (the stand-in engine reads neither).
package com.melvirel.bre.repository;

import com.eibus.management.IManagedComponent;

public class Configuration
{
    public Configuration(int configuration, IManagedComponent managedComponent)
    {
    }
}
