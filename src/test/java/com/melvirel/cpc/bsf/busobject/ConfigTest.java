/*
 * Checks how Config reads a processor configuration. The example file must yield a dso element
 * carrying the H2 connection, user, encoded password and driver, plus the default user. A
 * configuration that asks to initialize a database but gives no database properties is rejected.
 */
package com.melvirel.cpc.bsf.busobject;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.busobject.exception.ConfigurationException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Config turns a processor configuration into the DSO the SQL connector is built from. */
class ConfigTest
{
    /**
     * One Document loads and parses every XML the tests use; the int node handles returned point
     * into it.
     */
    private final Document doc = new Document();

    @Test
    void exampleConfigurationBecomesDSO() throws Exception
    {
        Config config = new Config();
        config.setConfig(doc.load("example/bsf/bsfconfig.xml"));

        // getDSO returns XML text, so it is parsed again and the dso element is looked up under
        // its configuration root.
        int dso = Find.firstMatch(doc.parseString(config.getDSO()), "<configuration><dso>");
        assertTrue(Node.getAttribute(dso, "connectionString").startsWith("jdbc:h2:mem:demo;"));
        assertEquals("sa", Node.getAttribute(dso, "userId"));
        assertEquals("c2E=", Node.getAttribute(dso, "password"), "password is base64 encoded");
        assertEquals("org.h2.Driver", Node.getAttribute(dso, "jdbcDriver"));
        assertEquals("cn=jdoe,cn=organizational users,o=Demo,cn=cpc,o=melvirel.com", config.getDefaultUser());
    }

    @Test
    void databaseWithoutPropertiesIsAConfigurationFailure() throws Exception
    {
        int configuration = doc.parseString("<configurations><configuration><initializeDB>true</initializeDB></configuration></configurations>");
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> new Config().setConfig(configuration));
        assertEquals("Configuration Failure", e.getMessage());
    }
}
