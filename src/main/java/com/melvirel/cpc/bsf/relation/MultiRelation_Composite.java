package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectArray;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.util.PreFixGenerator;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.Vector;

/**
 * Relation whose related objects are inner objects, stored as child elements named after the
 * relation inside the owner's object data.
 */
public class MultiRelation_Composite extends MultiRelation {
  private static final int STATE_INITIAL = 1;
  private static final int STATE_LOADED  = 2;

  private static MelvirelLogger Logger = MelvirelLogger
      .getMelvirelLogger(MultiRelation_Composite.class);

  private RelationInfo_Composite m_definition;

  private Vector m_localObjects;

  private int    m_state;

  public MultiRelation_Composite(RelationInfo_Composite definition,
      BusObject owner) {
    super(owner);
    m_definition = definition;
    m_state = STATE_INITIAL;
  }

  /**
   * Return an iterator for the related inner objects (load data if necessary)
   * 
   * @return An iterator for the related inner objects
   */
  public BusObjectIterator getObjects() {
    if (m_state == STATE_INITIAL) {
      load();
    }
    return new BusObjectArray(m_localObjects);
  }

  /**
   * Shared by all instances. This class uses it to number child elements that have no seqId at
   * load time, so the numbers keep rising for the life of the process.
   */
  public static int s_seqId = 0;

  /**
   * Add an inner object based on the specified object If a seqId was specified
   * then this will be used. Otherwise a seqId will be generated. This will
   * automatically generate the relationship in the object data and add the
   * loaded object to the internal collection
   * 
   * @param src
   *          The source object
   * @return The inner object added
   */
  public BusObject addObject(BusObject src) {
    return addObject(src, null);
  }

  /**
   * Add an inner object based on the specified object If a seqId was specified
   * then this will be used. Otherwise a seqId will be generated. This will
   * automatically generate the relationship in the object data and add the
   * loaded object to the internal collection
   * 
   * @param src
   *          The source object
   * @param seqId
   *          The seqId to use, or null to generate one
   * @return The inner object added
   */
  public BusObject addObject(BusObject src, String seqId) {
    if (src == null) {
      return src;
    }

    // Load all data
    if (m_state == STATE_INITIAL) {
      load();
    }
    // Test if this object is already included in the collection
    if (m_localObjects.contains(src)) {
      return src;
    }
    // The specified source object must not be an inner object of another object
    if (src.sys_isInnerObject()) {
      throw new IllegalArgumentException(
          "Object is already an inner object (" + src + ")");
    }
    // Make changes to the object data
    getOwner()._changeObject();
    getOwner().getObjectManager()._changeObject(getOwner());

    BusObject newInnerObject;
    try {
      // A generated seqId is one above the highest numeric seqId loaded so far. For example,
      // seqIds "1" and "4" give "5".
      String newSeqId = seqId != null ? seqId : getUniqueSeqId();

      // Make new inner object
      newInnerObject = SingleRelation_Composite.addInnerObject(m_definition.getRelatedClass(),
          m_definition.getName(), newSeqId, src, getOwner());
    } catch (ClassNotFoundException e) {
      BsfRuntimeException runtimeException = new BsfRuntimeException("Could not addObject to relation", e);

      runtimeException.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_ADD_OBJECT_TO_RELATION, e.toString());

      throw runtimeException;
    }

    // Add this to the collection if it is not null
    if (newInnerObject != null) {
      m_localObjects.addElement(newInnerObject);
    }
    return newInnerObject;
  }

  /**
   * Remove an inner object from the collection and delete all relationships
   * 
   * @param object To object to remove
   */
  public void removeObject(BusObject object) {
    // Make changes to the object data
    getOwner()._changeObject();
    // Only a loaded collection is updated
    if (m_state == STATE_LOADED && m_localObjects.contains(object)) {
      m_localObjects.removeElement(object);
      object._makeOuterObject();
    }
    getOwner().getObjectManager()._changeObject(getOwner());
  }

  /**
   * Load all inner objects
   */
  public void load() {
    int state = SingleRelation_Composite.getInnerObjectState(getOwner());

    m_localObjects = getInnerObjectCollection(state);

    m_state = STATE_LOADED;
  }

  protected Vector getInnerObjectCollection(int state) {
    try {
      String objectName = m_definition.getName();
      Class targetClass = m_definition.getRelatedClass();
      m_definition.getAttributeMap();
      Vector objects = new Vector();
      
      int[] nodes = null;
      int[] oldNodes = null;
      // Selects the child elements of the owner data that carry the relation name.
      String match = "fChild<"+objectName+">";      
      
      int oldOD = 0;
      
      nodes = Find.match(getOwner()._getObjectData(), match);
      if (getOwner().isPersistentExisting()) {
        oldOD = getOwner()._getOriginalObjectData();
        oldNodes = Find.match(oldOD, match);
      }   
      
      for (int i=0;i<nodes.length;i++) {
        int node = nodes[i];
        String namespace = Node.getNamespaceURI(node);
        String seqId = Node.getAttributeNS(node, "seqId", namespace);
        // If this object has no seqId we have to generate one
        if (seqId == null) {
          seqId = "" + (++s_seqId);
          // We must ensure that the seqId has a namespace prefix
          String prefix = Node.getPrefix(node);
          // The seqId attribute must be namespace qualified, so a prefix is defined only when the
          // element has none.
          if (prefix == null || prefix.trim().length() == 0) {
            prefix = PreFixGenerator._getPrefixForNamespace(namespace, true);
            // Now add the namespace
            Node.setNSDefinition(node, prefix, namespace);
          }
          // Add the seqId
          Node.setAttributeNS(node, "seqId", namespace, seqId);
        }
        BusObject newBo = SingleRelation_Composite
            .createInnerObject(targetClass, getOwner(), m_definition.getName(), seqId);
        objects.addElement(newBo);
      }

      return objects;
    } catch (Throwable t) {
      BsfRuntimeException runtimeException = new BsfRuntimeException("getInnerObjectCollection failed", t);

      runtimeException.setLocalizableMessage(WsAppServerAlertMessages.GET_INNER_OBJECT_COLLECTION_FAILED);

      throw runtimeException;
    }
  }

  public void unload() {
  }

  @Override
  public void commit() {
  }

  @Override
  public void abort() {
  }

  public String getAttributeName() {
    return m_definition.getName();
  }

  @Override
  public String toString() {
    return "MultiRelation_Composite [state=" + ((m_state == STATE_INITIAL) ? "INITIAL" : "LOADED") + "]";
  }
  
  /**
   * Requires a loaded collection. Non-numeric seqIds are logged at debug and ignored, and an empty
   * collection gives "1".
   */
  private String getUniqueSeqId() {
    long maxSeqIdSoFar = 0;

    for (int i = 0; i < m_localObjects.size(); i++) {
      BusObject innerObject = (BusObject) m_localObjects.elementAt(i);
      int innerObjectData = innerObject._getObjectData();

      String namespace = Node.getNamespaceURI(innerObjectData);

      String seqIdString = Node.getAttributeNS(innerObjectData, "seqId", namespace, null);

      if (seqIdString != null) {
        try {
          long seqIdLong = Long.parseLong(seqIdString);

          if (seqIdLong > maxSeqIdSoFar) {
            maxSeqIdSoFar = seqIdLong;
          }
        } catch (Throwable t) {

          if (Logger.isEnabled(Severity.DEBUG)) {
            Logger.log(Severity.DEBUG, t.getMessage(), t);
          }
        }
      }
    }

    return "" + (maxSeqIdSoFar + 1);
  }

}
