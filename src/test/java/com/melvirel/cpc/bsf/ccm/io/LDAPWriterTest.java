/*
 * Publishes the generated Demo package into the directory and proves the result is usable. It
 * writes the method set, the XSD and persistence methods of each owned element, and the generic
 * update and validate methods. It then compares the order-line schema built directly by
 * XMLSchemaGenerator with the XSD stored in the written directory.ldif, read back as LDIF. Finally
 * it starts a processor on the install and posts an UpdateOrders request. The processor is started
 * only after writing, so it loads the directory that publishing produced.
 */
package com.melvirel.cpc.bsf.ccm.io;

import com.eibus.soap.Processor;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.busobject.DemoLibrary;
import com.melvirel.cpc.bsf.ccm.RepositoryReader;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPMessage;
import com.novell.ldap.LDAPSearchResult;
import com.novell.ldap.util.LDIFReader;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Publishing: Demo's method set, XSDs, persistence and generic methods into the directory, then called over SOAP. */
class LDAPWriterTest
{
    @Test
    void publishedMethodsAnswerOverSOAP() throws Exception
    {
        Path install = TestInstall.copyExample();
        DemoLibrary.generate(install);
        // Both DNs sit under the test install's LDAP root, and the namespace is the same one the
        // SOAP request below uses, so the published methods answer to it.
        LDAPWriter writer = new LDAPWriter("o=Demo," + TestInstall.LDAP_ROOT, "cn=jdoe,cn=organizational users,o=Demo,"
            + TestInstall.LDAP_ROOT, "Demo", "http://schemas.demo.example/Demo", new Document());
        writer.writeMethodSet(true);
        // Every element the package owns gets its own XSD and persistence methods; the generic
        // methods below are written once for the whole package.
        for (ICcmModelElement element : new RepositoryReader().getPackage("Demo").getOwnedElements(null))
        {
            writer.writeXSD(element, true);
            writer.writePersistanceMethods(element, true);
        }
        writer.writeGenericUpdateMethod(true);
        writer.writeGenericValidateMethod(true);

        // an element made without a schema holds the view's order line type itself
        ICcmModelElement view = new RepositoryReader().getPackage("Demo").getOwnedElement("CustomerView", null);
        String element = Node.writeToString(new XMLSchemaGenerator(view, "http://schemas.demo.example/Demo", new Document()).makeElement(), false);
        // Without a schema context, the order-line element is an anonymous complexType with its
        // own sequence plus the nested-object attribute group, unlike the published form checked
        // further down.
        assertTrue(element.contains("<xsd:element name=\"OrderLine\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xsd:complexType><xsd:sequence>")
            && element.contains("<xsd:attributeGroup ref=\"tns:nestedObjectAttributes\"/></xsd:complexType>"), element);

        // the next process reads the written directory file with jldap's LDIF reader
        String xsd = null;
        try (InputStream in = Files.newInputStream(install.resolve("directory.ldif")))
        {
            LDIFReader reader = new LDIFReader(in);
            // readMessage returns null at the end of the file; each message is cast to a search
            // result to reach its entry, and the last matching entry wins.
            for (LDAPMessage m = reader.readMessage(); m != null; m = reader.readMessage())
            {
                LDAPEntry entry = ((LDAPSearchResult) m).getEntry();
                // Only the CustomerView XSD entry matters, and its schema text is held in the
                // busmethodtypexsd attribute.
                if (entry.getDN().startsWith("cn=CustomerView.xsd,"))
                {
                    xsd = entry.getAttribute("busmethodtypexsd").getStringValue();
                }
            }
        }
        // the view's order lines (unbounded) extend their type with the nested object attributes
        assertTrue(xsd.replaceAll(">\\s+<", "><").contains("<xsd:element name=\"OrderLine\" minOccurs=\"0\" maxOccurs=\"unbounded\">"
            + "<xsd:complexType><xsd:complexContent><xsd:extension base=\"tns:OrderLine_Demo\">"
            + "<xsd:attributeGroup ref=\"tns:nestedObjectAttributes\"/>"), xsd);

        // UpdateOrders is not in the example directory: only publishing made it
        Processor processor = TestInstall.startProcessor(install.resolve("processor.xml"));
        try
        {
            // Inserts order 31 for customer 1; a 200 status whose body echoes the order id shows
            // the published update method ran.
            HttpResponse<String> r = TestInstall.post("<UpdateOrders xmlns=\"http://schemas.demo.example/Demo\"><tuple><new><Orders>"
                + "<OrderID>31</OrderID><CustomerID>1</CustomerID><Amount>13.5</Amount></Orders></new></tuple></UpdateOrders>");
            assertEquals(200, r.statusCode(), r.body());
            assertTrue(r.body().contains("<OrderID>31</OrderID>"), r.body());
        }
        finally
        {
            // Stopped in finally, so the processor shuts down even when an assertion above fails.
            processor.stop();
        }
    }
}
