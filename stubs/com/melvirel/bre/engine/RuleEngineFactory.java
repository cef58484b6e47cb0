// Stand-in for the rules engine's factory: one per JVM; it creates engines from a configuration.
package com.melvirel.bre.engine;

import com.melvirel.bre.exceptions.ConfigurationException;
import com.melvirel.bre.repository.Configuration;

public class RuleEngineFactory
{
    private static final RuleEngineFactory INSTANCE = new RuleEngineFactory();

    private RuleEngineFactory()
    {
    }

    public static RuleEngineFactory getInstance()
    {
        return INSTANCE;
    }

    public RuleEngine createRuleEngine(Configuration configuration) throws ConfigurationException
    {
        if (configuration == null)
        {
            throw new ConfigurationException("No rule engine configuration given");
        }
        return new RuleEngine(configuration);
    }
}
