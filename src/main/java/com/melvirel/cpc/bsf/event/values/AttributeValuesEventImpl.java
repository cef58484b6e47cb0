package com.melvirel.cpc.bsf.event.values;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AttributeValuesEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.AttributeListenerEventImpl;
import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.ILocalizableString;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * An implementation of the AttributeValuesEvent interface.
 */
public class AttributeValuesEventImpl 
        extends AttributeListenerEventImpl 
        implements AttributeValuesEvent 
{
    /**
     * The different values that can be used. 
     */
    private Vector /*<Value>*/ m_values;
    
    /**
     * A boolean to determine if only the current attribute value is of importance or all 
     * possible values. 
     */
    private boolean m_currentValueOnly;
    
    /**
     * Constructor.
     * @param object    The object.
     * @param attribute The attribute name.
     * @param trigger The event types. 
     * @param currentValueOnly If the current attribute value only is of importance.
     */
    public AttributeValuesEventImpl(BusObject object, 
                                    String attribute, 
                                    EventTrigger[] trigger,
                                    boolean currentValueOnly) 
    {
        // The flag is kept as given and only reported back through forCurrentValueOnly().
        super(object, attribute, trigger);
        m_currentValueOnly = currentValueOnly;
    }
    
    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#addValue(java.lang.String, java.lang.String)
     */
    public Value addValue(String value, String label) 
    {
        // The list is created lazily, so an event with no values added holds no Vector; every
        // reader must treat null as empty.
        if (m_values == null) {
            m_values = new Vector();
        }
        // Duplicate values are not rejected: each call appends a new entry, and a lookup by value
        // returns the first one added.
        Value c = new ValueImpl(value, label);
        m_values.addElement(c);
        return c;
    }

    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#addValue(java.lang.String, com.eibus.localization.ILocalizableString, java.lang.Object[])
     */
    public Value addValue(String value, ILocalizableString label, Object[] labelParams) {
        // The localizable label is formatted into a plain string when the value is added, then
        // stored like any other label.
        return addValue(value, Message.format(label, labelParams));
    }
    
    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#removeValue(com.melvirel.cpc.bsf.event.AttributeValuesEvent.Value)
     */
    public void removeValue(Value value) 
    {
        if (m_values != null) {
            // Removal matches the Value object itself, not its value string. Pass the instance
            // returned by addValue or getValue; an unknown one is ignored.
            m_values.remove(value);
        }
    }
    
    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#getValue(java.lang.String)
     */
    public Value getValue(String value) 
    {
        return findValue(value);
    }

    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#getValues()
     */
    public Enumeration getValues() 
    {
        // Creating the empty list here means callers always get an enumeration, never null.
        if (m_values == null) {
            m_values = new Vector();
        }
        return m_values.elements();
    }
    
    /**
     * An implementation of the Value interface.
     */
    public class ValueImpl implements Value 
    {
        /**
         * The real value. 
         */
        private String m_value;
        
        /**
         * The label to use for the value.
         */
        private String m_label;
        
        /**
         * Constructor.
         */
        ValueImpl(String value, String label) 
        {
            m_value = value;
            m_label = label;
        }

        /**
         * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent.Value#getLabel()
         */
        public String getLabel() 
        {
            return m_label;
        }
        
        /**
         * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent.Value#getValue()
         */
        public String getValue() 
        {
            return m_value;
        }
    }
    
    /**
     * Private method, finds a Value object given the value.
     */
    private Value findValue(String value) 
    {
        // No values or a null lookup value gives null rather than an exception. The match is exact
        // and case-sensitive.
        if (m_values != null && value != null) {
            Iterator iter = m_values.iterator();
            while (iter.hasNext()) {
                Value curValue = (Value)iter.next();
                if (value.equals(curValue.getValue())) {
                    return curValue;
                }
            }
        }
        return null;
    }

    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#toChoiceXml()
     */
    public int toChoiceXml() 
    {
        // The elements are created in the document holding the object's data, so the returned node
        // can be stored on that object.
        Document doc = Node.getDocument(getObject()._getObjectData());
        // 0 means "no node"; it stays 0 when no values were added, and callers use that to skip
        // storing choices.
        int valuesNode = 0;
        
        Enumeration values = getValues();
        while (values.hasMoreElements()) {
            // The <values> root is created only for the first value, so an empty event creates no
            // element at all.
            if (valuesNode == 0) {
                valuesNode = doc.createElement("values");
            }
            Value choice = (Value) values.nextElement();
            // Each value becomes <item><label/><value/></item> under <values>, in the order the
            // values were added.
            int itemNode = doc.createElement("item", valuesNode);
            doc.createTextElement("label", choice.getLabel(), itemNode);
            doc.createTextElement("value", choice.getValue(), itemNode);
        }
        return valuesNode;
    }

    /**
     * @see com.melvirel.cpc.bsf.event.AttributeValuesEvent#forCurrentValueOnly()
     */
    public boolean forCurrentValueOnly() 
    {
        return m_currentValueOnly;
    }
}
