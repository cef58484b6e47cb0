package com.melvirel.cpc.bsf.breclient;

import com.melvirel.bre.engine.RuleEngine;
import com.melvirel.bre.engine.RuleEngineFactory;
import com.melvirel.bre.exceptions.ConfigurationException;
import com.melvirel.bre.repository.Configuration;
import com.eibus.management.IManagedComponent;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;

/**
 * This class is used create and return the rule engine instance.Also
 * this class have three constants which represents diiferents events like
 * insert,update,delete for which rule to be executed.
 */
public class RuleEngineManager
{
    /**
     * Rule engine instance.
     */
    private static RuleEngine _ruleEngine = null;

    /**
     * These type are used during rule execution, to get the template ID
     * required for executing the rules.
     */
    public static final int RULE_TRIGGER_INSERT = 1;
    public static final int RULE_TRIGGER_UPDATE = 2;
    public static final int RULE_TRIGGER_DELETE = 3;

    /**
     * Constants used to indicate the type of rules being called in
     * executeRule.
     */ 
    public static final String RULE_TYPE_CONSTRAINT = "constraint";
    public static final String RULE_TYPE_BUSINESS   = "business";   

    private static boolean _isRuleInitialized = false;

    private static Object _lockObject = new Object();
    
    private static final MelvirelLogger LOGGER = MelvirelLogger
            .getMelvirelLogger(RuleEngineManager.class);
    /**
     * default constructor.
     */
    private RuleEngineManager()
    {}

    /**
     * This method initializes the rule engine with the given configuration.
     *
     * @param   managedComponent
     * @param   config
     * @throws  ConfigurationException
     */
    public static void initializeRuleEngine(IManagedComponent managedComponent,int config) throws ConfigurationException
    {
        // All initialization runs under one lock. Concurrent callers therefore create the engine
        // at most once. Later calls only log and return, and do not read the configuration again.
        synchronized(_lockObject)
        {
            if (_isRuleInitialized)
            {
                if (LOGGER.isEnabled(Severity.INFO))
                {
                    LOGGER.log(Severity.INFO,"Rule Engine is already initialized");
                }
                return;
            }
            
            if (LOGGER.isEnabled(Severity.INFO))
            {
                LOGGER.log(Severity.INFO,"Initializing Rule Engine..");
            }
            
            if (_ruleEngine == null)
            {
                RuleEngineFactory ruleEngineFactory = RuleEngineFactory.getInstance();

                // config is a NOM node, and the first configuration element found under it
                // configures the engine. If this throws ConfigurationException, the flag below
                // stays false, so a later call tries again.
                _ruleEngine = ruleEngineFactory.createRuleEngine(new Configuration(Find.firstMatch(config, "?<configuration>"), managedComponent));

                _ruleEngine.setHostIdentifier("wsappsserver");
            }
            // This is set only after the engine exists, so a failed attempt leaves the manager
            // uninitialized.
            _isRuleInitialized = true;
        }
    }

    /**
     * This method returns the Rule engine instance.
     * @return RuleEngine
     */
    public static RuleEngine getRuleEngine()
    {
        // This is read without the lock and returns null until initializeRuleEngine has succeeded.
        return _ruleEngine;
    }

    /**
     * This method checks whether rule Engine is initialised or not
     * @return boolean
     */
    public static boolean isRuleEngineInitialized()
    {
        return _isRuleInitialized;
    }
}
