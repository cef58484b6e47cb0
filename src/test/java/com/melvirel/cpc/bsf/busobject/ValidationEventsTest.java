/*
 * Checks the validators and events of the generated Customer and Orders classes, on a context
 * opened once with a hand-written Customer extension class whose onBeforeInsert fills a null City.
 * Validators and constraint listeners reject a value as it is set, by throwing
 * BsfConstraintViolationException, while before-insert listeners run on insert. Listeners are
 * registered per generated class and removed in finally. An AfterEach aborts any open transaction,
 * since the first test never ends its transaction and the second leaves its last one open.
 */
package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfConstraintViolationException;
import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;
import com.melvirel.cpc.bsf.event.IAttributeConstraintListener;
import com.melvirel.cpc.bsf.event.IBeforeInsertListener;
import com.melvirel.cpc.bsf.event.Listeners;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A5: the validators the generator writes from the model's facets reject bad values; listeners registered through
 * event/Listeners and a hook overridden in the (hand-edited) extension class of a generated class are called.
 */
class ValidationEventsTest
{
    /** The extension class as an application developer edits it: the generator keeps it and compiles it. */
    private static final String CUSTOMER = "package com.demo.bo;\n"
        + "import com.melvirel.cpc.bsf.busobject.BusObjectConfig;\n"
        + "public class Customer extends CustomerBase {\n"
        + "    public Customer() { this((BusObjectConfig)null); }\n"
        + "    public Customer(BusObjectConfig config) { super(config); }\n"
        + "    protected void onBeforeInsert() { if (isNull(ATTR_City)) setCity(\"(unknown)\"); }\n"
        + "}\n";

    @BeforeAll
    static void start() throws Exception
    {
        // The source is written before generation, so the generated Customer class is this
        // extension over CustomerBase.
        DemoLibrary.start("Customer", CUSTOMER);
    }

    @AfterEach
    void abort()
    {
        // Only a transaction still open is aborted, so nothing set in an unfinished test reaches
        // the next one.
        if (BSF.getTransactionStarted())
        {
            BSF.abortTransaction();
        }
    }

    /**
     * Builds an unsaved Customer with ID and Name set; every caller opens a transaction first.
     */
    private static BusObject customer(int id, String name) throws Exception
    {
        BusObject c = DemoLibrary.create("Customer");
        c.setProperty("CustomerID", id, 0);
        c.setProperty("Name", name, 0);
        return c;
    }

    private static BusObject stored(int id) throws Exception
    {
        return (BusObject) DemoLibrary.call("Customer", null, "getCustomerObject", id);
    }

    @Test
    void generatedValidatorsRejectValuesOutsideTheFacets() throws Exception
    {
        BSF.startTransaction();
        // The name is exactly 40 characters, the facet's maximum, so only the 41-character value
        // below exceeds it.
        BusObject c = customer(50, "Name of forty characters is just allowed");
        BsfConstraintViolationException tooLong = assertThrows(BsfConstraintViolationException.class,
            () -> c.setProperty("Name", "x".repeat(41), 0));
        assertTrue(tooLong.getMessage().contains("exceeds maximum length 40"), tooLong.getMessage());

        BusObject order = DemoLibrary.create("Orders");
        // Zero is accepted for Amount while -5 is rejected, so the facet's lower bound admits
        // zero.
        order.setProperty("Amount", new BigDecimal("0"), 0);
        assertThrows(BsfConstraintViolationException.class, () -> order.setProperty("Amount", new BigDecimal("-5"), 0));
    }

    @Test
    void listenersAndTheOverriddenHookAreCalled() throws Exception
    {
        Class<?> type = DemoLibrary.type("Customer");
        List<String> inserted = new ArrayList<>();
        // Records the Name of each object the listener is called for, so the test can count and
        // identify the calls.
        IBeforeInsertListener beforeInsert = event -> inserted.add(event.getObject().getStringProperty("Name"));
        IAttributeConstraintListener noParis = event -> {
            if ("Paris".equals(event.getValue()))
            {
                // addError makes the setProperty call throw a BsfConstraintViolationException
                // whose message is exactly this text.
                event.addError(event.getObject(), event.getAttribute(), "no customers in Paris");
            }
        };
        // Registration is keyed by the generated class as the context class loader loaded it.
        Listeners.registerBeforeInsertListener(type, beforeInsert);
        Listeners.registerConstraintListener(type, "City", noParis);
        try
        {
            BSF.startTransaction();
            customer(51, "Blondel père et fils").insert();
            BSF.commitTransaction();
            // Exactly one call: the insert of customer 51.
            assertEquals(List.of("Blondel père et fils"), inserted);
            // Customer 51 was inserted without a City, so the stored value is the one the
            // extension class's hook set.
            assertEquals("(unknown)", stored(51).getStringProperty("City"), "onBeforeInsert of the extension class");

            BSF.startTransaction();
            // This transaction is never committed; the AfterEach abort discards customer 52.
            BusObject parisian = customer(52, "Spécialités du monde");
            BsfConstraintViolationException e = assertThrows(BsfConstraintViolationException.class,
                () -> parisian.setProperty("City", "Paris", 0));
            assertEquals("no customers in Paris", e.getMessage());
        }
        finally
        {
            // Unregistering in finally keeps these listeners from running in other tests, which
            // share the same context.
            Listeners.unregisterBeforeInsertListener(type, beforeInsert);
            Listeners.unregisterConstraintListener(type, "City", noParis);
        }
    }
}
