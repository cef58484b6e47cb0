/*
 * Drives the runtime over SOAP against one processor shared by all tests. generateAndStart copies
 * the example install, runs BusObjectWriter for every Demo class into the deploy folder, checks
 * that Customer.class exists and starts the processor; stop ends it after the last test. call
 * wraps content in a namespaced method element and posts it, ok and fault check the HTTP status
 * and return the body, and db reads the database directly to confirm what a call stored. Tests run
 * in method-name order, so r1 through r7 run in sequence and each sees what the earlier ones left.
 */
package com.melvirel.cpc.bsf.connector;

import com.eibus.soap.Processor;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.ccm.tools.BusObjectWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * R1-R7 over SOAP through the running Processor, on classes and a class registry that BusObjectWriter generates
 * from the Demo model into the test's install copy. R6 and R7 change the registry and the classes, so they run last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class RuntimeJobsTest
{
    /**
     * Namespaces of the generated Demo business methods, the database metadata methods and the
     * runtime control methods.
     */
    static final String DEMO = "http://schemas.demo.example/Demo";
    static final String OLEDB = "http://schemas.melvirel.com/1.1/metadata/oledb";
    static final String RUNTIME = "http://schemas.melvirel.com/WS-AppServer/runtime/1.0";
    static Path install;
    static Processor processor;

    @BeforeAll
    static void generateAndStart() throws Exception
    {
        install = TestInstall.copyExample();
        generate("*", "true");
        assertTrue(Files.exists(install.resolve("bsf/runtime/deploy/com/demo/bo/Customer.class")));
        processor = TestInstall.startProcessor(install.resolve("processor.xml"));
    }

    @AfterAll
    static void stop()
    {
        processor.stop();
    }

    static void generate(String cls, String overwriteExtension)
    {
        // cls is one class name or * for all; sources go to the copy's src folder and classes to
        // the runtime deploy folder, with overwriteExtension as the sixth argument (false when r7
        // regenerates only Customer).
        BusObjectWriter.main(new String[]{"Demo", cls, install.resolve("src").toString(), "true", "true", overwriteExtension,
            "true", install.resolve("bsf/runtime/deploy").toString()});
    }

    static HttpResponse<String> call(String ns, String method, String content) throws Exception
    {
        return TestInstall.post("<" + method + " xmlns=\"" + ns + "\">" + content + "</" + method + ">");
    }

    static String ok(HttpResponse<String> r)
    {
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    static String fault(HttpResponse<String> r)
    {
        // A SOAP fault comes back as HTTP 500 with a SOAP:Fault element in the body.
        assertEquals(500, r.statusCode(), r.body());
        assertTrue(r.body().contains("<SOAP:Fault>"), r.body());
        return r.body();
    }

    /** The first column of the first row, read from the database itself (the connection string of processor.xml). */
    static String db(String sql) throws Exception
    {
        // With (?s), .* spans line breaks, so the whole file text is replaced by the captured
        // value of bsf.connectionString; user and password are fixed to sa.
        String url = Files.readString(install.resolve("processor.xml"))
            .replaceAll("(?s).*<key>bsf.connectionString</key><value>([^<]*)</value>.*", "$1");
        try (Connection c = DriverManager.getConnection(url, "sa", "sa");
             ResultSet rs = c.createStatement().executeQuery(sql))
        {
            // Null when no row matches, which the tests use to show that a row was never written
            // or was deleted.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static String customer(int id, String name, String city)
    {
        return "<Customer><CustomerID>" + id + "</CustomerID><Name>" + name + "</Name><City>" + city + "</City></Customer>";
    }

    @Test
    void r1_updateInsertsUpdatesDeletes() throws Exception
    {
        // A tuple with only new inserts, one with old and new updates, and one with only old
        // deletes; after each step customer 7's City is read from the database.
        String body = ok(call(DEMO, "UpdateCustomer", "<tuple><new>" + customer(7, "Bottom-Dollar", "Tsawassen") + "</new></tuple>"));
        assertTrue(body.contains("<new><Customer xmlns=\"" + DEMO + "\"><CustomerID>7</CustomerID><Name>Bottom-Dollar</Name>"), body);
        assertEquals("Tsawassen", db("select City from Customer where CustomerID = 7"));

        ok(call(DEMO, "UpdateCustomer", "<tuple><old>" + customer(7, "Bottom-Dollar", "Tsawassen") + "</old><new>"
            + customer(7, "Bottom-Dollar", "Vancouver") + "</new></tuple>"));
        assertEquals("Vancouver", db("select City from Customer where CustomerID = 7"));

        ok(call(DEMO, "UpdateCustomer", "<tuple><old>" + customer(7, "Bottom-Dollar", "Vancouver") + "</old></tuple>"));
        assertNull(db("select City from Customer where CustomerID = 7"));
    }

    @Test
    void r1_updateFaults() throws Exception
    {
        // the method's <object> is Customer
        String body = fault(call(DEMO, "UpdateCustomer",
            "<tuple><new><Orders><OrderID>99</OrderID><CustomerID>1</CustomerID><Amount>1</Amount></Orders></new></tuple>"));
        // Sending Orders to UpdateCustomer faults with invalidObject, and order 99 must not reach
        // the database.
        assertTrue(body.contains("<MessageCode>invalidObject</MessageCode>")
            && body.contains("Invalid Object Name, Expected object name was Customer"), body);
        assertNull(db("select OrderID from Orders where OrderID = 99"));

        // Name has maxLength 40
        body = fault(call(DEMO, "UpdateCustomer", "<tuple><old>" + customer(2, "Around the Horn", "London") + "</old><new>"
            + customer(2, "x".repeat(41), "London") + "</new></tuple>"));
        // A 41-character Name breaks maxLength 40 in an update; the fault leaves customer 2's
        // stored Name unchanged.
        assertTrue(body.contains("The value for Name exceeds maximum length 40"), body);
        assertEquals("Around the Horn", db("select Name from Customer where CustomerID = 2"));
    }

    @Test
    void r2_validateStoresNothing() throws Exception
    {
        // Validate echoes valid data without crMsg; with qConstraint set, a 41-character Name
        // yields a crMsg attribute in a 200 answer instead of a fault, and customer 8 is never
        // stored either way.
        String body = ok(call(DEMO, "Validate", "<tuple><new>" + customer(8, "Blauer See", "Mannheim") + "</new></tuple>"));
        assertTrue(body.contains("<ValidateResponse") && body.contains("Blauer See") && !body.contains("crMsg"), body);
        body = ok(call(DEMO, "Validate", "<tuple><new><Customer qConstraint=\"true\"><CustomerID>8</CustomerID><Name>"
            + "x".repeat(41) + "</Name></Customer></new></tuple>"));
        assertTrue(body.contains("crMsg=\"The value for Name exceeds maximum length 40"), body);
        assertNull(db("select Name from Customer where CustomerID = 8"));
    }

    @Test
    void r3_javaCalls() throws Exception
    {
        String body = ok(call(DEMO, "GetCustomerObject", "<CustomerID>1</CustomerID>"));
        assertTrue(body.contains("<old><Customer xmlns=\"" + DEMO + "\"><CustomerID>1</CustomerID><Name>Alfreds Futterkiste</Name>"), body);
        // a static method with a simple parameter and result
        body = ok(call(DEMO, "GetTagForClassName", "<className>com.demo.bo.Orders</className>"));
        // The static method's simple result comes back wrapped twice in an element named after the
        // Java method.
        assertTrue(body.contains("<getTagForClassName><getTagForClassName>Orders</getTagForClassName></getTagForClassName>"), body);
    }

    @Test
    void r4_metadata() throws Exception
    {
        // Column info for Customer reports Name as a string of size 40; validation of a query with
        // an unknown column faults with validateQueryFailed, and the created audit table then
        // appears in GetTables.
        String body = ok(call(OLEDB, "GetTableInfo", "<tableName>Customer</tableName>"));
        assertTrue(body.contains("<columnName>Name</columnName><datatype>string</datatype><size>40</size>"), body);
        ok(call(OLEDB, "validate", "<query>select Name from Customer where CustomerID = 1</query>"));
        body = fault(call(OLEDB, "validate", "<query>select Nope from Customer</query>"));
        assertTrue(body.contains("<MessageCode>validateQueryFailed</MessageCode>") && body.contains("Nope"), body);
        ok(call(OLEDB, "CreateAuditTable", "<table>Customer</table><auditTable>CustomerAudit</auditTable>"));
        body = ok(call(OLEDB, "GetTables", ""));
        assertTrue(body.contains("<tableName>Customer</tableName>") && body.contains("<tableName>CustomerAudit</tableName>"), body);
    }

    @Test
    void r5_procedure() throws Exception
    {
        String body = ok(call(DEMO, "GetOrderTotal", "<CustomerID>1</CustomerID><MinAmount>100</MinAmount>"));
        // For CustomerID 1 and MinAmount 100, the procedure's answer carries Total 120.50.
        assertTrue(body.contains("<CustomerID>1</CustomerID><Total>120.50</Total>"), body);
    }

    @Test
    void r6_reloadClassRegistry() throws Exception
    {
        // Editing the .cmx alone does not change answers: Orders is still returned until
        // ReloadClassRegistry, then Order is. The file is restored and reloaded, so the registry
        // ends as it started.
        Path cmx = install.resolve("xmlstore/isv/Melvirel/WS-AppServer/runtime/classregistry/Demo.cmx");
        String registry = Files.readString(cmx);
        Files.writeString(cmx, registry.replace("<tag>Orders</tag>", "<tag>Order</tag>"));
        assertTrue(ok(call(DEMO, "GetTagForClassName", "<className>com.demo.bo.Orders</className>")).contains(">Orders<"));
        ok(call(RUNTIME, "ReloadClassRegistry", ""));
        assertTrue(ok(call(DEMO, "GetTagForClassName", "<className>com.demo.bo.Orders</className>")).contains(">Order<"));
        Files.writeString(cmx, registry);
        ok(call(RUNTIME, "ReloadClassRegistry", ""));
    }

    @Test
    void r7_reloadClasses() throws Exception
    {
        // Customer's Name becomes size 10 with minLength 3 in the model, and only Customer is
        // regenerated. The 23-character name still passes until ReloadClasses, then breaks the
        // size-10 rule; the 2-character Ab breaks minimum 3.
        Path btx = install.resolve("xmlstore/organization/o=system,cn=cpc,o=melvirel.com/Melvirel/WS-AppServer/repository/packages/Demo/Customer.btx");
        Files.writeString(btx, Files.readString(btx).replace("<name>Name</name><type>string</type><size>40</size>",
            "<name>Name</name><type>string</type><size>10</size><minLength>3</minLength>"));
        generate("Customer", "false");
        String validate = "<tuple><new><Customer qConstraint=\"true\"><CustomerID>8</CustomerID><Name>Blauer See Delikatessen</Name></Customer></new></tuple>";
        assertFalse(ok(call(DEMO, "Validate", validate)).contains("crMsg"));
        ok(call(RUNTIME, "ReloadClasses", ""));
        String body = ok(call(DEMO, "Validate", validate));
        assertTrue(body.contains("crMsg=\"The value for Name exceeds maximum length 10"), body);
        body = ok(call(DEMO, "Validate", validate.replace("Blauer See Delikatessen", "Ab")));
        assertTrue(body.contains("crMsg=\"The value for Name is shorter than minimum length 3"), body);
    }
}
