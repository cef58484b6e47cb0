/*
 * Runs the design tools on one copy of the example install that every test shares. Each tool's
 * main is called through TestInstall.run, which returns what the tool prints, or is called
 * directly. Because the copy is shared, order matters: MethodOrderer.OrderAnnotation runs
 * loadObjectLayout (order 1) before generatorsCheckEachResultOK (order 2), so the generators see
 * the CustomerCard class. Tests without @Order run after both.
 */
package com.melvirel.cpc.bsf.ccm;

import com.eibus.xml.nom.Node;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.ccm.tools.*;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import org.junit.jupiter.api.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static com.melvirel.cpc.bsf.TestInstall.run;
import static org.junit.jupiter.api.Assertions.*;

/** The design tools of ccm/tools that need no database, run through their mains on a copy of example/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ToolsTest
{
    private static Path install;

    @BeforeAll
    static void copy()
    {
        install = TestInstall.copyExample();
    }

    @Test
    void busObjectWriterGeneratesAndCompilesIntoTheGivenDirectories() throws Exception
    {
        Path src = install.resolve("gen/src"), classes = install.resolve("gen/classes");
        // Arguments are the package, * for every class, the source directory, four flags and the
        // class output directory; the output must report a successful compile, and both base and
        // extension sources and classes must exist there.
        String result = run(BusObjectWriter::main, "Demo", "*", src.toString(), "true", "true", "true", "true", classes.toString());
        assertTrue(result.contains("<compile success=\"true\"/>"), result);
        assertTrue(Files.exists(src.resolve("com/demo/bo/CustomerBase.java")) && Files.exists(src.resolve("com/demo/bo/Orders.java")));
        assertTrue(Files.exists(classes.resolve("com/demo/bo/Customer.class")) && Files.exists(classes.resolve("com/demo/bo/OrdersBase.class")));
    }

    @Test
    void classRegistryWriterStoresAndPrintsTheRegistry() throws Exception
    {
        // Every Demo.cmx under xmlstore is removed first, so the single file counted afterwards
        // can only be the one the tool wrote.
        for (Path cmx : registries())
            Files.delete(cmx);
        String result = run(ClassRegistryWriter::main, "Demo");
        assertTrue(result.startsWith("ClassRegistryWriter result:") && result.contains("<classname>com.demo.bo.Orders</classname>"), result);
        assertEquals(1, registries().size());
    }

    private static List<Path> registries() throws Exception
    {
        try (Stream<Path> files = Files.walk(install.resolve("xmlstore")))
        {
            // Path.endsWith compares whole name elements, so only files named exactly Demo.cmx
            // match, not names that merely end in those letters.
            return files.filter(p -> p.endsWith("Demo.cmx")).toList();
        }
    }

    @Test
    void genMethodAddsAFinderAndRejectsAnUnknownAttribute() throws Exception
    {
        // Arguments are package, class, attribute and finder name plus a fifth argument; the
        // finder is read back as getCustomerByCityObjects, with its first parameter linked to the
        // City attribute.
        GenMethod.main(new String[] { "Demo", "Customer", "City", "CustomerByCity", "duplicate" });
        ICcmOperation finder = new RepositoryReader().getPackage("Demo").getClass("Customer").getOperation("getCustomerByCityObjects");
        assertEquals("City", finder.getParameters()[0].getLinkedAttribute().getName());

        // Customer has no Town attribute, so calling the generator directly through
        // RepositoryAccess throws a RepositoryException whose message names it.
        RepositoryException e = assertThrows(RepositoryException.class,
            () -> RepositoryAccess.GenerateMethodForClass("Demo", "Customer", "Town", "CustomerByTown", false, 0));
        assertTrue(e.getMessage().contains("'Town' does not exist"), e.getMessage());
    }

    @Test
    @Order(1)
    void loadObjectLayoutAddsAClassThatObjectLayoutShows() throws Exception
    {
        // The layout file makes CustomerCard a class derived from Demo::Customer; the expected
        // layout maps its element Town to the attribute City.
        LoadObjectLayout.main(new String[] { "Demo", install.resolve("layouts/CustomerCard.xml").toString() });
        String layout = Node.writeToString(RepositoryAccess.showObjectLayout("Demo", "CustomerCard"), false);
        assertEquals("<CustomerCard derived=\"Demo::Customer\"><CustomerID>CustomerID</CustomerID><Name>Name</Name><Town>City</Town></CustomerCard>", layout);
    }

    @Test
    void loadXSDPrintsTheModelClass() throws Exception
    {
        // LoadXSD prints the model class it builds from Contact.xsd; the check looks for its name
        // and for i4, date and size-80 members.
        String result = run(LoadXSD::main, "Demo", install.resolve("xsd/Contact.xsd").toString());
        assertTrue(result.contains("<name>Contact</name>") && result.contains("<type>i4</type>")
            && result.contains("<size>80</size>") && result.contains("<type>date</type>"), result);
    }

    /** XSDWriter, WSDLWriter and ImplementationWriter check what they made, also for the view class loaded above. */
    @Test
    @Order(2)
    void generatorsCheckEachResultOK() throws Exception
    {
        String xsd = run(XSDWriter::main, "Demo", "*");
        assertTrue(xsd.contains("<complexType name=\"CustomerCard\">"), xsd);
        String wsdl = run(WSDLWriter::main, "Demo", "*", "*");
        assertTrue(wsdl.contains("<operation name=\"GetCustomerCardObject\">"), wsdl);
        String implementations = run(ImplementationWriter::main, "Demo", "*", "*");
        for (String printed : new String[] { xsd, wsdl, implementations })
        {
            // Each generator prints a Comparing line per result it checks and an OK line per
            // success; at least two comparisons, an OK for each one, and no Can not message are
            // required.
            long compared = printed.lines().filter(l -> l.startsWith("Comparing ")).count();
            assertTrue(compared >= 2 && compared == printed.lines().filter("OK"::equals).count() && !printed.contains("Can not"), printed);
        }
    }

    @Test
    void everyToolPrintsItsUsageWithoutArguments() throws Exception
    {
        // Every tool is run with no arguments and must print text containing Usage: .
        TestInstall.Main[] tools = { DBSchema::main, BusObjectWriter::main, ClassRegistryWriter::main, GenMethod::main, DBQuery::main,
            LoadObjectLayout::main, ObjectLayout::main, LoadXSD::main, XSDWriter::main, WSDLWriter::main, ImplementationWriter::main };
        for (TestInstall.Main tool : tools)
            assertTrue(run(tool).contains("Usage: "));
    }
}
