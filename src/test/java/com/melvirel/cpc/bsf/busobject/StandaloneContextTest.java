/*
 * Checks that application code can create, change and delete generated Customer objects through
 * the static transaction calls on BSF, and that the database shows exactly what was committed. The
 * demo library is started once, and every test reads customers back by id through the generated
 * lookup. Work between start and abort vanishes, while work between start and commit persists.
 * Changes made with no open transaction throw. A retry loop that marks the same retriable
 * exception on every attempt ends in a retry-exceeded exception that nests it.
 */
package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfForceRetryException;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionNotStartedException;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionRetryExceededException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A1, A2: application code opens a standalone context and creates, changes and deletes generated objects in transactions. */
class StandaloneContextTest
{
    /**
     * The library is started once for the whole class, so all tests share one database; each test
     * leaves its rows as it found them (id 20 is never committed, id 21 is deleted at the end).
     */
    @BeforeAll
    static void start()
    {
        DemoLibrary.start();
    }

    /**
     * The generated static lookup is invoked reflectively with a null target object; it returns
     * null when no row has the id, which the tests use to check inserts and deletes.
     */
    private static BusObject customer(int id) throws Exception
    {
        return (BusObject) DemoLibrary.call("Customer", null, "getCustomerObject", id);
    }

    @Test
    void contextRunsAsTheConfiguredUserAndAbortLeavesTheDatabaseUnchanged() throws Exception
    {
        assertEquals("cn=jdoe,cn=organizational users,o=Demo,cn=cpc,o=melvirel.com", BSF.getUser());
        BSF.startTransaction();
        BusObject c = DemoLibrary.create("Customer");
        c.setProperty("CustomerID", 20, 0);
        c.setProperty("Name", "Never stored", 0);
        c.insert();
        customer(2).delete();
        // The abort discards both the insert of 20 and the delete of 2, so afterwards 20 is absent
        // and customer 2 keeps its stored name.
        BSF.abortTransaction();

        assertNull(customer(20));
        assertEquals("Around the Horn", customer(2).getStringProperty("Name"));
    }

    @Test
    void objectsAreInsertedChangedAndDeleted() throws Exception
    {
        BSF.startTransaction();
        BusObject c = DemoLibrary.create("Customer");
        // Values here go through the generated setters, while the update below uses setProperty by
        // field name; both paths fill the same stored columns.
        DemoLibrary.call("Customer", c, "setCustomerID", 21);
        DemoLibrary.call("Customer", c, "setName", "Berglunds snabbköp");
        DemoLibrary.call("Customer", c, "setCity", "Luleå");
        c.insert();
        BSF.commitTransaction();
        assertEquals("Luleå", customer(21).getStringProperty("City"));

        BSF.startTransaction();
        BusObject stored = customer(21);
        // Only City is changed, so the later Name check shows that update leaves untouched fields
        // as stored.
        stored.setProperty("City", "Stockholm", 0);
        stored.update();
        BSF.commitTransaction();
        assertEquals("Stockholm", customer(21).getStringProperty("City"));
        assertEquals("Berglunds snabbköp", customer(21).getStringProperty("Name"));

        BSF.startTransaction();
        customer(21).delete();
        BSF.commitTransaction();
        assertNull(customer(21));
    }

    @Test
    void changesNeedATransaction() throws Exception
    {
        BusObject c = customer(2);
        // No transaction is open here, so both the property change and the delete fail before
        // anything is written.
        assertThrows(BsfTransactionNotStartedException.class, () -> c.setProperty("City", "Paris", 0));
        assertThrows(BsfTransactionNotStartedException.class, c::delete);
    }

    @Test
    void retriesEndInAnExceptionCausedByTheRetriableOne()
    {
        BsfForceRetryException conflict = new BsfForceRetryException("conflict");
        BsfTransactionRetryExceededException e = assertThrows(BsfTransactionRetryExceededException.class, () -> {
            do
            {
                BSF.startTransaction();
                // Each attempt marks the same exception as retriable, so retryTransaction asks for
                // another round until attempts run out; it then throws rather than returning
                // false, and the loop never exits normally.
                BSF.setRetry(conflict);
            }
            while (BSF.retryTransaction());
        });
        // Compared by identity: the nested exception is the very instance set on the last attempt.
        assertSame(conflict, e.getNestedException());
    }
}
