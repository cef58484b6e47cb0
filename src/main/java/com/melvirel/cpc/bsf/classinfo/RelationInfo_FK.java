package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.relation.MultiRelation_FK;
import com.melvirel.cpc.bsf.relation.Relation;
import com.melvirel.cpc.bsf.relation.SingleRelation_FK;

/**
 * class FK relations meta info.
 * 
 */

public class RelationInfo_FK implements RelationInfo, Cloneable {
  /**
   * unique identifier for relation
   */
  private String m_identifier;
  /**
   * name of the relation (the name of the setter method)
   */
  private String m_name;
  /**
   * name of method used to load the value
   */
  private String m_loadMethod;
  /**
   * names of the local attributes which are part of the relation
   */
  private String[] m_localAttributes;
  /**
   * identifier (in class info) for the related object
   */
  private String m_relatedIdentifier;
  /**
   * the name of the related object
   */
  private String m_relatedClassName;
  /**
   * names of the related attributes which are part of the relation
   */
  private String[] m_relatedAttributes;
  /**
   * signals if the local part is the Primary Key (the 1-side of a relation)
   */
  private boolean m_localIsPK;
  /**
   * class referenced by the aggregation
   */
  private Class m_relatedClass;

  /**
   * does nothing else than setting identifier
   */
  public RelationInfo_FK(String identifier) {
    // Only the identifier is set here. The other fields stay null or false until their setters
    // run, so getRelatedClass needs a class name or a class set first.
    m_identifier = identifier;
  }

  /**
   * retrieves name
   */
  public String getName() {
    return m_name;
  }

  /**
   * sets name
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * retrieves local parts of the relation
   */
  public String [] getLocalAttributes() {
    return m_localAttributes;
  }

  /**
   * sets local parts of the relation
   */
  public void setLocalAttributes(String[] localAttributes) {
    m_localAttributes = localAttributes;
  }

  /**
   * retrieves name of method to load the value
   */
  public String getLoadMethod() {
    return m_loadMethod;
  }

  /**
   * sets name of method to load the value
   */
  public void setLoadMethod(String loadMethod) {
    m_loadMethod = loadMethod;
  }

  /**
   * retrieves name of related class
   */
  public String getRelatedClassName() {
    return m_relatedClassName;
  }

  /**
   * sets name of related class
   */
  public void setRelatedClassName(String relatedClassName) {
    m_relatedClassName = relatedClassName;
  }

  /**
   * retrieves class of related class
   */
  public Class getRelatedClass() throws ClassNotFoundException {
    if (m_relatedClass == null) {
      // The related class is resolved by name on first use and cached. A class given through
      // setRelatedClass takes precedence, and the name is then never looked up. An unknown name
      // throws ClassNotFoundException each time, because nothing is cached.
      m_relatedClass = Class.forName(m_relatedClassName);
    }
    return m_relatedClass;
  }

  /**
   * sets the related class
   */
  public void setRelatedClass(Class relatedClass) {
    m_relatedClass = relatedClass;
  }

  /**
   * retrieves the related attributes
   */
  public String [] getRelatedAttributes() {
    return m_relatedAttributes;
  }

  /**
   * sets the related attributes
   */
  public void setRelatedAttributes(String[] relatedAttributes) {
    m_relatedAttributes = relatedAttributes;
  }

  /**
   * retrieves identifier of related class
   */
  public String getRelatedIdentifier() {
    return m_relatedIdentifier;
  }

  /**
   * sets identifier of related class
   */
  public void setRelatedIdentifier(String relatedIdentifier) {
    m_relatedIdentifier = relatedIdentifier;
  }
  
  /**
   * retrieves if local part is the Primary Key (the 1-side of a relation)
   */
  public boolean getLocalIsPK() {
    return m_localIsPK;
  }

  /**
   * sets if local part is the Primary Key (the 1-side of a relation)
   */
  public void setLocalIsPK(boolean localIsPK) {
    m_localIsPK = localIsPK;
  }

  /**
   * retrieves identifier of information
   */
  public String getIdentifier() {
    return m_identifier;
  }

  /**
   * create a relation instance based on this class relation info
   */
  public Relation createInstance(BusObject owner) {
    Relation relation;
    // The 1-side of the relation holds many related objects. A local primary key therefore gives a
    // MultiRelation_FK, and otherwise the owner gets a SingleRelation_FK.
    if (m_localIsPK) {
      relation = new MultiRelation_FK(this, owner);
    } else {
      relation = new SingleRelation_FK(this, owner);
    }
    return relation;
  }

  /**
   * inherit all from RelationInfo
   */
  public RelationInfo inherit() {
    try {
      // The copy is made through clone, so the attribute arrays are not copied and stay shared
      // with this info. The class implements Cloneable, so the null branch exists only because
      // clone declares the checked exception.
      return (RelationInfo) clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }
}
