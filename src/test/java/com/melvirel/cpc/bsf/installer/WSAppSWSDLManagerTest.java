/*
 * Runs WSAppSWSDLManager.main through TestInstall.run on the method set of a copied older
 * installation and inspects the directory attributes of its methods and of its type. The first
 * test checks the printed success line and the rewritten signatures, implementation and XSD. It
 * then checks that a second run reports the set as already upgraded and leaves the signature as it
 * was. The second test appends a method whose WSDL is only an opening tag and expects a failure
 * message, while the valid UpdateCustomer signature keeps its earlier text.
 */
package com.melvirel.cpc.bsf.installer;

import com.melvirel.cpc.bsf.installer.upgrade.wsdl.WSAppSWSDLManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import static com.melvirel.cpc.bsf.TestInstall.run;
import static com.melvirel.cpc.bsf.installer.OlderInstall.METHOD_SET;
import static com.melvirel.cpc.bsf.installer.OlderInstall.attribute;
import static org.junit.jupiter.api.Assertions.*;

/** The WSDLs and XSDs of one method set's methods are rewritten in the directory, all or none. */
class WSAppSWSDLManagerTest
{
    /**
     * Only the UpdateCustomer signature is checked for this include.
     */
    private static final String INCLUDE = "schemaLocation=\"http://schemas.melvirel.com/WS-AppServer/1.0/WSAppServerSchema.xsd\"";

    @Test
    void methodSetIsMigratedOnce() throws Exception
    {
        OlderInstall.copy();

        // Matching with endsWith plus the line separator requires the success message to be the
        // last line printed.
        assertTrue(run(WSAppSWSDLManager::main, METHOD_SET).endsWith("MethodSet \"" + METHOD_SET + "\" migrated successfully." + System.lineSeparator()));

        String update = attribute("cn=UpdateCustomer," + METHOD_SET, "busmethodsignature");
        assertTrue(update.contains(INCLUDE) && update.contains("<xsd:element name=\"Customer\" type=\"tns:CustomerModelWithOldAttributes\"/>")
            && update.contains("type=\"tns:UpdateCustomerPortType\""), update);
        // The whole implementation element is compared, so any extra element or whitespace fails.
        assertEquals("<implementation type=\"BsfUpdate\"><object>Customer</object><objectNamespace>http://schemas.demo.example/Demo</objectNamespace></implementation>",
            attribute("cn=UpdateCustomer," + METHOD_SET, "busmethodimplementation"));
        String get = attribute("cn=GetCustomerObjects," + METHOD_SET, "busmethodsignature");
        assertTrue(get.contains("<xsd:element ref=\"tns:cursor\"/>") && get.contains("ref=\"tns:GetMethodAttributes\""), get);
        assertTrue(attribute("cn=ValidateCustomer," + METHOD_SET, "busmethodsignature").contains("<xsd:element name=\"ValidateResponse\" type=\"xsd:anyType\"/>"));
        String xsd = attribute("cn=Customer," + METHOD_SET, "busmethodtypexsd");
        assertTrue(xsd.contains("elementFormDefault=\"qualified\"") && xsd.contains("<xsd:complexType name=\"CustomerModel\">"), xsd);

        // The signature captured after the first run must come back unchanged from the second.
        assertTrue(run(WSAppSWSDLManager::main, METHOD_SET).startsWith("methodset is already upgraded."));
        assertEquals(update, attribute("cn=UpdateCustomer," + METHOD_SET, "busmethodsignature"));
    }

    @Test
    void oneBadWsdlLeavesTheMethodSetUnchanged() throws Exception
    {
        Path install = OlderInstall.copy();
        // The leading newline keeps this record apart from the last one in the file. Its signature
        // is a wsdl:definitions start tag with no end, which the assertions below expect the
        // transformation to reject.
        Files.writeString(install.resolve("directory.ldif"), "\ndn: cn=Broken," + METHOD_SET + "\nobjectclass: busmethod\ncn: Broken\n"
            + "busmethodimplementation: <implementation type=\"BsfUpdate\"/>\nbusmethodsignature: <wsdl:definitions name=\"UpdateBroken\">\n",
            StandardOpenOption.APPEND);
        // This is captured before the run so the test can show that a valid method in the same set
        // is not rewritten when another method fails.
        String before = attribute("cn=UpdateCustomer," + METHOD_SET, "busmethodsignature");

        String printed = run(WSAppSWSDLManager::main, METHOD_SET);

        assertTrue(printed.contains("Failed to transform the wsdl of :cn=Broken,") && printed.contains("migration failed."), printed);
        assertEquals(before, attribute("cn=UpdateCustomer," + METHOD_SET, "busmethodsignature"));
    }
}
