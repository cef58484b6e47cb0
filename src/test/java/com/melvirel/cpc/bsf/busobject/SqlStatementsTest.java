/*
 * Drives the statement classes on the H2 database that the copied example configures, with one
 * standalone context shared by all tests of the class. Writes go through BSF transactions, while
 * DDL and queries run without one. The last test shows a DML statement refused when no transaction
 * is started.
 */
package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.query.xqy.XqyException;
import com.melvirel.cpc.bsf.query.xqy.XqyResultSet;
import com.melvirel.cpc.bsf.types.Types;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A4: SQL through the project's classes on the H2 of bsfconfig.xml: DDLStatement creates a table,
 * DMLStatement writes rows in a transaction, QueryObject reads them back,
 * StoredProcedure returns a result, and a bad statement gives the project's exception with the database's message.
 */
class SqlStatementsTest
{
    @BeforeAll
    static void start()
    {
        DemoLibrary.start();
    }

    @Test
    void tableIsCreatedWrittenAndReadBack()
    {
        // The table is created outside any transaction; only the inserts that follow open one.
        assertTrue(new DDLStatement("CREATE TABLE Note (NoteID INT PRIMARY KEY, Text VARCHAR(100), Done BOOLEAN)").execute(true));

        BSF.startTransaction();
        for (int id = 1; id <= 2; id++)
        {
            DMLStatement insert = new DMLStatement("insert into Note (NoteID, Text, Done) values (:id, :text, :done)");
            insert.addParameter("id", Types.XML, id); // an XML parameter is bound
            insert.addParameter("text", "Note.Text", "note " + id);
            // Done is true only for even IDs, so of notes 1 and 2 only note 2 passes the Done
            // filter of the query below.
            insert.addParameter("done", Types.BOOLEAN, id % 2 == 0);
            insert.execute();
        }
        BSF.commitTransaction();

        // QueryObject.execute returns a result set rather than business objects, and next must be
        // called before the first row can be read.
        XqyResultSet row = new QueryObject("select Text from Note where Done order by NoteID").execute();
        assertTrue(row.next());
        assertEquals("note 2", row.getString("Text"));
    }

    @Test
    void storedProcedureReturnsItsResult()
    {
        StoredProcedure procedure = new StoredProcedure("ORDER_TOTAL");
        // Named parameters are bound with setParameter after prepareCall. The expected total of
        // 120.5 for customer 1 with minimum 100.0 comes from the example database's data.
        procedure.prepareCall("call ORDER_TOTAL(:CustomerID, :MinAmount)");
        procedure.setParameter("CustomerID", 1);
        procedure.setParameter("MinAmount", 100.0);
        XqyResultSet result = procedure.execute();
        assertTrue(result.next());
        assertEquals(120.5, result.getDouble("Total"));
    }

    @Test
    void badStatementsGiveTheProjectsExceptionWithTheDatabaseMessage()
    {
        // Customer already exists in the example schema, so creating it fails. DDL errors arrive
        // as XqyException, while the DML error below arrives as WSAppServerRunTimeException.
        XqyException ddl = assertThrows(XqyException.class, () -> new DDLStatement("CREATE TABLE Customer (x INT)").execute());
        assertTrue(ddl.getMessage().contains("Table \"Customer\" already exists"), ddl.getMessage());

        BSF.startTransaction();
        DMLStatement dml = new DMLStatement("insert into Orders (OrderID, CustomerID) values (:id, :customer)");
        dml.addParameter("id", Types.INTEGER, 90);
        // No customer 999 exists, so the foreign key from Orders rejects the row.
        dml.addParameter("customer", Types.INTEGER, 999);
        WSAppServerRunTimeException e = assertThrows(WSAppServerRunTimeException.class, dml::execute);
        // Aborting before the message check closes the transaction even if that check fails.
        BSF.abortTransaction();
        assertTrue(e.getMessage().contains("Referential integrity constraint violation"), e.getMessage());
    }

    @Test
    void dmlNeedsATransaction()
    {
        DMLStatement insert = new DMLStatement("insert into Customer (CustomerID, Name) values (:id, :name)");
        insert.addParameter("name", Types.STRING, "Wolski Zajazd");
        insert.addParameter("id", Types.XML, 40);
        WSAppServerRunTimeException e = assertThrows(WSAppServerRunTimeException.class, insert::execute);
        assertEquals("WSAppServer Transaction Not Started", e.getMessage());
    }
}
