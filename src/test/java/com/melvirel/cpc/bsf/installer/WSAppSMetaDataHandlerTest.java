package com.melvirel.cpc.bsf.installer;

import com.melvirel.cpc.bsf.installer.upgrade.WSAppSMetaDataHandler;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Classes with template id 1020 or none get a GUID, in their .btx and in the .cmx; other ids stay. */
class WSAppSMetaDataHandlerTest
{
    @Test
    void oldTemplateIdsBecomeGuidsOnce() throws Exception
    {
        Path install = OlderInstall.copy();
        Path customer = install.resolve(OlderInstall.PACKAGE + "Customer.btx");
        Path orders = install.resolve(OlderInstall.PACKAGE + "Orders.btx");
        Path registry = install.resolve(OlderInstall.REGISTRY);

        new WSAppSMetaDataHandler().migrate();

        String customerId = OlderInstall.templateId(Files.readString(customer)); // was 1020
        String ordersId = OlderInstall.templateId(Files.readString(orders));     // had none
        // 36 characters of hex digits and hyphens: the 8-4-4-4-12 text form of a UUID.
        assertTrue(customerId.matches("[0-9a-f-]{36}"), customerId);
        assertTrue(ordersId.matches("[0-9a-f-]{36}"), ordersId);
        // Each class gets its own id.
        assertNotEquals(customerId, ordersId);
        String cmx = Files.readString(registry);
        // The registry entry carries the same id as the class's .btx.
        assertTrue(cmx.contains("<tag>Customer</tag><classname>com.demo.bo.Customer</classname><templateid>" + customerId + "<"), cmx);
        assertTrue(cmx.contains("<tag>Orders</tag><classname>com.demo.bo.Orders</classname><templateid>" + ordersId + "<"), cmx);

        // a second run keeps the ids it gave (they are no longer 1020)
        new WSAppSMetaDataHandler().migrate();
        assertEquals(customerId, OlderInstall.templateId(Files.readString(customer)));
        // The registry file is unchanged to the character.
        assertEquals(cmx, Files.readString(registry));
    }
}
