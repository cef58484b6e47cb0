/*
 * Exposes an XML-backed bus object whose properties are the child elements of its data node. It
 * also copies that content into another bus object and refuses insert, update and delete.
 * getProperties and getProperty read the node returned by _getObjectData, and _mapIntoObject walks
 * the same node recursively. Class info is built lazily, once for the class, with an empty list of
 * UID elements.
 */
package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;

/**
 * This BusObject can be used to create "OJECT" type from the code.
 */
public class AnonymousBusObject extends CustomBusObject {

	public AnonymousBusObject(BusObjectConfig config){
		super(config);

	}

	/**
	 * The array is sized by getNumChildren, then filled by walking from the first child element
	 * through its next siblings in document order; for example, children <a/><b/> give {"a","b"},
	 * and a repeated element name appears once per occurrence.
	 */
	public String[] getProperties(){
		int element = _getObjectData();
		String[] properties = new String[Node.getNumChildren(element)];
		int child = Node.getFirstChildElement(element);
		int count = 0;
		while(child != 0){
			properties[count++] = Node.getName(child);
			child = Node.getNextElement(child);
		}
		return properties;
	}
	
	/**
	 * The lookup is by element name and goes through _getElement of the parent class.
	 */
	public Object getProperty(String propertyName){
		return _getElement(propertyName);
	}
   
    private static ClassInfo s_classInfo = null;

    public static ClassInfo _getClassInfo()
	{
        // Double-checked lazy creation: the outer check avoids taking the class lock once the info
        // exists, and the inner check stops two threads that both saw null from each creating it.
        if (s_classInfo == null)
		{
            synchronized(AnonymousBusObject.class)
			{
                if(s_classInfo == null){
                    s_classInfo = newClassInfo(AnonymousBusObject.class);
					// An empty UID element array means no element is declared as identifying an
					// instance.
					s_classInfo.setUIDElements(new String[] {});
                }
            }
        }
        return s_classInfo;
    }
    
	public void _mapIntoObject(BusObject object){
		this.mapToBusObject(object,_getObjectData());
	}
	/**
	 * Map content of an xml to custom bus object. Accessable strategy is
	 * with sys_setProperty() protected.
	 * ( a bit recursively )
	 * @param node: root node
	 *
	 */
	private void mapToBusObject(BusObject object, int node) {
		// Leaf elements, those with no element children, are passed to the target's
		// sys_setProperty with 0 as the second argument. Elements with element children are
		// descended into instead, so nesting is flattened: <a><b>1</b></a> sets b on the target,
		// and a itself is never set.
		int child = Node.getFirstChildElement(node);
		while (child != 0) {
			if (Node.getFirstElement(child) == 0) {
				object.sys_setProperty(child, 0);
			} else
				mapToBusObject(object, child);

			child = Node.getNextElement(child);
		}
	}

	/**
	 * Each of the three change hooks throws a BsfRuntimeException with a localizable message built
	 * from the runtime class name, so a subclass reports its own name unless it overrides the
	 * hook.
	 */
	public void onInsert()
	{
		BsfRuntimeException exception = new BsfRuntimeException("Insert operation not supported for " + getClass().getName());
        exception.setLocalizableMessage(WsAppServerAlertMessages.INSERT_OPERATION_NOT_SUPPORTED,getClass().getName());
        throw exception;
	}
	
	public void onUpdate()
	{
		BsfRuntimeException exception = new BsfRuntimeException("Update operation not supported for " + getClass().getName());
        exception.setLocalizableMessage(WsAppServerAlertMessages.UPDATE_OPERATION_NOT_SUPPORTED,getClass().getName());
        throw exception;
	}
	
	public void onDelete()
	{
		BsfRuntimeException exception = new BsfRuntimeException("Delete operation not supported for " + getClass().getName());
        exception.setLocalizableMessage(WsAppServerAlertMessages.DELETE_OPERATION_NOT_SUPPORTED,getClass().getName());
        throw exception;
	}
}
