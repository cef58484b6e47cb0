/*
 * Runs the content manager with the upgrade manager as its only argument on two copied
 * installations and checks what it does to each. On the installation from OlderInstall.copy, the
 * processor's configuration attribute and bsfconfig.xml must both hold the rewritten
 * connection-pool settings, a template id and a method implementation must be migrated, and the
 * runtime must find the deploy folder and run a DDL statement. On the installation from
 * TestInstall.copyExample, directory.ldif must not change.
 */
package com.melvirel.cpc.bsf.installer;

import com.eibus.contentmanagement.ISVContentManager;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.DDLStatement;
import com.melvirel.cpc.bsf.installer.upgrade.WSAppSUpgradeManager;
import com.melvirel.cpc.bsf.util.WSAppSProperties;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.melvirel.cpc.bsf.installer.OlderInstall.METHOD_SET;
import static com.melvirel.cpc.bsf.installer.OlderInstall.PROCESSOR;
import static com.melvirel.cpc.bsf.installer.OlderInstall.attribute;
import static org.junit.jupiter.api.Assertions.*;

/** The content manager runs the upgrade loader on an older installation, and only there. */
class WSAppSUpgradeManagerTest
{
    /**
     * Both tests pass this same array to ISVContentManager.main; it holds only the fully qualified
     * name of the upgrade manager.
     */
    private static final String[] LOAD = { WSAppSUpgradeManager.class.getName() };

    @Test
    void olderInstallationIsUpgradedAndRuns() throws Exception
    {
        Path install = OlderInstall.copy();

        ISVContentManager.main(LOAD);

        // Applies the same checks to two texts: the directory attribute and the config file with
        // whitespace between tags removed. The file text then compares as "><", so "</server>\n
        // <" would not break the matches below.
        for (String configuration : new String[] { attribute(PROCESSOR, "bussoapprocessorconfiguration"),
            Files.readString(install.resolve("bsf/bsfconfig.xml")).replaceAll(">\\s+<", "><") })
        {
            // Passing the text as the message shows the whole configuration when an assertion
            // fails.
            assertFalse(configuration.contains("<bsf>") || configuration.contains("<loggerconfiguration>"), configuration);
            // The password is compared exactly as stored text and is not decoded. The four parts
            // are checked separately, so other elements may lie between them.
            assertTrue(configuration.contains("<component name=\"WS-AppServerConnectionPool\"><server>legacy</server>")
                && configuration.contains("<connectionString>jdbc:h2:mem:legacy;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE</connectionString>")
                && configuration.contains("<userName>sa</userName><password>c2E=</password></component>")
                && configuration.contains("<initializeDB>true</initializeDB><initializeEIS>false</initializeEIS>"), configuration);
        }
        // then the template-id and WSDL migrations
        assertNotEquals("1020", OlderInstall.templateId(Files.readString(install.resolve(OlderInstall.PACKAGE + "Customer.btx"))));
        assertTrue(attribute("cn=UpdateCustomer," + METHOD_SET, "busmethodimplementation").contains("<object>Customer</object>"));

        // the runtime starts on the upgraded settings (wsapps.properties names the deploy folder)
        assertEquals(install.resolve("bsf/runtime/deploy").toString(), WSAppSProperties.getDeployFolderPath());
        // The test passes only if context initialization and the CREATE TABLE throw nothing; no
        // result is asserted.
        BSF.initBsfContext();
        new DDLStatement("CREATE TABLE Upgraded(ID INT PRIMARY KEY)").execute();
    }

    @Test
    void currentInstallationIsLeftAlone() throws Exception
    {
        Path install = TestInstall.copyExample();
        // The file bytes are read before the run, so any rewrite of directory.ldif, even one that
        // keeps the same entries, fails the comparison.
        byte[] directory = Files.readAllBytes(install.resolve("directory.ldif"));

        ISVContentManager.main(LOAD);

        assertArrayEquals(directory, Files.readAllBytes(install.resolve("directory.ldif")));
    }
}
