/*
 * Exercises repository maintenance, each test on its own fresh copy of the example install. One
 * test deletes a class from the Demo package and reads the package back. The other has
 * ClassRegistryWriter write the registry, customizes a copy for the system organization's user,
 * adds a class to it and reads it back as text.
 */
package com.melvirel.cpc.bsf.ccm;

import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.ccm.persistence.PersistenceManager;
import com.melvirel.cpc.bsf.ccm.tools.ClassRegistryWriter;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.util.ClassRegistry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Maintenance of the model repository and of class registries, as application code calls it. */
class RepositoryMaintenanceTest
{
    @Test
    void deletedClassIsGoneFromItsPackage()
    {
        TestInstall.copyExample();
        assertTrue(RepositoryIO.deleteClass("Demo", "CustomerView"));
        ICcmPackage demo = new RepositoryReader().getPackage("Demo");
        // Only the deleted class disappears; Customer, another element of the same package, is
        // still found.
        assertNull(demo.getOwnedElement("CustomerView", null));
        assertNotNull(demo.getOwnedElement("Customer", null));
    }

    @Test
    void classAddedToTheOrganizationsRegistryIsReadBack() throws Exception
    {
        TestInstall.copyExample();
        TestInstall.run(ClassRegistryWriter::main, "Demo");
        // the organization's own copy of the ISV registry that the tool wrote
        PersistenceManager.getWriter("cn=SYSTEM,cn=organizational users,o=system," + TestInstall.LDAP_ROOT)
            .customizeClassRegistry("Demo", null);
        // Invoice is added with no template id, and the registry read back lists it with template
        // id 1020.
        ClassRegistry.addClassToClassRegistry("Demo", "Invoice", null, "com.demo.bo.Invoice", null, null);
        String registry = Node.writeToString(PersistenceManager.getReader().getClassRegistry("Demo"), false);
        assertTrue(registry.contains("<class><tag>Invoice</tag><classname>com.demo.bo.Invoice</classname><templateid>1020</templateid></class>"), registry);
    }
}
