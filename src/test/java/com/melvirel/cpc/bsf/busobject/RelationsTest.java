/*
 * Checks the two kinds of relation in the generated Demo classes, on a context started once with a
 * hand-written CustomerView extension class. The foreign-key test loads a stored customer through
 * a static finder and reads its orders through the generated relation method. The composite test
 * builds a view holding inner OrderLine objects and inserts it in one transaction. It then reads
 * the view back and checks the lines, their outer object, and the Orders row each line was stored
 * as.
 */
package com.melvirel.cpc.bsf.busobject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A6: the foreign-key relation Customer.OrdersObjects loads the related objects; the view CustomerView holds its
 * order lines as composite inner objects (OrderLine), read with it by the generated query and stored with it.
 */
class RelationsTest
{
    /** The view's extension class as a developer completes it: its inner order lines are stored with it. */
    private static final String CUSTOMER_VIEW = "package com.demo.bo;\n"
        + "import com.melvirel.cpc.bsf.busobject.*;\n"
        + "public class CustomerView extends CustomerViewBase {\n"
        + "    public CustomerView() { this((BusObjectConfig)null); }\n"
        + "    public CustomerView(BusObjectConfig config) { super(config); }\n"
        + "    public void onInsert() {\n"
        + "        super.onInsert();\n"
        + "        for (BusObjectIterator lines = getOrderLineObjects(); lines.hasMoreElements();) lines.nextElement().onInsert();\n"
        + "    }\n"
        + "    public static class OrderLine extends CustomerView.OrderLineBase {\n"
        + "        public OrderLine() { this((BusObjectConfig)null); }\n"
        + "        public OrderLine(BusObjectConfig config) { super(config); }\n"
        + "    }\n"
        + "}\n";

    @BeforeAll
    static void start() throws Exception
    {
        // The source is written into the copy's src/com/demo/bo before generation, so it replaces
        // the generated extension class. Its onInsert calls onInsert on each inner line, which is
        // how the lines reach the Orders table in the composite test.
        DemoLibrary.start("CustomerView", CUSTOMER_VIEW);
    }

    /**
     * Drains an iterator into a list of one int attribute and sorts it in natural order (null
     * comparator), so rows read as 11, 10 give [10, 11] and row order never matters.
     */
    private static List<Integer> ids(Object objects, String attribute)
    {
        List<Integer> ids = new ArrayList<>();
        for (BusObjectIterator i = (BusObjectIterator) objects; i.hasMoreElements();)
        {
            ids.add(i.nextElement().getIntProperty(attribute));
        }
        ids.sort(null);
        return ids;
    }

    @Test
    void foreignKeyRelationLoadsTheRelatedObjects() throws Exception
    {
        BusObject customer = (BusObject) DemoLibrary.call("Customer", null, "getCustomerObject", 1);
        BusObjectIterator orders = (BusObjectIterator) DemoLibrary.call("Customer", customer, "getOrdersObjects");
        // nextElement has already consumed the first order here, yet both lists below still hold
        // both IDs, so elements() and elements(false) each start again from the first element.
        assertEquals("com.demo.bo.Orders", orders.nextElement().getClass().getName());
        assertEquals(List.of(10, 11), ids(orders.elements(), "OrderID"));
        assertEquals(List.of(10, 11), ids(orders.elements(false), "OrderID"), "a copy from the start");
    }

    @Test
    void compositeInnerObjectsAreStoredAndReadWithTheirParent() throws Exception
    {
        // An inner class is loaded by its binary name, with $ between the outer and inner class.
        Class<?> lineClass = DemoLibrary.type("CustomerView$OrderLine");
        BSF.startTransaction();
        BusObject view = DemoLibrary.create("CustomerView");
        view.setProperty("CustomerID", 80, 0);
        view.setProperty("Name", "Consolidated Holdings", 0);
        // Two lines, 800 and 801, each with an Amount of ten times its ID: 8000.0 and 8010.0.
        for (int id = 800; id < 802; id++)
        {
            BusObject line = (BusObject) lineClass.getConstructor().newInstance();
            line.setProperty("OrderID", id, 0);
            line.setProperty("CustomerID", 80, 0);
            line.setProperty("Amount", 10.0 * id, 0);
            DemoLibrary.call("CustomerView", view, "addOrderLineObject", line);
        }
        view.insert();
        BSF.commitTransaction();

        BusObject read = (BusObject) DemoLibrary.call("CustomerView", null, "getCustomerViewObject", 80);
        assertEquals("Consolidated Holdings", read.getStringProperty("Name"));
        BusObjectIterator lines = (BusObjectIterator) DemoLibrary.call("CustomerView", read, "getOrderLineObjects");
        BusObject line = lines.nextElement();
        assertSame(lineClass, line.getClass());
        // Each line read back refers to the CustomerView instance it was read with as its outer
        // object.
        assertSame(read, line.sys_getOuterObject());
        assertEquals(List.of(800, 801), ids(DemoLibrary.call("CustomerView", read, "getOrderLineObjects"), "OrderID"));
        assertEquals(8000.0, ((BusObject) DemoLibrary.call("Orders", null, "getOrdersObject", 800)).getDoubleProperty("Amount"));
    }
}
