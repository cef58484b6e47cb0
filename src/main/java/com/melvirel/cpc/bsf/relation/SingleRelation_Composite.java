package com.melvirel.cpc.bsf.relation;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_Composite;
import com.melvirel.cpc.bsf.util.PreFixGenerator;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.melvirel.cpc.bsf.wrac.BsfClassLoader;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * Relation whose single related object is an inner object stored as a child element of the owner's
 * data.
 */
public class SingleRelation_Composite extends SingleRelation {

  private static final int STATE_INITIAL = 1;
  private static final int STATE_LOADED  = 2;

  private RelationInfo_Composite m_definition;
  private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BsfClassLoader.class);

  private int m_state;

  public SingleRelation_Composite(RelationInfo_Composite definition, BusObject owner) {
    super(owner);
    m_definition = definition;
    m_state = STATE_INITIAL;
  }

  public BusObject getObject() {
    if (m_state == STATE_INITIAL) {
      load();
    }
    return getLocalObject();
  }

  /**
   * Set the local object. An existing local object is detached and made an
   * outer object again; the specified object is then added as the new inner
   * object
   * 
   * @param src
   *          The new local object
   * @return The new related object
   */
  public BusObject setLocalObject(BusObject src) {
    // The source object must be an outer object
    if ((src != null) && (src.sys_isInnerObject())) {
      throw new IllegalArgumentException(
          "Object is already an inner object (" + src + ")");
    }
    if (m_state == STATE_INITIAL) {
      load();
    }
    // Is this already the local object
    if (getLocalObject() == src) {
      return src;
    }
    // Make changes to the object data
    try {
      getOwner()._changeObject();
      getOwner().getObjectManager()._changeObject(getOwner());
      
      BusObject oldObject = getLocalObject();
      // Is the local object present we must disconnect
      if (oldObject != null) {
        // Detach the old object and make it an outer object
        super.setLocalObject(null);
        oldObject._makeOuterObject();
      }
  
      BusObject newObject = null;
      // We with a not null object create a new local object
      if (src != null) {
        // No seqId is passed, so the new element gets no seqId attribute.
        newObject = addInnerObject(m_definition.getRelatedClass(), m_definition.getName(), null, src, getOwner());
        super.setLocalObject(newObject);
      }
      m_state = STATE_LOADED;
      return newObject;
    } catch (ClassNotFoundException e) {
      
      if (Logger.isEnabled(Severity.ERROR)) {
        Logger.log(Severity.ERROR, e.getMessage(), e);
      }
      
      BsfRuntimeException runtimeException = new BsfRuntimeException("loadRelatedObject failed", e);

      runtimeException.setLocalizableMessage(WsAppServerAlertMessages.LOAD_RELATED_OBJECT_FAILED);

      throw runtimeException;
    }
  }

  public void load() {
    try {
      String match = "fChild<"+m_definition.getName()+">";
      
      int firstInnerObjectData = Find.firstMatch(getOwner()._getObjectData(), match);
      
      BusObject newBo;
      // Find.firstMatch gives 0 when no child matches, which leaves the relation empty but loaded.
      if (firstInnerObjectData == 0) {
        newBo = null;
      } else {
        newBo = createInnerObject(m_definition.getRelatedClass(), getOwner(), m_definition.getName(), null);
      }
      super.setLocalObject(newBo);
      m_state = STATE_LOADED;
    } catch (ClassNotFoundException e) {
     
      if (Logger.isEnabled(Severity.ERROR)) {
        Logger.log(Severity.ERROR, e.getMessage(), e);
      }
     
      BsfRuntimeException runtimeException = new BsfRuntimeException("loadRelatedObject failed", e);

      runtimeException.setLocalizableMessage(WsAppServerAlertMessages.LOAD_RELATED_OBJECT_FAILED);

      throw runtimeException;
    }
  }

  public void unload() {
    super.setLocalObject(null);
    m_state = STATE_INITIAL;
  }

  public void commit() {
  }

  public void abort() {
    unload();
  }

  @Override
  public String toString() {
    return "SingleRelation_Composite [state=" + ((m_state == STATE_INITIAL) ? "INITIAL" : "LOADED") + "]";
  }

  public String getAttributeName() {
    return m_definition.getName();
  }

  /**
   * The inner object shares the outer object's manager and is bound to it by attribute name and
   * seqId.
   */
  static BusObject createInnerObject(Class targetClass, BusObject outerObject, String attributeName,
      String seqId) {
    return BusObject.sys_createBusObject(targetClass,
        new BusObjectConfig(outerObject.getObjectManager(), outerObject, attributeName, seqId));
  }

  /**
   * Without src, an element is created only if none with this name (and seqId) exists yet. With
   * src, src's data is deep cloned and renamed, and src itself is then marked inner. Returns src
   * in both cases.
   */
  static BusObject addInnerObject(Class targetClass, String relationName, String seqId,
      BusObject src, BusObject outerObject) {

    int outerObjectData = outerObject._getObjectData();

    // Should a new segment be created
    int newInnerObjectData;

    if (src == null) {

      int existingInnerObjectData = 0;

      if (seqId == null) {
        existingInnerObjectData = Find.first(outerObjectData, relationName);
      } else {
        String namespaceUri = Node.getNamespaceURI(outerObjectData);
        XPathUtil.registerNamespace(namespaceUri);
        String nspref = XPathUtil.getAssociatedBinding(namespaceUri);
        // For example, binding "ns", relation "item" and seqId "3" give ns:item[@ns:seqId="3"].
        String match = nspref + ":" + relationName + "[@" + nspref + ":" + "seqId" + "=\""
            + seqId + "\"]";
        existingInnerObjectData = XPathUtil.firstMatch(outerObjectData, match);
      }
      // Only create when not exists
      if (existingInnerObjectData == 0) {
        newInnerObjectData = Node.getDocument(outerObjectData).createElement(relationName);
      } else {
        newInnerObjectData = 0;
      }
    } else {
      newInnerObjectData = Node.clone(src._getObjectData(), true);
      Node.setName(newInnerObjectData, relationName);
    }

    if (newInnerObjectData != 0) {
      // Add the sequence id if specified
      if (seqId != null) {
        String namespace = Node.getNamespaceURI(newInnerObjectData);
        // We must ensure that the seqId has a namespace prefix
        String prefix = Node.getPrefix(newInnerObjectData);
        if (prefix == null || prefix.trim().length() == 0) {
          prefix = PreFixGenerator._getPrefixForNamespace(namespace, true);
          // Now add the namespace
          Node.setNSDefinition(newInnerObjectData, prefix, namespace);
        }
        // Add the seqId
        Node.setAttributeNS(newInnerObjectData, "seqId", namespace, seqId);
      }
      Node.appendToChildren(newInnerObjectData, outerObjectData);
    }
    if (src != null) {
      // Mark as inner object by the specified source object
      src._makeInnerObject(outerObject, relationName, seqId);
    }
    return src;
  }

  /**
   * Returns 2 for persistent existing, 1 for persistent new and 3 otherwise. Existing is tested
   * first.
   */
  static int getInnerObjectState(BusObject outerObject) {
    if (outerObject.isPersistentExisting()) {
      return 2;
    } else if (outerObject.isPersistentNew()) {
      return 1;
    }
    return 3;
  }

  static void deleteInnerObject(BusObject oldObject) {
    if (oldObject != null) {
      int innerObjectData = oldObject._getObjectData();
      // Remove the object from the object data
      Node.unlink(innerObjectData);
      // Delete the old object data
      Node.delete(innerObjectData);
      innerObjectData = 0;
      oldObject = null;
    }
  }
}
