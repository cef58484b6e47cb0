package com.melvirel.cpc.bsf.busobject;

import com.melvirel.bre.engine.RecordingRuleEngine;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.breclient.RuleEngineManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A7: with ruleEnabled in bsfconfig.xml the standalone context starts the rules engine, and insert, update and
 * delete run BusObject.executeRules: the constraint rules with the change, the business rules after the commit.
 */
class BusinessRulesTest
{
    /** Enables the rules in the copy's configuration file and returns the file. */
    static Path enableRules(Path configuration) throws Exception
    {
        String text = Files.readString(configuration);
        // This fails if the example file no longer holds the disabled flag. Otherwise the replace
        // would change nothing and the test would run with the rules off.
        assertTrue(text.contains("<ruleEnabled>false</ruleEnabled>"));
        Files.writeString(configuration, text.replace("<ruleEnabled>false</ruleEnabled>", "<ruleEnabled>true</ruleEnabled>"));
        return configuration;
    }

    /** Replaces the engine BSF started from the configuration by the stand-in that notes the rule executions. */
    static RecordingRuleEngine recordRuleSessions() throws Exception
    {
        assertTrue(RuleEngineManager.isRuleEngineInitialized());
        RecordingRuleEngine recorder = new RecordingRuleEngine();
        // The field is static, so set takes null as its target. Renaming the field breaks this
        // test at run time, not at compile time.
        Field engine = RuleEngineManager.class.getDeclaredField("_ruleEngine");
        engine.setAccessible(true);
        engine.set(null, recorder);
        return recorder;
    }

    /**
     * The end of each entry, after type and event: the template binding, then the configuration's
     * default user, which ConfigTest checks.
     */
    static final String AS_JDOE = " 1020 cn=jdoe,cn=organizational users,o=Demo,cn=cpc,o=melvirel.com";

    @BeforeAll
    static void start() throws Exception
    {
        Path install = TestInstall.copyExample();
        // The rules must be enabled before open(), because the context reads bsfconfig.xml when it
        // starts.
        enableRules(install.resolve("bsf/bsfconfig.xml"));
        DemoLibrary.generate(install);
        DemoLibrary.open();
    }

    @Test
    void insertUpdateAndDeleteRunTheRules() throws Exception
    {
        RecordingRuleEngine rules = recordRuleSessions();

        BSF.startTransaction();
        BusObject c = DemoLibrary.create("Customer");
        c.setProperty("CustomerID", 60, 0);
        c.setProperty("Name", "Rattlesnake Canyon Grocery", 0);
        c.insert();
        BSF.commitTransaction();
        BSF.startTransaction();
        c.setProperty("City", "Albuquerque", 0);
        c.update();
        BSF.commitTransaction();
        BSF.startTransaction();
        c.delete();
        BSF.commitTransaction();

        // Each change runs the constraint rules before the business rules.
        assertEquals(List.of("constraint INSERT" + AS_JDOE, "business INSERT" + AS_JDOE, "constraint UPDATE" + AS_JDOE,
            "business UPDATE" + AS_JDOE, "constraint DELETE" + AS_JDOE, "business DELETE" + AS_JDOE), rules.executions);
        assertNull(DemoLibrary.call("Customer", null, "getCustomerObject", 60));
    }
}
