package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.connector.ObjectHandler;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Vector;

/**
 * Class to handle the marshalling of tuples.
 * 
 */
public class TupleHandling
{
    
    /**
     * Root element that wraps every generated tuple.
     */
    private static final String ELEMENT_TUPLES="tuples";

    private TupleHandling()
    {
    }

    /**
     * Create a node with the markup for the bus object.
     * 
     * @param obj      The bus object.
     * 
     * @return The tuple set node. If the object is null, the tuple set node has no children.
     */
    @Deprecated
    public static int makeTupleSet(BusObject obj)
    {
        Document doc = BSF.getXMLDocument();

        int tuples = doc.createElement(ELEMENT_TUPLES);

        // A null object gives an empty tuples element instead of an error.
        if (obj != null)
        {
            Node.appendToChildren(makeTupleForBusObject(obj, doc), tuples);
        }

        return tuples;
    }

    /**
     * The namespace is passed unchanged to ObjectHandler for each tuple.
     */
    public static int makeTupleSet(BusObject obj, String tuplesNamespace)
    {
        Document doc = BSF.getXMLDocument();

        int tuples = doc.createElement(ELEMENT_TUPLES);

        if (obj != null)
        {
            Node.appendToChildren(makeTupleForBusObject(obj, doc, tuplesNamespace), tuples);
        }

        return tuples;
    }

    /**
     * Create a node with the markup for the bus object iterator.
     * 
     * @param iter     The bus object iterator.
     * 
     * @return The tuple set node.
     */
    @Deprecated
    public static int makeTupleSet(BusObjectIterator iter)
    {
        Document doc = BSF.getXMLDocument();

        int tuples = doc.createElement(ELEMENT_TUPLES);

        // This drains the iterator, so it cannot be read again afterwards. A null iterator throws.
        while (iter.hasMoreElements())
        {
            BusObject obj = iter.nextElement();
            Node.appendToChildren(makeTupleForBusObject(obj,doc), tuples);
        }

        return tuples;
    }

    public static int makeTupleSet(BusObjectIterator iter, String tuplesNamespace)
    {
        Document doc = BSF.getXMLDocument();

        int tuples = doc.createElement(ELEMENT_TUPLES);

        while (iter.hasMoreElements())
        {
            BusObject obj = iter.nextElement();
            Node.appendToChildren(makeTupleForBusObject(obj, doc, tuplesNamespace), tuples);
        }

        return tuples;
    }

    /**
     * Construct an array of tuple nodes from a bus object.
     * 
     * @param obj      The bus object.
     * @param doc      The document into which these nodes will be put.
     * 
     * @return The array (actually always one-dimensional).
     */
    @Deprecated
    public static int[] makeTupleArray(BusObject obj, Document doc)
    {
        // Always a single-element array, one tuple for the one object.
        int[] tupleArray = new int[1];
        tupleArray[0] = makeTupleForBusObject(obj, doc);
        return tupleArray;
    }

    public static int[] makeTupleArray(BusObject obj, Document doc, String tuplesNamespace)
    {
        int[] tupleArray = new int[1];
        tupleArray[0] = makeTupleForBusObject(obj, doc, tuplesNamespace);
        return tupleArray;
    }

    /**
     * Construct an array of tuple nodes from a bus object iterator.
     * Note: calling this method for large objects will consume a lot of memory!
     * 
     * @param iter     The bus object iterator.
     * @param doc      The document into which these nodes will be put.
     * 
     * @return The array (actually always one-dimensional).
     */
    @Deprecated
    public static int[] makeTupleArray(BusObjectIterator iter, Document doc)
    {
        //unknown size, so we can't use an array here.
        Vector<BusObject> list = new Vector<BusObject>();
        // The first pass only counts the objects so the array can be sized exactly. It holds every
        // object in memory at once.
        while (iter.hasMoreElements())
        {
            BusObject obj = iter.nextElement();
            list.addElement(obj);
        }
        int nrTuples = list.size();
        int[] tupleArray = new int[nrTuples];

        for (int i = 0; i < tupleArray.length; i++)
        {
            tupleArray[i] = makeTupleForBusObject(list.elementAt(i), doc);
        }
        return tupleArray;
    }

    /**
     * Same two passes as the deprecated overload, with the namespace passed through to every
     * tuple.
     */
    public static int[] makeTupleArray(BusObjectIterator iter, Document doc, String tuplesNamespace)
    {
        Vector<BusObject> list = new Vector<BusObject>();
        while (iter.hasMoreElements())
        {
            BusObject obj = iter.nextElement();
            list.addElement(obj);
        }
        int nrTuples = list.size();
        int[] tupleArray = new int[nrTuples];

        for (int i = 0; i < tupleArray.length; i++)
        {
            tupleArray[i] = makeTupleForBusObject(list.elementAt(i), doc, tuplesNamespace);
        }
        return tupleArray;
    }

    /*
     * Make the markup for a single bus object.
     */
    @Deprecated
    public static int makeTupleForBusObject(BusObject obj, Document doc)
    {
        // The deprecated overloads pass a null namespace. The namespaced overloads pass the
        // caller's value.
        return ObjectHandler.makeTupleForBusObject(obj, doc, null);
    }

    public static int makeTupleForBusObject(BusObject obj, Document doc, String tuplesNamespace)
    {
        return ObjectHandler.makeTupleForBusObject(obj, doc, tuplesNamespace);
    }

}
