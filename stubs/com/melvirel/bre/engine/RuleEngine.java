// Stand-in for the rules engine. This stand-in holds no rules: it hands out sessions that take the
// trigger object and run nothing.
package com.melvirel.bre.engine;

import com.melvirel.bre.repository.Configuration;

public class RuleEngine
{
    private final Configuration m_configuration;
    private volatile String m_hostIdentifier;

    RuleEngine(Configuration configuration)
    {
        m_configuration = configuration;
    }

    public Configuration getConfiguration()
    {
        return m_configuration;
    }

    public void setHostIdentifier(String hostIdentifier)
    {
        m_hostIdentifier = hostIdentifier;
    }

    public String getHostIdentifier()
    {
        return m_hostIdentifier;
    }

    /**
     * A session for the rules of one type ("constraint" or "business") bound to a template
     * (uri binding), for one trigger event.
     */
    public RuleSession createRuleSession(String uriBinding, String ruleType, TriggerEvents event)
    {
        return new RuleSession(this, uriBinding, ruleType, event);
    }
}
