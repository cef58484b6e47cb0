/*
 * Collects per-attribute request flags for constraint checks and value reporting. Each raw flag
 * text becomes one of the CONSTRAINT_ or VALUES_ codes and is stored with its object and attribute
 * as a RequestTag. Both lists are created on first add, and the getters return null rather than an
 * empty iterator when nothing was added, so callers must check for null.
 */
package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class RequestTags {

    final static int CONSTRAINT_ON_STOP_AT_FIRST = 1;
    final static int CONSTRAINT_ON_COLLECT_ALL = 2;
    final static int CONSTRAINT_OFF_STOP_AT_FIRST = 3;
    final static int CONSTRAINT_OFF_COLLECT_ALL = 4;
    
    final static int VALUES_ALL = 1;
    final static int VALUES_CURRENT_ONLY = 2;
    final static int VALUES_OFF = 3;

    private ArrayList m_constraintRequests = null;
    private ArrayList m_valuesRequests = null;

    void addConstraintRequest(BusObject object, AttributeInfo attributeInfo, String value) {
        if (m_constraintRequests == null) {
            m_constraintRequests = new ArrayList();
        }
        // A null value leaves constraints off and stops at the first result.
        int r = CONSTRAINT_OFF_STOP_AT_FIRST;
        if (value != null) {
            //A single value "true" switches the constraints on and collects all
            if ("true".equals(value)) {
                r = CONSTRAINT_ON_COLLECT_ALL;
            }
            //Otherwise '1' switches the constraints on and '*' collects all
            else {
                // "true" needs its own branch because it contains neither '1' nor '*'. Otherwise
                // both characters are searched for anywhere in the text, so "1*" gives
                // CONSTRAINT_ON_COLLECT_ALL, "*" gives CONSTRAINT_OFF_COLLECT_ALL, and "0" or any
                // other text gives CONSTRAINT_OFF_STOP_AT_FIRST.
                boolean findAll = value.indexOf('*') >= 0;
                boolean checkThis = value.indexOf('1') >= 0;
                r = checkThis 
                    ? (findAll ? CONSTRAINT_ON_COLLECT_ALL : CONSTRAINT_ON_STOP_AT_FIRST) 
                    : (findAll ? CONSTRAINT_OFF_COLLECT_ALL : CONSTRAINT_OFF_STOP_AT_FIRST);                    
            } 
        }
        RequestTag ct = new RequestTag(object, attributeInfo, r, value);
        m_constraintRequests.add(ct);
    }
    
    void addValuesRequest(BusObject object, AttributeInfo attributeInfo, String value) {
        // Unlike constraint requests, a values request without an attribute is dropped and does
        // not even create the list.
        if (attributeInfo == null) {
            return;
        }
        if (m_valuesRequests == null) {
            m_valuesRequests = new ArrayList();
        }
        int r = VALUES_OFF;
        if (value != null && value.length() > 0) {
            // Only the first character decides: "1", "10" and "true" give VALUES_ALL, "c" or
            // "current" give VALUES_CURRENT_ONLY, and empty, null or any other text gives
            // VALUES_OFF.
            char c = value.charAt(0);
            if (c == '1' || "true".equals(value)) {
                r = VALUES_ALL;
            }
            else if (c == 'c') {
                r = VALUES_CURRENT_ONLY;
            }
        }
        RequestTag ct = new RequestTag(object, attributeInfo, r, value);
        m_valuesRequests.add(ct);
    }
    
    public String toString() {
        return "qValues:" + m_valuesRequests + "; qConstraints:" + m_constraintRequests;
    }
    
    /**
     * One parsed request, holding the object and attribute it targets, the resulting code and the
     * raw text kept for toString; the attribute can be null for constraint requests.
     */
    class RequestTag {
        private final BusObject m_object;
        private final AttributeInfo m_attribute;
        private final int m_request;
        private final String m_orgValue;

        public RequestTag(BusObject object, AttributeInfo attributeInfo, int request, String orgValue) {
            m_object = object;
            m_attribute = attributeInfo;
            m_request = request;
            m_orgValue = orgValue;
        }
        
        AttributeInfo getAttribute() {
            return m_attribute;
        }
        
        BusObject getObject() {
            return m_object;
        }
        
        int getRequest() {
            return m_request;
        }

        public String toString() {
            String txt = m_object.getClass().getName();
            if (m_attribute != null) {
                txt += ":" + m_attribute.getName();
            }
            txt += "=" + m_orgValue + "("+m_request+")";
            return txt;
        }

    }

    public Iterator getConstraintRequests() {
        return (m_constraintRequests==null)
            ? null
            : m_constraintRequests.iterator();
    }

    public Iterator getValuesRequests() {
        return (m_valuesRequests==null)
            ? null
            : m_valuesRequests.iterator();
    }
}
