/*
 * Takes the rules path through the SOAP processor rather than a standalone context. The copied
 * processor.xml gets ruleEnabled, the Demo classes are generated, the processor starts on a free
 * local port, and one UpdateCustomer insert is posted. The expected result is one constraint and
 * one business INSERT execution, both as the configured user.
 */
package com.melvirel.cpc.bsf.busobject;

import com.eibus.soap.Processor;
import com.melvirel.bre.engine.RecordingRuleEngine;
import com.melvirel.cpc.bsf.TestInstall;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** With ruleEnabled in the processor configuration the connector opens and a BsfUpdate insert runs the rules. */
class RuleEnabledProcessorTest
{
    @Test
    void bsfUpdateInsertRunsTheRules() throws Exception
    {
        Path install = TestInstall.copyExample();
        Path configuration = BusinessRulesTest.enableRules(install.resolve("processor.xml"));
        DemoLibrary.generate(install);
        Processor processor = TestInstall.startProcessor(configuration);
        try
        {
            // The recorder can only replace the engine after the processor has started it;
            // recordRuleSessions first asserts that the engine is initialized.
            RecordingRuleEngine rules = BusinessRulesTest.recordRuleSessions();
            TestInstall.post("<UpdateCustomer xmlns=\"http://schemas.demo.example/Demo\"><tuple><new>"
                + "<Customer><CustomerID>70</CustomerID><Name>Hungry Owl All-Night Grocers</Name><City>Cork</City></Customer>"
                + "</new></tuple></UpdateCustomer>");
            assertEquals(List.of("constraint INSERT" + BusinessRulesTest.AS_JDOE, "business INSERT" + BusinessRulesTest.AS_JDOE),
                rules.executions);
        }
        finally
        {
            // Stopping in finally shuts the processor down even when an assertion fails.
            processor.stop();
        }
    }
}
