/*
 * Tracks a one-to-many relation whose members are found by comparing foreign key attributes. Until
 * the first getObjects call, adds and removes are only queued in two UID-keyed tables. load then
 * fetches candidates through a reflected owner method, keeps those whose keys match the owner, and
 * replays the queues onto the loaded table. After loading, changes go straight into that table,
 * and unload or abort drop everything and return to the initial state.
 */
package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectArray;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.BusObjectUID;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_FK;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

public class MultiRelation_FK extends MultiRelation {
  private static final int STATE_INITIAL = 1;
  private static final int STATE_LOADED  = 2;

  /**
   * Loaded members keyed by UID; null until load runs.
   */
  private Hashtable        m_localObjects;
  /**
   * Pending adds and removes made before loading, keyed by UID and created lazily; addObject and
   * removeObject cancel each other, so a UID is never in both.
   */
  private Hashtable        m_addObjects;
  private Hashtable        m_removeObjects;

  private static MelvirelLogger Logger = MelvirelLogger
      .getMelvirelLogger(MultiRelation_FK.class);
  
  private RelationInfo_FK m_definition;

  private int             m_state;

  public MultiRelation_FK(RelationInfo_FK definition, BusObject owner) {
    super(owner);
    m_definition = definition;
    m_state = STATE_INITIAL;
  }

  /**
   * Return an iterator for the related objects (load data if necessary)
   * 
   * @return An iterator for the related objects
   */
  public BusObjectIterator getObjects() {
    // load does not set the state itself, so it is set here; after this first call the table is
    // served without reloading.
    if (m_state == STATE_INITIAL) {
      load();
      m_state = STATE_LOADED;
    }
    return new BusObjectArray(m_localObjects);
  }

  /**
   * Add a related object based on the specified object This will automatically
   * set the relationship at loading
   * 
   * @param src
   *          The source object
   * @return The object added
   */
  public BusObject addObject(BusObject src) {
    return addObject(src, null);
  }

  /**
   * Add a related object based on the specified object This will automatically
   * set the relationship at loading
   * 
   * @param src
   *          The source object
   * @param seqId not used
   * @return The object added
   */
  public BusObject addObject(BusObject src, String seqId) {
    // src must be non-null, as its UID is read at once; seqId is ignored.
    BusObjectUID uid = src._getUID();

    if (m_state == STATE_LOADED) {
      if (!m_localObjects.containsKey(uid)) {
        m_localObjects.put(uid, src);
      }
    } else {
      // Adding an object that is queued for removal just cancels the removal rather than queuing
      // an add.
      if ((m_removeObjects != null) && (m_removeObjects.containsKey(uid))) {
        m_removeObjects.remove(uid);
      } else {
        if (m_addObjects == null) {
          m_addObjects = new Hashtable();
        }
        if (!m_addObjects.containsKey(uid)) {
          m_addObjects.put(uid, src);
        }
      }
    }
    // The change is reported for the related object, not for the owner.
    src.getObjectManager()._changeObject(src);
    return src;
  }

  /**
   * Remove a related object (this does not delete the remote object)
   * 
   * @param object
   *          To object to remove
   */
  public void removeObject(BusObject object) {
    BusObjectUID uid = object._getUID();
    if (m_state == STATE_LOADED) {
      m_localObjects.remove(uid);
    } else {
      // Mirror of addObject: removing a queued add cancels it.
      if ((m_addObjects != null) && (m_addObjects.containsKey(uid))) {
        m_addObjects.remove(uid);
      } else {
        if (m_removeObjects == null) {
          m_removeObjects = new Hashtable();
        }
        if (!m_removeObjects.containsKey(uid)) {
          m_removeObjects.put(uid, object);
        }
      }
    }
    object.getObjectManager()._changeObject(object);
  }

  /**
   * Load all objects and compare foreign key.
   */
  public void load() {
    // Worked example: loaded A and B with matching keys, a queued add C and a queued remove B give
    // the table {A, C}; both queues are then cleared.
    BusObjectIterator it = loadRelatedObjects();
    m_localObjects = new Hashtable();
    while (it.hasMoreElements()) {
      BusObject bo = it.nextElement();
      if (checkFK(bo)) {
        m_localObjects.put(bo._getUID(), bo);
      }
    }
    if (m_addObjects != null) {
      for (Enumeration e = m_addObjects.keys(); e.hasMoreElements();) {
        BusObjectUID uid = (BusObjectUID) e.nextElement();
        m_localObjects.put(uid, m_addObjects.get(uid));
      }
      m_addObjects = null;
    }
    if (m_removeObjects != null) {
      for (Enumeration e = m_removeObjects.keys(); e.hasMoreElements();) {
        BusObjectUID uid = (BusObjectUID) e.nextElement();
        m_localObjects.remove(uid);
      }
      m_removeObjects = null;
    }
  }

  private BusObjectIterator loadRelatedObjects() {
    try {
      Object owner = getOwner();
      // Calls the owner's public no-argument method named by the definition; any failure,
      // including a result that is not a BusObjectIterator, is logged at FATAL and rethrown
      // wrapped.
      Method method = owner.getClass().getMethod(m_definition.getLoadMethod(),
          null);
      return (BusObjectIterator) method.invoke(owner, null);
    } catch (Throwable t) {
      if (Logger.isEnabled(Severity.FATAL)) {
        Logger.log(Severity.FATAL, t.getMessage(), t);
      }
      
      BsfRuntimeException runtimeException = new BsfRuntimeException("loadRelatedObjects failed", t);

      runtimeException.setLocalizableMessage(WsAppServerAlertMessages.LOAD_RELATED_OBJECTS_FAILED);

      throw runtimeException;
    }
  }
  
  /**
   * Local and related attribute names are paired by index, and an empty list matches every object.
   * A null remote value always fails, and so does a remote "42" against a local "43" or a null
   * local value.
   */
  private boolean checkFK(BusObject bo) {
    String[] lfk = m_definition.getLocalAttributes();
    String[] rfk = m_definition.getRelatedAttributes();
    for (int i = 0; i < lfk.length; i++) {
      String pRemote = bo._getElement(rfk[i]);
      if (pRemote == null) {
        return false;
      }
      String pLocal = getOwner()._getElement(lfk[i]);
      if (!pRemote.equals(pLocal)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void unload() {
    m_localObjects = null;
    m_addObjects = null;
    m_removeObjects = null;
    m_state = STATE_INITIAL;
  }

  @Override
  public void commit() {
    // When still unloaded, committing discards the queued adds and removes; a loaded table is
    // kept.
    if (m_state == STATE_INITIAL) {
      m_addObjects = null;
      m_removeObjects = null;
    }
  }

  @Override
  public void abort() {
    unload();
  }

  @Override
  public String toString() {
    return "MultiRelation_FK [state=" + ((m_state == STATE_INITIAL) ? "INITIAL" : "LOADED") + "]";
  }
  
}
