/*
 * Runs the steps of the DBSchema and DBQuery tools against one processor that both tests share,
 * started once from a copy of the example install and stopped after them. The schema test reads
 * the data source's schema as a node, writes it as a model package and reads that package back.
 * The query test loads a query file and validates it through the processor. It then gives the
 * query and the result a param child each, generates a query class and inspects that class's .btx
 * text in the install copy's XMLStore.
 */
package com.melvirel.cpc.bsf.ccm;

import com.eibus.soap.Processor;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DBSchema and DBQuery, which ask the running processor's BsfMetaData methods about the database. Their mains end
 * in System.exit, so the test takes their steps through the classes they drive.
 */
class DBToolsTest
{
    /**
     * Directory name of the processor whose data source both tests use; the same DN goes to the
     * schema reader and to validateQuery.
     */
    private static final String DN = "cn=WS-AppServer Processor,cn=WS-AppServer,cn=soap nodes,o=Demo," + TestInstall.LDAP_ROOT;
    private static Path install;
    private static Processor processor;

    @BeforeAll
    static void start() throws Exception
    {
        install = TestInstall.copyExample();
        processor = TestInstall.startProcessor(install.resolve("processor.xml"));
    }

    @AfterAll
    static void stop()
    {
        processor.stop();
    }

    @Test
    void dbSchemaWritesAPackageOfTheTables()
    {
        // DBSchema.main
        int schema = DBSchemaReader.getDBSchemaForDataSource(DN);
        // The schema handle is written as package DemoDB with the given Java package and SOAP
        // namespace; the checks below expect two classes, a getter and a CustomerID finder on
        // Orders, and an Orders association whose other end is Customer.
        RepositoryWriter.writePackageForDBSchema(schema, "DemoDB", "com.demo.db", "http://schemas.demo.example/DemoDB");

        ICcmPackage pkg = new RepositoryReader().getPackage("DemoDB");
        assertEquals("http://schemas.demo.example/DemoDB", pkg.getSOAPName());
        assertEquals(2, pkg.getClasses().length);
        ICcmClassifier orders = pkg.getClass("Orders");
        assertNotNull(orders.getOperation("getOrdersObject"));
        assertNotNull(orders.getOperation("getOrdersObjectsForCustomerID"));
        assertEquals("Customer", orders.getAssociation("CustomerIDObject").getOtherAssociationEnd().getParticipant().getName());
    }

    @Test
    void dbQueryValidatesTheQueryAndAddsAQueryClass() throws Exception
    {
        // DBQuery.main
        Document doc = RepositoryAccess.getXMLDocument();
        int query = doc.load(install.resolve("queries/CustomersByCity.xml").toString());
        // The result element is looked up in validateQuery's answer; Find returns 0 when nothing
        // matches, so the next assertion stops the test before a param is appended to a missing
        // node.
        int result = Find.firstMatch(QueryViewClassGenerator.validateQuery(query, DN), "?<validate><result>");
        assertNotEquals(0, result);
        int queryParam = doc.createElement("param");
        Node.appendToChildren(query, queryParam);
        int resultParam = doc.createElement("param");
        Node.appendToChildren(result, resultParam);
        // The generated class is named after the query file, CustomersByCity, and lands in the
        // Demo package; its .btx must show the query type, the where clause and the City parameter
        // derived from the column of size 40.
        RepositoryAccess.GenerateClassFromQuery("Demo", queryParam, resultParam, 0);

        String btx = Files.readString(install.resolve("xmlstore/organization/o=system," + TestInstall.LDAP_ROOT
            + "/Melvirel/WS-AppServer/repository/packages/Demo/CustomersByCity.btx"));
        assertTrue(btx.contains("<type>query</type>") && btx.contains("<where>Customer.City = :City</where>")
            && btx.contains("<name>City</name><type>string</type><size>40</size><derived>City</derived>"), btx);
    }
}
