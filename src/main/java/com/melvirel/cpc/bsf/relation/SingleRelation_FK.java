/*
 * Resolves a single related object lazily by calling an owner method named in the relation
 * definition, and caches the result in the inherited local object field.
 */
package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_FK;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

import java.lang.reflect.Method;

public class SingleRelation_FK extends SingleRelation {

  private static final int STATE_INITIAL = 1;
  private static final int STATE_LOADED  = 2;

  private RelationInfo_FK m_definition;

  private int             m_state;

  public SingleRelation_FK(RelationInfo_FK definition, BusObject owner) {
    super(owner);
    m_definition = definition;
    m_state = STATE_INITIAL;
  }

  /**
   * Setting an object by hand marks the relation loaded, so a later getObject returns it instead
   * of running load.
   */
  public BusObject setLocalObject(BusObject src) {
    if (m_state == STATE_INITIAL) {
      m_state = STATE_LOADED;
    }
    return super.setLocalObject(src);
  }

  public BusObject getObject() {
    if (m_state == STATE_INITIAL) {
      load();
      m_state = STATE_LOADED;
    }
    return getLocalObject();
  }

  public void load() {
    try {
      Object owner = getOwner();
      // Invokes the owner's public no-argument load method; any failure, including a result that
      // is not a BusObject, is wrapped in a BsfRuntimeException.
      Method method = owner.getClass().getMethod(m_definition.getLoadMethod(), null);
      BusObject object = (BusObject) method.invoke(owner, null);
      setLocalObject(object);
    } catch (Throwable t) {
      BsfRuntimeException runtimeException = new BsfRuntimeException("loadRelatedObject failed", t);
      runtimeException.setLocalizableMessage(WsAppServerAlertMessages.LOAD_RELATED_OBJECT_FAILED);
  
      throw runtimeException;
    }
  }

  public void unload() {
    // setLocalObject switches the state to loaded, so the reset to initial has to follow it.
    setLocalObject(null);
    m_state = STATE_INITIAL;
  }

  public void commit() {
  }

  public void abort() {
    unload();
  }

  @Override
  public String toString() {
    return "SingleRelation_FK [state=" + ((m_state == STATE_INITIAL) ? "INITIAL" : "LOADED") + "]";
  }
}
