package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectArray;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.BusObjectUID;
import com.melvirel.cpc.bsf.busobject.PersistentUID;
import com.melvirel.cpc.bsf.busobject.exception.BsfInvalidUIDException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helper class for processing bus objects processing logic.
 *
 */
public class ObjectHelper
{
   /** Denote the operations on objects in the iterator. */
   public static final int INSERTED = 0;
   /**
    * These values index the array returned by analyseInnerObjects, so they must stay distinct and
    * lie between 0 and NR_ANALYSIS - 1.
    */
   public static final int DELETED = 1;
   public static final int CHANGED = 2;
   public static final int UNCHANGED = 3;

   /**
    * Size of the analysis result array. It must stay one more than the largest of the four index
    * constants.
    */
   private static final int NR_ANALYSIS = 4;

   private ObjectHelper()
   {

   }

   /**
    * Checks attribute by attribute if two objects are equal.
    *
    * @param object1 The first object.
    * @param object2 The second object.
    *
    * @return If the objects are equal.
    */
   public static boolean objectsAreEqual(BusObject object1, BusObject object2)
   {
      // Identical references, including both null, are equal. Otherwise object1 must be non-null,
      // or getClass throws a NullPointerException.
      if (object1 == object2)
      {
         return true;
      }
      if (object1.getClass() != object2.getClass())
      {
         return false;
      }
      // Attributes are compared through their string property form, so two values that print the
      // same count as equal.
      AttributeInfo[] newObjectAttributes = object2._classInfo().getAttributeInfos2();
      for (int attr = 0; attr < newObjectAttributes.length; attr++)
      {
         AttributeInfo ai = newObjectAttributes[attr];
         String attributeName = ai.getName();
         String sValue1 = object1.getStringProperty(attributeName);
         String sValue2 = object2.getStringProperty(attributeName);
         // Both null counts as equal. Only one null counts as different.
         if (sValue1 != null || sValue2 != null)
         {
            if (sValue1 == null || sValue2 == null)
            {
               return false;
            }
            if (!sValue1.equals(sValue2))
            {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Analyse each inner object and determine if it has been changed or unchanged or deleted or inserted.
    * The analysis is done iterating over the innerObjects in the new bus object and an old copy of the bus
    * object created before modifications in the primary bus object.
    *
    * @param innerObjects Inner objects in the bus object.
    * @param oldInnerObjects Inner objects in old copy of the bus object.
    * @return The analysed objects, indexed by INSERTED, DELETED, CHANGED and UNCHANGED.
    */
   public static BusObjectIterator[] analyseInnerObjects(BusObjectIterator innerObjects,
      BusObjectIterator oldInnerObjects)
   {
      // Example: new {A, B', C} and old {A, B, D} give inserted {C}, deleted {D}, changed {B'} and
      // unchanged {A}. Changed and unchanged entries hold the new object, not the old one.
      BusObjectIterator[] result = new BusObjectIterator[NR_ANALYSIS];
      innerObjects = innerObjects.elements();
      oldInnerObjects = oldInnerObjects.elements();
      // Maps each persistent UID to its new inner object. Matched entries are removed later, so
      // whatever is left over counts as inserted.
      HashMap objects = new HashMap();
      List insertedObjects = new ArrayList();
      List deletedObjects = new ArrayList();
      List changedObjects = new ArrayList();
      List unchangedObjects = new ArrayList();
      while (innerObjects.hasMoreElements())
      {
         BusObject inner = innerObjects.nextElement();
         try
         {
            BusObjectUID uid = new PersistentUID(inner, inner._classInfo().getUIDElements());
            // Two new inner objects with the same UID are rejected, because the map could hold
            // only one of them.
            if (objects.get(uid) != null)
            {
               BsfRuntimeException exception = new BsfRuntimeException("Duplicate entries found for : " +
                  uid.toString());
               exception.setLocalizableMessage(WsAppServerAlertMessages.DUPLICATE_ENTRIES_FOUND, uid.toString());
               throw exception;
            }
            objects.put(uid, inner);
         }
         catch (BsfInvalidUIDException e)
         {
            // An object that has no valid UID yet cannot match an old object, so it is counted as
            // inserted.
            insertedObjects.add(inner);
         }
      }
      while (oldInnerObjects.hasMoreElements())
      {
         BusObject oldInner = oldInnerObjects.nextElement();
         try
         {
            BusObjectUID uid = new PersistentUID(oldInner, oldInner._classInfo().getUIDElements());
            BusObject object = (BusObject) objects.get(uid);
            if (object == null)
            {
               // The old UID is gone from the new list, so the old object counts as deleted.
               deletedObjects.add(oldInner);
               continue;
            }
            // Attributes are taken from the new object's class info, and a class mismatch counts
            // as changed.
            if (ObjectHelper.objectsAreEqual(oldInner, object))
            {
               unchangedObjects.add(object);
            }
            else
            {
               changedObjects.add(object);
            }
            // Removing the match keeps it out of the leftover set that is added to inserted below.
            objects.remove(uid);
         }
         catch (BsfInvalidUIDException e)
         {
            // An old object whose UID cannot be built can never be matched, so it counts as
            // deleted.
            deletedObjects.add(oldInner);
         }
      }
      // Inserted order: objects without a UID first, in iteration order, then the unmatched ones
      // in HashMap order, which is not defined.
      insertedObjects.addAll(objects.values());

      result[DELETED] = new BusObjectArray(deletedObjects);
      result[CHANGED] = new BusObjectArray(changedObjects);
      result[UNCHANGED] = new BusObjectArray(unchangedObjects);
      result[INSERTED] = new BusObjectArray(insertedObjects);
      return result;
   }

   /**
    * Create the object to be passed for insert operation.
    *
    * @param innerObject The source inner object obtained from the bus object.
    * @param innerClass Class of the inner object.
    * @param insertInTransaction Whether to do the simulated insert or not. Input it false
    *        if you do not want to do the simulated operation.
    * @return The created bus object.
    */
   public static BusObject createObjectForInsert(BusObject innerObject, Class innerClass,
      boolean insertInTransaction)
   {
      // The config is NEW_OBJECT here. The insert runs only when the flag is true; otherwise the
      // object is only built.
      BusObjectConfig boc = new BusObjectConfig(innerObject, innerClass, BusObjectConfig.NEW_OBJECT);
      BusObject myChildObjectToInsert = BusObject.sys_createBusObject(innerClass, boc);
      if (insertInTransaction)
      {
         myChildObjectToInsert.insert();
      }
      return myChildObjectToInsert;
   }

   /**
    * Create the object to be passed for update operation.
    *
    * @param innerObject The source inner object obtained from the bus object.
    * @param innerClass Class of the inner object.
    * @param updateInTransaction Whether to do the simulated update or not. Input it false
    *        if you do not want to do the simulated operation.
    * @return The created bus object.
    */
   public static BusObject createObjectForUpdate(BusObject innerObject, Class innerClass,
      boolean updateInTransaction)
   {
      // The config is UPDATE_OBJECT here. The update runs only when the flag is true.
      BusObjectConfig boc = new BusObjectConfig(innerObject, innerClass, BusObjectConfig.UPDATE_OBJECT);
      BusObject myChildObjectToUpdate = BusObject.sys_createBusObject(innerClass, boc);
      if (updateInTransaction)
      {
         myChildObjectToUpdate.update();
      }
      return myChildObjectToUpdate;
   }

   /**
    * Create the object to be passed for delete operation.
    *
    * @param nestedChildObject The source inner object obtained from the bus object.
    * @param nestedClass Class of the inner object.
    * @param deleteInTransaction Whether to do the simulated delete or not. Input it false
    *        if you do not want to do the simulated operation.
    * @return The created bus object.
    */
   public static BusObject createObjectForDelete(BusObject nestedChildObject, Class nestedClass,
      boolean deleteInTransaction)
   {
      // The object is built as LOADED_OBJECT, not as a new object, and the delete runs only when
      // the flag is true.
      BusObjectConfig boc = new BusObjectConfig(nestedChildObject, nestedClass, BusObjectConfig.LOADED_OBJECT);
      BusObject myChildObjectToDelete = BusObject.sys_createBusObject(nestedClass, boc);
      if (deleteInTransaction)
      {
         myChildObjectToDelete.delete();
      }
      return myChildObjectToDelete;
   }
}
