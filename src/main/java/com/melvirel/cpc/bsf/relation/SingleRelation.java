/*
 * Base for relations to at most one business object, holding it in a field that subclasses read
 * and write through getLocalObject and setLocalObject.
 */
package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;

public abstract class SingleRelation extends Relation {

  private BusObject m_localObject;

  public SingleRelation(BusObject owner) {
    super(owner);
  }

  public BusObject getLocalObject() {
    return m_localObject;
  }

  public BusObject setLocalObject(BusObject localObject) {
    m_localObject = localObject;
    return localObject;
  }

  public abstract BusObject getObject();

}
