// Stand-in for a rules engine session. It takes the trigger object; executeRules runs no rules, as
// this stand-in has none, and so changes nothing.
package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.RuleExecutionException;

public class RuleSession
{
    private XObject m_triggerObject;

    RuleSession(RuleEngine engine, String uriBinding, String ruleType, TriggerEvents event)
    {
    }

    public void setTransactionContext(Object transactionContext)
    {
    }

    public void setUser(String user)
    {
    }

    public void setTriggerObject(XObject triggerObject)
    {
        m_triggerObject = triggerObject;
    }

    /** Runs the rules for the trigger object: none in this stand-in. */
    public void executeRules() throws RuleExecutionException
    {
        if (m_triggerObject == null)
        {
            throw new RuleExecutionException("No trigger object set for the rule session");
        }
    }

    /** Releases the trigger object. */
    public void cleanUp()
    {
        if (m_triggerObject != null)
        {
            m_triggerObject.cleanUp();
        }
        m_triggerObject = null;
    }
}
