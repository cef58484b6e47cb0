// Stand-in for the rules engine. This stand-in holds no rules: it hands out sessions that take the
// trigger object and run nothing.
package com.melvirel.bre.engine;

import com.melvirel.bre.repository.Configuration;

public class RuleEngine
{
    RuleEngine(Configuration configuration)
    {
    }

    public void setHostIdentifier(String hostIdentifier)
    {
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
