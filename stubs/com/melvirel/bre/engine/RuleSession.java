// Stand-in for a rules engine session. It records what it is given (transaction context, user,
// trigger object); executeRules runs no rules, as this stand-in has none, and so changes nothing.
package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.RuleExecutionException;

public class RuleSession
{
    private final RuleEngine m_engine;
    private final String m_uriBinding;
    private final String m_ruleType;
    private final TriggerEvents m_event;
    private Object m_transactionContext;
    private String m_user;
    private XObject m_triggerObject;
    private int m_executions;

    RuleSession(RuleEngine engine, String uriBinding, String ruleType, TriggerEvents event)
    {
        m_engine = engine;
        m_uriBinding = uriBinding;
        m_ruleType = ruleType;
        m_event = event;
    }

    public RuleEngine getRuleEngine()
    {
        return m_engine;
    }

    public String getUriBinding()
    {
        return m_uriBinding;
    }

    public String getRuleType()
    {
        return m_ruleType;
    }

    public TriggerEvents getTriggerEvent()
    {
        return m_event;
    }

    public void setTransactionContext(Object transactionContext)
    {
        m_transactionContext = transactionContext;
    }

    public Object getTransactionContext()
    {
        return m_transactionContext;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public String getUser()
    {
        return m_user;
    }

    public void setTriggerObject(XObject triggerObject)
    {
        m_triggerObject = triggerObject;
    }

    public XObject getTriggerObject()
    {
        return m_triggerObject;
    }

    /** Runs the rules for the trigger object: none in this stand-in. */
    public void executeRules() throws RuleExecutionException
    {
        if (m_triggerObject == null)
        {
            throw new RuleExecutionException("No trigger object set for the rule session");
        }
        m_executions++;
    }

    /** How often executeRules ran in this session. */
    public int getExecutionCount()
    {
        return m_executions;
    }

    /** Releases the trigger object and the context. */
    public void cleanUp()
    {
        if (m_triggerObject != null)
        {
            m_triggerObject.cleanUp();
        }
        m_triggerObject = null;
        m_transactionContext = null;
    }
}
