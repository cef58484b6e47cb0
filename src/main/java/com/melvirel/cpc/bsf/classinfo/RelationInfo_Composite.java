/*
 * Holds the configuration of a composite relation and builds relation instances from it.
 * createInstance chooses a multi- or single-occurrence composite relation from the
 * multi-occurrence flag and passes this object to it, and inherit hands subclasses a shallow
 * clone.
 */
package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.relation.MultiRelation_Composite;
import com.melvirel.cpc.bsf.relation.Relation;
import com.melvirel.cpc.bsf.relation.SingleRelation_Composite;

public class RelationInfo_Composite implements RelationInfo, Cloneable
{
  private String m_identifier;
	private String m_name;
	private String m_relatedClassName;
	private Class m_relatedClass;
	private boolean m_isMultiOcc;
	private String [][]m_attributeMap;
	
  public RelationInfo_Composite(String identifier)
  {
    m_identifier=identifier;
  }

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name=name;
	}

	public String getRelatedClassName()
	{
		return m_relatedClassName;
	}

	public void setRelatedClassName(String relatedClassName)
	{
		m_relatedClassName=relatedClassName;
	}

	/**
	 * Resolves the class name with Class.forName on the first call and caches the result; a class
	 * set directly skips the lookup, and later name changes do not replace a cached class.
	 */
	public Class getRelatedClass()
		throws ClassNotFoundException
	{
		if (m_relatedClass == null)
			m_relatedClass=Class.forName(m_relatedClassName);
			
		return m_relatedClass;
	}
	
	public void setRelatedClass(Class relatedClass)
	{
		m_relatedClass=relatedClass;
	}
	
	public String getIdentifier()
	{
		return m_identifier;
	}

	public boolean isMultiOcc()
	{
		return m_isMultiOcc;
	}

	public void setMultiOcc(boolean isMultiOcc)
	{
		m_isMultiOcc=isMultiOcc;
	}

	public Relation createInstance(BusObject busObject)
	{
		Relation relation;
		// For example, after setMultiOcc(true) every later call returns a MultiRelation_Composite.
		if (m_isMultiOcc)
			relation=new MultiRelation_Composite(this,busObject);
		else
			relation=new SingleRelation_Composite(this,busObject);
		return relation;
	}

	public String [][]getAttributeMap()
	{
		return m_attributeMap;
	}
	
	public void setAttributeMap(String [][]attributeMap)
	{
		m_attributeMap=attributeMap;
	}
	
  public RelationInfo inherit()
  {
    try
    {
      // Object.clone copies fields shallowly, so the clone shares the attribute map array; because
      // the class implements Cloneable, the catch is not reached.
      return (RelationInfo)clone();
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }
}
