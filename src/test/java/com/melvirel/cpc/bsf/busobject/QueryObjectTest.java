/*
 * Runs QueryObject against the Demo database, opened once for the class by DemoLibrary.start, so
 * every test shares one standalone context and its data. Named parameters are bound with a type
 * and the attribute they stand for, and results come back as BusObjectIterator. Association
 * queries are attached to a parent query. A Cursor drives paging through a generated static
 * finder. The paging test commits its rows, so they stay in the shared database for the tests that
 * follow it.
 */
package com.melvirel.cpc.bsf.busobject;

import com.eibus.xml.nom.Find;
import com.melvirel.cpc.bsf.busobject.exception.QueryException;
import com.melvirel.cpc.bsf.query.Cursor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A3: queries with parameters into generated classes, associations nested in their parent, cursors paging. */
class QueryObjectTest
{
    @BeforeAll
    static void start()
    {
        DemoLibrary.start();
    }

    @Test
    void parametersSelectRowsAsObjectsOfTheResultClass() throws Exception
    {
        QueryObject query = new QueryObject("select * from \"Customer\" where \"City\" = :City");
        query.addParameter("City", "Customer.City", QueryObject.PARAM_STRING, "London");
        // The result class makes each row an instance of the generated Customer, which the
        // class-name assertion checks.
        query.setResultClass(DemoLibrary.type("Customer"));
        BusObjectIterator result = query.getObjects();

        BusObject customer = result.nextElement();
        assertEquals("com.demo.bo.Customer", customer.getClass().getName());
        assertEquals(2, customer.getIntProperty("CustomerID"));
        assertFalse(result.hasMoreElements());
    }

    @Test
    void associationQueryNestsTheChildrenInTheirParent() throws Exception
    {
        QueryObject query = new QueryObject("select * from \"Customer\" where \"CustomerID\" = :CustomerID");
        query.addParameter("CustomerID", "Customer.CustomerID", QueryObject.PARAM_INT, 1);
        AssociationQueryObject orders = new AssociationQueryObject("select * from \"Orders\" where \"CustomerID\" = :CustomerID",
            "Customer", "Orders");
        // The child query's parameter gets no value here; the nested orders checked below depend
        // on it being filled from the parent's Customer.CustomerID.
        orders.addParameter("CustomerID", "Customer.CustomerID", QueryObject.PARAM_INT);
        query.addAssociationQuery(orders);

        BusObject customer = query.getObject();
        // The orders appear as Orders elements inside the customer's own XML data, so counting
        // OrderID paths there counts the nested children; customer 1 has two.
        int[] nested = Find.match(customer._getObjectData(), "<Customer><Orders><OrderID>");
        assertEquals(2, nested.length);
        assertEquals("Alfreds Futterkiste", customer.getStringProperty("Name"));
    }

    @Test
    void cursorPagesThroughMoreRowsThanOnePage() throws Exception
    {
        BSF.startTransaction();
        for (int id = 30; id < 33; id++)
        {
            BusObject c = DemoLibrary.create("Customer");
            c.setProperty("CustomerID", id, 0);
            c.setProperty("Name", "Paged " + id, 0);
            c.insert();
        }
        BSF.commitTransaction();

        // The cursor keeps the paging position between calls. With two rows a page, the five
        // customers 1, 2, 30, 31 and 32 come as pages of 2, 2 and 1.
        Cursor cursor = new Cursor(BSF.getXMLDocument());
        cursor.setNumRows(2);
        List<Integer> ids = new ArrayList<>();
        List<Integer> pageSizes = new ArrayList<>();
        // The loop stops when the cursor id becomes "-1", or after ten pages, so a cursor that
        // never reports the end cannot loop forever.
        do
        {
            // The static finder takes the ID range 1 to 40 and the cursor; each call returns the
            // next page.
            BusObjectIterator page = (BusObjectIterator) DemoLibrary.call("Customer", null, "getCustomerObjects", 1, 40, cursor);
            int n = 0;
            for (; page.hasMoreElements(); n++)
            {
                ids.add(page.nextElement().getIntProperty("CustomerID"));
            }
            pageSizes.add(n);
        }
        while (!"-1".equals(cursor.getId()) && pageSizes.size() < 10);

        assertEquals(List.of(2, 2, 1), pageSizes);
        assertEquals(List.of(1, 2, 30, 31, 32), ids);
    }

    @Test
    void badQueryCarriesTheDatabaseError()
    {
        // The database's message for the missing table must be part of the QueryException's text,
        // read through toString.
        QueryException e = assertThrows(QueryException.class, () -> new QueryObject("select * from \"NoSuchTable\"").getObjects());
        assertTrue(e.toString().contains("Table \"NoSuchTable\" not found"), e.toString());
    }
}
