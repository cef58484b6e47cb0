/*
 * Holds the values that describe one object change: the business object, its IContainerInstance
 * state code, the tuple, the old and new node handles, and the request tags. They are stored
 * exactly as passed to the constructor and returned unchanged; nothing is checked, so a state
 * outside 1 to 3 or zero node handles are kept as given.
 */
package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BusObject;

public class InstanceContainerImpl implements IContainerInstance {

    private BusObject m_object;
    private int m_state;
    private int m_tuple;
    private int m_oldNode;
    private int m_newNode;
    private final RequestTags m_requestTags;
    
    public InstanceContainerImpl(BusObject object, int state, int tuple, int oldNode, int newNode, RequestTags requestTags) {
         m_object = object;
         m_state = state;
         m_tuple = tuple;
         m_oldNode = oldNode;
         m_newNode = newNode;
         m_requestTags = requestTags;         
        
    }

    public BusObject getBusObject() {
        return m_object;
    }

    public int getNewNode() {
        return m_newNode;
    }

    public int getOldNode() {
        return m_oldNode;
    }

    public int getState() {
        return m_state;
    }

    public int getTuple() {
        return m_tuple;
    }

    public RequestTags getRequestTags() {
        return m_requestTags;
    }
}
