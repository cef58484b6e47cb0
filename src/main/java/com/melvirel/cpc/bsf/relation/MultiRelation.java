/*
 * Abstract base for relations holding many business objects: subclasses supply an iterator over
 * them plus add and remove operations, with the owner kept by Relation.
 */
package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;

public abstract class MultiRelation extends Relation {


  public MultiRelation(BusObject owner) {
    super(owner);
  }
  
  public abstract BusObjectIterator getObjects();

  public abstract BusObject addObject(BusObject newObject, String proposedSeqId);
  
  public abstract BusObject addObject(BusObject newObject);
  
  public abstract void removeObject(BusObject object);
 
}
