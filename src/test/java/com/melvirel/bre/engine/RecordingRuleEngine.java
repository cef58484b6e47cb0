/*
 * Each session this engine creates adds one entry to executions for each finished rule run, built
 * from rule type, event, URI binding and user.
 */
package com.melvirel.bre.engine;

import com.melvirel.bre.engine.exception.RuleExecutionException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: the rules-engine stand-in, noting each rule execution as "type EVENT template user". */
public class RecordingRuleEngine extends RuleEngine
{
    public final List<String> executions = new CopyOnWriteArrayList<>();

    public RecordingRuleEngine()
    {
        super(null);
    }

    @Override
    public RuleSession createRuleSession(String uriBinding, String ruleType, TriggerEvents event)
    {
        return new RuleSession(this, uriBinding, ruleType, event)
        {
            // Kept so executeRules can report it; it stays null, and shows as "null", if setUser
            // is never called.
            private String m_user;

            @Override
            public void setUser(String user)
            {
                m_user = user;
                super.setUser(user);
            }

            @Override
            public void executeRules() throws RuleExecutionException
            {
                // The entry is added only after the run returns, so a run that throws leaves no
                // entry.
                super.executeRules();
                executions.add(ruleType + " " + event + " " + uriBinding + " " + m_user);
            }
        };
    }
}
