/*
 * Base of every relation: keeps the owning business object given to the constructor and declares
 * the load, unload, commit and abort lifecycle.
 */
package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;

public abstract class Relation {

  private BusObject m_owner;

  public Relation(BusObject owner) {
    m_owner = owner;
  }

  protected BusObject getOwner() {
    return m_owner;
  }

  public abstract void load();

  public abstract void unload();

  public abstract void commit();

  public abstract void abort();

}
