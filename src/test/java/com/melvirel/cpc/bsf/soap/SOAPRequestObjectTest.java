/*
 * Checks that business code can call a method of a running processor over the bus. The demo is
 * generated once, a processor is started from the copied install and shared by all tests, then
 * stopped after the last one. Each request names a namespace, a method and parallel arrays of
 * parameter names and values. A result class set on the request decides the type of the returned
 * objects. A fault from the processor surfaces as a BsfRuntimeException that nests the fault's own
 * message.
 */
package com.melvirel.cpc.bsf.soap;

import com.eibus.soap.Processor;
import com.melvirel.cpc.bsf.TestInstall;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.DemoLibrary;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A8: business logic calls a method of the running processor over the bus and gets the object back; a fault is an exception. */
class SOAPRequestObjectTest
{
    private static Processor processor;

    @BeforeAll
    static void start() throws Exception
    {
        Path install = TestInstall.copyExample();
        DemoLibrary.generate(install);
        processor = TestInstall.startProcessor(install.resolve("processor.xml"));
        DemoLibrary.open();
    }

    @AfterAll
    static void stop()
    {
        processor.stop();
    }

    @Test
    void methodOfTheProcessorReturnsTheObject() throws Exception
    {
        // Names and values pair by position, so this sends CustomerID = 1.
        SOAPRequestObject request = new SOAPRequestObject("http://schemas.demo.example/Demo", "GetCustomerObject",
            new String[] { "CustomerID" }, new Object[] { 1 });
        request.setResultClass(DemoLibrary.type("Customer"));
        BusObject customer = request.getObject();

        // The concrete class name shows that the result class set above was used, not just the
        // BusObject type.
        assertEquals("com.demo.bo.Customer", customer.getClass().getName());
        assertEquals("Alfreds Futterkiste", DemoLibrary.call("Customer", customer, "getName"));
    }

    @Test
    void objectsOfTheProcessorAreReadAgainFromACopy() throws Exception
    {
        // The range bounds are inclusive: 1 to 2 yields both customers, in id order.
        SOAPRequestObject request = new SOAPRequestObject("http://schemas.demo.example/Demo", "GetCustomerObjects",
            new String[] { "fromCustomerID", "toCustomerID" }, new Object[] { 1, 2 });
        request.setResultClass(DemoLibrary.type("Customer"));
        BusObjectIterator customers = request.getObjects();
        // The first pass drains the iterator; elements() then starts again from the first result,
        // so the second pass still sees both customers.
        while (customers.hasMoreElements())
        {
            customers.nextElement();
        }
        List<Object> names = new ArrayList<>();
        for (BusObjectIterator again = customers.elements(); again.hasMoreElements();)
        {
            names.add(DemoLibrary.call("Customer", again.nextElement(), "getName"));
        }
        assertEquals(List.of("Alfreds Futterkiste", "Around the Horn"), names);
    }

    @Test
    void soapFaultBecomesTheProjectsException()
    {
        // Null names and values send a call with no parameters; nothing in the processor answers
        // Foo in this namespace, so it replies with a fault.
        SOAPRequestObject request = new SOAPRequestObject("urn:nothing", "Foo", null, null);
        BsfRuntimeException e = assertThrows(BsfRuntimeException.class, request::execute);
        assertEquals("Execute SOAP method failed", e.getMessage());
        // The outer message is fixed, and the processor's fault text is only available as the
        // nested exception.
        assertEquals("No method Foo in namespace urn:nothing", e.getNestedException().getMessage());
    }
}
