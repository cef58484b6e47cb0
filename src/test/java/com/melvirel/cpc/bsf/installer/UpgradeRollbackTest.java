/*
 * Makes the upgrade fail on a copy of the older install by overwriting Orders.btx with unclosed
 * XML, then runs the upgrade manager through the content manager and expects a RuntimeException.
 * It then checks that the processor configuration in the directory, bsfconfig.xml and Customer.btx
 * are as they were before the run.
 */
package com.melvirel.cpc.bsf.installer;

import com.eibus.contentmanagement.ISVContentManager;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.installer.upgrade.WSAppSUpgradeManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.melvirel.cpc.bsf.installer.OlderInstall.PROCESSOR;
import static com.melvirel.cpc.bsf.installer.OlderInstall.attribute;
import static org.junit.jupiter.api.Assertions.*;

/** When the upgrade fails, what it changed before the failure is rolled back. */
class UpgradeRollbackTest
{
    @Test
    void failedUpgradeIsRolledBack() throws Exception
    {
        Path install = OlderInstall.copy();
        // Snapshots are taken before the upgrade; bsfconfig.xml is compared as compact XML text,
        // so formatting differences do not count.
        String configuration = attribute(PROCESSOR, "bussoapprocessorconfiguration");
        Document doc = new Document();
        String bsfconfig = Node.writeToString(doc.load(install.resolve("bsf/bsfconfig.xml").toString()), false);
        Files.writeString(install.resolve(OlderInstall.PACKAGE + "Orders.btx"), "<class><name>Orders</name>"); // not XML

        assertThrows(RuntimeException.class, () -> ISVContentManager.main(new String[] { WSAppSUpgradeManager.class.getName() }));

        assertEquals(configuration, attribute(PROCESSOR, "bussoapprocessorconfiguration"));
        assertEquals(bsfconfig, Node.writeToString(doc.load(install.resolve("bsf/bsfconfig.xml").toString()), false));
        // Customer.btx must still have no template id, so any migration of it done before the
        // failure was undone.
        assertFalse(Files.readString(install.resolve(OlderInstall.PACKAGE + "Customer.btx")).contains("<templateid>"));
    }
}
