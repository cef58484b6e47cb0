package com.melvirel.cpc.bsf.busobject;

import com.melvirel.bre.engine.RuleEngine;
import com.melvirel.bre.engine.RuleSession;
import com.melvirel.bre.engine.TriggerEvents;
import com.melvirel.bre.engine.XObject;
import com.melvirel.bre.engine.exception.RuleExecutionException;
import com.melvirel.cpc.bsf.breclient.RuleEngineManager;
import com.melvirel.cpc.bsf.breclient.XObjectImpl;
import com.melvirel.cpc.bsf.busobject.exception.BsfEventException;
import com.melvirel.cpc.bsf.busobject.exception.BsfInvalidUIDException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectState;
import com.melvirel.cpc.bsf.busobject.internal.PropertyAccess;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo;
import com.melvirel.cpc.bsf.classinfo.RelationInfo_FK;
import com.melvirel.cpc.bsf.classinfo.exception.CustomizeClassInfoException;
import com.melvirel.cpc.bsf.classinfo.exception.NoClassInfoException;
import com.melvirel.cpc.bsf.classinfo.exception.NoRelationInfoException;
import com.melvirel.cpc.bsf.event.AfterAbortObjectEvent;
import com.melvirel.cpc.bsf.event.AfterCommitObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeAbortObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeCommitObjectEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.IAfterAbortObjectListener;
import com.melvirel.cpc.bsf.event.IAfterCommitObjectListener;
import com.melvirel.cpc.bsf.event.IBeforeAbortObjectListener;
import com.melvirel.cpc.bsf.event.IBeforeCommitObjectListener;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.event.access.AccessHandler;
import com.melvirel.cpc.bsf.event.change.AttributeChangeHandler;
import com.melvirel.cpc.bsf.event.constraint.ConstraintHandler;
import com.melvirel.cpc.bsf.event.initialize.InitializeHandler;
import com.melvirel.cpc.bsf.metadata.UnsignedInt;
import com.melvirel.cpc.bsf.relation.MultiRelation;
import com.melvirel.cpc.bsf.relation.Relation;
import com.melvirel.cpc.bsf.relation.SingleRelation;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.types.UnsignedByte;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;
import com.eibus.xml.xpath.XPath;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

 /**
  * This is the root class for all business objects. The attributes of a {@link BusObject}
  * are held as an XML node tree in its {@link BusObjectState}. The typed getters and setters
  * of this class read and write the attribute elements of that tree.
  *
  * <p>
  * The constructor {@link #BusObject(BusObjectConfig)} is mainly of technical necessity; new
  * objects are created through {@link #sys_createBusObject(Class, BusObjectConfig)}.
  * </p>
  */
 public abstract class BusObject {
     private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BusObject.class);
     /**
      * Operation mode constant for {@link #sys_setProperty(int, int)}, specifying to ignore
      * generation of events.
      */
     public final static int IGNORE_EVENTS = 0x1;

     /**
      * Operation mode constant for {@link #sys_setProperty(int, int)}, specifying to ignore
      * set property of object transactionally.
      */
     public final static int IGNORE_TRANSACTION = 0x2;

     /**
      * Operation mode constant for {@link #sys_setProperty(int, int)}, specifying to ignore
      * constraints on property.
      */
     public final static int IGNORE_CONSTRAINTS = 0x4;

     /**
      * Access mode constant for {@link #sys_setAccess(String, int)}, specifying unspecified access.
      */
     public final static int ACCESS_UNDEFINED = 0;

     /**
      * Access mode constant for {@link #sys_setAccess(String, int)}, specifying no access, i.e. the
      * accessed property is not displayed nor used. Same value as {@link #ACCESS_HIDE}.
      */
     public final static int ACCESS_NO = 1;

     /**
      * Access mode constant for {@link #sys_setAccess(String, int)}, specifying hidden access, i.e.
      * the accessed property is hidden nor used.
      */
     public final static int ACCESS_HIDE = 1;

     /**
      * Access mode constant for {@link #sys_setAccess(String, int)}, specifying read-only access,
      * i.e. the accessed property is disabled, but data shown.
      */
     public final static int ACCESS_READ = 2;

     /**
      * Access mode constant for {@link #sys_setAccess(String, int)}, specifying read-write access,
      * i.e. the accessed property is really used and modified.
      */
     public final static int ACCESS_READWRITE = 3;

     /**
      * Display mode constant for {@link #_setBsfDisplayMode(String, int)}, specifying to display a
      * property.
      */
     public final static int DISPLAY_SHOW = 1;

     /**
      * Display mode constant for {@link #_setBsfDisplayMode(String, int)}, specifying not to display
      * a property.
      */
     public final static int DISPLAY_HIDE = 2;

     /** Attribute for messages with informal information. */
     private final static String MSG_INFO = "msg-info";

     /** Attribute for messages with warning type information. */
     private final static String MSG_WARNING = "msg-warning";

     /** Attribute for holding old values of modified {@link BusObject} attributes */
     private final static String OLD_VALUE = "prevVal";

     /**
      * Represents the current {@link BusObjectManager}
      */
     private BusObjectManager m_objectManager;

     /**
      * Gets incremented for each created business object; is used for distinguishing
      * objects in trace messages
      */
     private static int s_objectCounter = 0;

     /** Uniquely identifies this {@link BusObject} while in memory */
     private int m_objectCounter = ++s_objectCounter;

     /** Maintains class specific meta information */
     private ClassInfo m_classInfo;

     /** Hashtable holding all used {@link Relation}s instances */
     private Hashtable m_relations;

     /** Unique identifier of this {@link BusObject}, puid or tuid */
     private BusObjectUID m_uid;

     /** The setting of the uri binding.*/
     private String _uriBinding;

     /**
      * See {@link #getSetterMode()} for further information.
      */
     protected static final int SETTERMODE_NORMAL = 0x00;   // for internal use only

     /**
      * See {@link #getSetterMode()} for further information.
      */
     protected static final int SETTERMODE_IGNOREEVENTS = IGNORE_EVENTS << 1;

     /**
      * See {@link #getSetterMode()} for further information.
      */
     protected static final int SETTERMODE_IGNORECONSTRAINTS = 0x04;

     /**
      * See {@link #getSetterMode()} for further information.
      */
     protected static final int SETTERMODE_IGNORETRANSACTION = 0x10;

     /**
      * See {@link #getSetterMode()} for further information.
      */
     protected static final int SETTERMODE_AFTERLOAD = 0x10;

     /**
      * Indicates if events, constraints and/or the transaction are to be bypassed when a property
      * is changed. Combination of the SETTERMODE_ flags:<ul>
      *   <li>{@link #SETTERMODE_NORMAL}: normal property setting.</li>
      *   <li>{@link #SETTERMODE_IGNOREEVENTS}: no change events.</li>
      *   <li>{@link #SETTERMODE_IGNORECONSTRAINTS}: no constraint checks.</li>
      *   <li>{@link #SETTERMODE_IGNORETRANSACTION}: the change is not registered in the transaction.</li>
      * </ul>
      */
     private int m_setterMode;

     /** Tuple's data judged for default (taken from initial element of restriction) */
     protected static final String MODE_DEFAULT = "default";

     /** {@link #MODE_DEFAULT}'s attribute of tuple's for data judged for default (taken from initial element of restriction) */
     public static final String M_ATTR_MODE = "mode";

     /** {@link #M_ATTR_MODE}'s value when data mismatches restriction */
     public static final String MODE_ERROR = "error";

     /** Attribute of messages specifying a cause/source of conflict */
     public static final String SEQ_ID = "seqId";

     /** There are internal errors set outside of BusObject sources. Find them by searching for this */
     public static final String X_INTERNAL = "internal";

     private static final int s_setMode = 0;

     /**
      * The state representing the current, the old and the before commit objects data
      * plus its according logical state.
      */
     protected BusObjectState m_objectState;

     /**
      * When this {@link BusObject} belongs to another one as its inner object or objects
      * this is referencing the outer one. Otherwise {@link #m_outerObject} is <code>null</code>
      * and this {@link BusObject} is a top level business object.
      */
     private BusObject m_outerObject;

     /** Stores the ClassInfo objects */
     private static final Hashtable s_classInfos = new Hashtable();

     /**
      * Stores the choice node, holds the choice elements referenced by valuesRef attributes
      */
     private NodeObject m_choiceNode;

     /**
      * trigger events
      */
     private static final EventTrigger[] s_insertTrigger = new EventTrigger[] { StdTriggers.INSERT_OBJECT };
     private static final EventTrigger[] s_updateTrigger = new EventTrigger[] { StdTriggers.UPDATE_OBJECT };
     private static final EventTrigger[] s_deleteTrigger = new EventTrigger[] { StdTriggers.DELETE_OBJECT };
     private static final EventTrigger[] s_loadTrigger = new EventTrigger[] { StdTriggers.LOAD_OBJECT };
     private static final EventTrigger[] s_validateConstraintTrigger = new EventTrigger[] { StdTriggers.VALIDATE_CONSTRAINTS };

     /** Attribute identifying which property should be hidden or readonly */
     private static final String ACCESS = "access";

     /**
      * Attribute of a property referencing its choices.
      * Inner objects use the outermost object's choice node.
      */
     private static final String CHOICES = "valuesRef";

     /** {@link #CHOICES}'s attribute for identifying values */
     private static final String CHOICES_REF = "valuesID";

     /**
      * The attribute name of the message which should be saved if an error occurred.
      */
     private static final String MSG_ERROR = "crMsg";

     /**
      * The attribute name of the message type which should be saved if something was written to it.
      */
     private static final String MSG_CATEGORY = "crType";

     /**
      * The values written to the crType attribute.
      */
     private static final String MSG_CAT_ERROR = "E";
     private static final String MSG_CAT_INFO   = "I";
     private static final String MSG_CAT_WARNING = "W";

     /**
      * The null marker is the attribute null="true". _isNull accepts only exactly "true".
      */
     private static final String ATTR_NULL = "null";
     private static final String ATTR_NULL_TRUE = "true";

     // -----------------------------------------------------------------------------------
     //                        INSTANTIATION AND (INTERNAL) INITIALIZATION
     // -----------------------------------------------------------------------------------

     public enum BusObjectOperation {
         INSERT, UPDATE, DELETE, UNKNOWN
     }

     /**
      * Constructor for the BusObject.
      *
      * @throws BsfRuntimeException
      *             Root tag or namespace missing for object
      */
     protected BusObject (BusObjectConfig busObjectConfig) {
         int objectData = 0;
         int objectType;
         String tagName = null;
         String namespaceURI = null;

         /* Initializing the object state to the given state in configuration */
         _setObjectManager(getObjectManager(busObjectConfig));
         // The object manager is set before the null check, because getObjectManager(config) falls
         // back to BSF's manager for a null configuration. ClassInfo comes from the shared
         // per-class cache.
         m_classInfo = _getClassInfo(this.getClass());

         if (busObjectConfig == null) {
             // A null configuration means a new object whose data is generated below.
             busObjectConfig = BusObjectConfig.NEW;
         }

         objectType = busObjectConfig._getObjectType();

         /* type 4: inner object, the data resides in the outer object */
         if (objectType == BusObjectConfig.INNER_OBJECT) {
             // An inner object shares the outer object's state and is located in it by element
             // name and sequence id. It has no data of its own.
             m_objectState = new BusObjectState(
                     busObjectConfig._getInnerObjectName(),
                     busObjectConfig._getInnerObjectSeqId(),
                     busObjectConfig._getOuterObject().m_objectState
                     );
             m_outerObject = busObjectConfig._getOuterObject();
         } else {
             objectData = busObjectConfig._getObjectData();
             // Data 0 means no XML was supplied. An element is created from the tag and namespace
             // registered for the class; a missing registration aborts construction with
             // BsfRuntimeException.
             if (objectData == 0) {
                 /* no data specified generate data for object type on demand*/
                 try {
                     tagName = ClassRegistry.getTagForClassName(this.getClass().getName());
                 } catch (BsfClassRegistryException bcre) {
                     if(Logger.isEnabled(Severity.ERROR)){
                         Logger.log(Severity.ERROR, bcre);
                     }
                     BsfRuntimeException exception = new BsfRuntimeException("No root tag found for object",
                     bcre);
                     exception.setLocalizableMessage(WsAppServerAlertMessages.NO_ROOT_TAG_FOUND, bcre);
                     throw exception;
                 }

                 try {
                     namespaceURI = ClassRegistry.getNamespaceByClassName(this.getClass().getName());
                 } catch (BsfClassRegistryException bcre) {
                     if(Logger.isEnabled(Severity.ERROR)){
                         Logger.log(Severity.ERROR, bcre);
                     }
                     BsfRuntimeException exception = new BsfRuntimeException("No namespace found for object",
                     bcre);
                     exception.setLocalizableMessage(WsAppServerAlertMessages.NO_NAMESPACE_FOUND, bcre);
                     throw exception;
                 }
                 objectData = BSF.getXMLDocument().createElementNS(tagName,null,null,namespaceURI,0);
             }
             m_objectState = new BusObjectState(
                     objectData,
                     busObjectConfig._getOrgObjectData(),
                     objectType
                     );
             m_outerObject = null;
         }

         // The UID is built after the state, because PersistentUID reads the UID element values
         // from the object data.
         if (isPersistentExisting()) {
             try {
                 // Only persistent existing objects get a PersistentUID. If their UID values are
                 // invalid, the object still gets a TransientUID instead of failing.
                 _setUID(new PersistentUID(this, _classInfo().getUIDElements()));
             } catch (BsfInvalidUIDException e) {
                 /* UID attributes are not valid, fall back to a transient UID */
                 _setUID(new TransientUID(this));
             }
         } else {
             _setUID(new TransientUID(this));
         }

         /* raise the AfterLoad event if requested by the configuration */
         if (busObjectConfig.getApplyAfterLoad()) {
             // AfterLoad listeners run last, when state and UID are in place. A listener failure
             // leaves the constructor as BsfEventException.
             notifyAfterLoad();
         }
     }
     protected void _setUID(BusObjectUID uid) {
         m_uid = uid;
     }

     /////////////////////////////////////////////////////////
     //     DYNAMIC BUS OBJECT I/O AND CONSTRUCTION         //
     /////////////////////////////////////////////////////////


     /**
      * Provides {@link BusObject}'s {@link ClassInfo} object for apply- and access-operations
      */
     public ClassInfo _classInfo() throws com.melvirel.cpc.bsf.classinfo.exception.NoClassInfoException {
         return m_classInfo;
     }

     /**
      * Gets the cached {@link ClassInfo} of the given class, loading it on first use.
      *
      * @param classs
      *            The {@link BusObject} specific class to get a {@link ClassInfo} for.
      * @return The {@link ClassInfo} for the given class
      */
     public static ClassInfo _getClassInfo(Class classs) {
         // Unlocked lookup first. On a miss the class object itself is the lock, so different
         // classes can load their ClassInfo in parallel.
         ClassInfo classInfo =  (ClassInfo) s_classInfos.get(classs);

         if (classInfo == null) {
             synchronized (classs) {
                 classInfo = loadClassInfo(null, classs);
             }
         }
         return classInfo;
     }

     /**
      * An immediate load of the ClassInfo of a business object class.<br>
      * Calls the static _getClassInfo method of the class and, if present, its static
      * customizeClassInfo method, and caches the result.
      * @param classInfo Ignored; the cached or newly loaded one is returned.
      * @param clazz The class which we want to deal with.
      * @return The ClassInfo fetched or created.
      */
     public static ClassInfo loadClassInfo(ClassInfo classInfo, Class clazz) {
         String customizeClassInfoMethod;
         try {
             // The cache is checked again because _getClassInfo calls this under a lock after an
             // unlocked lookup. A thread that waited on the lock takes the instance stored by the
             // first thread. The classInfo argument is always overwritten.
             classInfo = (ClassInfo) s_classInfos.get(clazz);
             if(classInfo != null){
                 return classInfo;
             }
             /* calls the static method returning the associated class info */
             java.lang.reflect.Method getClassInfo = clazz.getMethod("_getClassInfo", null);
             // Needs a public static no-argument _getClassInfo, which getMethod also finds when
             // inherited. Any failure here, including a null class, becomes NoClassInfoException
             // naming the class or "null".
             classInfo = (ClassInfo) getClassInfo.invoke(null, null);

             /* optional static method for customizing the class info */
             customizeClassInfoMethod = "customizeClassInfo";
         } catch (Throwable t) {
             /* Problems: Class may not be used or constructor inaccessible */
             NoClassInfoException exception = new NoClassInfoException(
                     "Cannot get ClassInfo object for class " + (clazz == null ? "null" : clazz.getName()) + " (" + t.toString() + ")", t);
             exception.setLocalizableMessage(WsAppServerAlertMessages.NO_CLASSINFO, (clazz == null ? "null" : clazz.getName()), t.toString());
             throw exception;
         }

         Method m = null;
         try {
             // getDeclaredMethod looks only at this class, so a customizeClassInfo declared in a
             // superclass is not applied. The method must take exactly one ClassInfo and be
             // static.
             m = clazz.getDeclaredMethod(customizeClassInfoMethod, new Class[] { ClassInfo.class });
             if ((m.getModifiers() & Modifier.STATIC) != 0)
                 m.invoke(null, new Object[] { classInfo });
             else {
                 CustomizeClassInfoException exception = new CustomizeClassInfoException("Method '" + customizeClassInfoMethod + "' in class '" + clazz.getName() + "' must be static");
                 exception.setLocalizableMessage(WsAppServerAlertMessages.CUSTOMIZE_CLASS_INFO_METHOD_NOT_STATIC, customizeClassInfoMethod, clazz.getName());
                 throw exception;
             }
         } catch(NoSuchMethodException e) {
             // no customization defined
         } catch (CustomizeClassInfoException e) {
             // Rethrown as is, so the "must be static" exception is not wrapped again by the
             // generic handler below.
             throw e;
         } catch (java.lang.Throwable t) {
             // Any failure inside the customization also surfaces as CustomizeClassInfoException,
             // and nothing is cached for the class.
             CustomizeClassInfoException exception = new CustomizeClassInfoException("Invoking '" + customizeClassInfoMethod + "' on class '" + clazz.getName() + "' failed",
                     t);
             exception.setLocalizableMessage(WsAppServerAlertMessages.CUSTOMIZE_CLASS_INFO_METHOD_INVOKE_FAILED, customizeClassInfoMethod, clazz.getName());
             throw exception;
         }

         // afterLoadClassInfo runs after customization and before caching, so the cache only ever
         // holds finished instances.
         classInfo.afterLoadClassInfo();
         /* cache this instance */
         s_classInfos.put(clazz, classInfo);
         return classInfo;
     }

     protected static ClassInfo newClassInfo(Class clazz) {
         return new ClassInfo(clazz);
     }

     /**
      * Inserts this object: checks access and constraints, executes the constraint rules
      * and raises the insert events. Errors are reported as exceptions.
      */
     public void insert() {
         /* use a general error handler */
         _insertWithValidate(com.melvirel.cpc.bsf.event.constraint.ExceptionErrorHandler.getHandler(this));
     }

     /**
      * The order must be kept: permission check, BeforeInsert listeners, access check,
      * constraints, constraint rules, onInsert, state change, AfterInsert listeners. Returns false
      * when the constraints fail. The BeforeInsert listeners have then already run, but the state
      * is not moved to inserted.
      */
     public boolean _insertWithValidate(com.melvirel.cpc.bsf.event.constraint.IErrorHandler errorHandler) {

         /* Raise event handler to bind needed stuff before the object getting inserted */
         m_objectState.isInsertAllowed();

         notifyBeforeInsert();

         /* Now modify the state, the following order must be kept */
         _checkUpdateAccess(s_insertTrigger);
         if (!doValidateConstraints(s_insertTrigger, false, errorHandler)) {
             return false;
         }

         // Constraint rules run after validation and before onInsert. A rule failure throws before
         // the state changes.
         executeRules("constraint", TriggerEvents.INSERT);

         notifyInsert();

         // The state moves only after onInsert succeeded.
         m_objectState.onInsert();

         notifyAfterInsert();

         return true;
     }

     /**
      * Updates this object: checks access and constraints, executes the constraint rules
      * and raises the update events. Errors are reported as exceptions.
      */
     public void update() {
         /* use a general error handler */
         _updateWithValidate(com.melvirel.cpc.bsf.event.constraint.ExceptionErrorHandler.getHandler(this));
     }


     public boolean _updateWithValidate(com.melvirel.cpc.bsf.event.constraint.IErrorHandler errorHandler) {

         /* Raise event handler to bind needed stuff before the object getting updated */
         m_objectState.isUpdateAllowed();
         notifyBeforeUpdate();

         /* Now modify the state, the following order must be kept */
         _checkUpdateAccess(s_updateTrigger);
         if (!doValidateConstraints(s_updateTrigger, false, errorHandler)) {
             return false;
         }

         executeRules("constraint", TriggerEvents.UPDATE);

         notifyUpdate();

         // onUpdate is always called, but the state is moved only when there are pending changes.
         if (m_objectState.hasPendingChanges()) {
             m_objectState.onUpdate();
         }

         notifyAfterUpdate();

         return true;
     }


     /**
      * Deletes this object: checks access and object constraints, executes the constraint rules
      * and raises the delete events. Errors are reported as exceptions.
      */
     public void delete() {
         /* use a general error handler */
         _deleteWithValidate(com.melvirel.cpc.bsf.event.constraint.ExceptionErrorHandler.getHandler(this));
     }

     public boolean _deleteWithValidate(com.melvirel.cpc.bsf.event.constraint.IErrorHandler errorHandler) {
         /* Raise event handler to bind needed stuff before the object getting deleted */
         getObjectManager()._changeObject(this); // switch on transactional management on delete
         m_objectState.isDeleteAllowed();
         notifyBeforeDelete();

         /* Now modify the state, the following order must be kept */
         _checkDeleteAccess(s_deleteTrigger);
         // With true, only object constraints are checked; attribute constraints are not checked
         // on delete.
         if (!doValidateConstraints(s_deleteTrigger, true, errorHandler)) {
             return false;
         }

         executeRules("constraint", TriggerEvents.DELETE);

         notifyDelete();

         m_objectState.onDelete();

         notifyAfterDelete();

         return true;
     }

     /**
      * Prepare the objects for the commit transaction. Make calls to commit-stage functions.
      */
     void _prepareForTransaction() {
         // Only objects with pending changes take part. New ones are inserted, existing ones
         // updated, and transient ones skipped. The public methods are used, so constraint errors
         // go to the exception error handler.
         if (m_objectState.hasPendingChanges()) {
             if (m_objectState.isPersistentNew()) {
                 insert();
             } else if (m_objectState.isPersistentExisting()) {
                 update();
             }
         }
     }

     /**
      * Called on insert of this object, after access and constraint checks.
      */
     public abstract void onInsert();

     /**
      * Called on update of this object, after access and constraint checks.
      */
     public abstract void onUpdate();

     /**
      * Called on delete of this object, after access and constraint checks.
      */
     public abstract void onDelete();

     ///////////////////////////////////////////////////////////////////////////////////
     //                                INQUIRING OBJECT ATTRIBUTES                    //
     ///////////////////////////////////////////////////////////////////////////////////

     /**
      * Helper function for checking if this object is allowed to commit changes.
      */
     public void isCommitAllowed() {
         m_objectState.isCommitAllowed();
     }

     /**
      * State queries
      */
     public boolean isPersistent() {
         return (m_objectState.isPersistentExisting() || m_objectState.isPersistentNew());
     }

     public boolean isPersistentExisting() {
         return m_objectState.isPersistentExisting();
     }

     /**
      * Returns <code>true</code> if this {@link BusObject} is loaded from database.
      */
     public boolean isStateLoaded() {
         return m_objectState.isStateLoaded();
     }

     public boolean isPersistentNew() {
         return m_objectState.isPersistentNew();
     }

     /**
      * Make the object transient so next transaction commit will not insert the object into the
      * database. It is only executed if the object is persistent.
      */
     public void makeTransient() {
         // Does nothing for objects that are not persistent.
         if (isPersistent()) {
             /* Object is currently persistent, so remove from current transaction, if exists */
             getObjectManager().removeFromTransaction(this);

             m_objectState.changeObjectType(BusObjectConfig.TRANSIENT_OBJECT);
             if(_getUID() instanceof PersistentUID){
                 // The persistent UID is unregistered, so the registration no longer hands out
                 // this object for that key.
                 getObjectManager()._getRegistration()._unregister(_getUID());
                 _setUID(new TransientUID(this));
             }
         }
     }

     /**
      * Make the object persistent so next transaction commit will insert the object into the
      * database.
      */
     public void setAsPersistent() {
         if (!isPersistent()) {
             /* Object is not persistent until now */
             if(!(_getUID() instanceof PersistentUID)) {
                 // The PersistentUID is built from the current UID element values. If they are
                 // invalid the exception leaves here, before the object type changes.
                 PersistentUID puid = new PersistentUID(this, _classInfo().getUIDElements());
                 _setUID(puid);
                 getObjectManager()._getRegistration()._register(puid, this);
             }

             // LOADED_OBJECT is the same type that sys_createBusObject looks up by UID.
             m_objectState.changeObjectType(BusObjectConfig.LOADED_OBJECT);
         }
     }

     ///////////////////////////////////////////////////////////////////////////////////
     //                            WORKING WITH OBJECT STATES                         //
     ///////////////////////////////////////////////////////////////////////////////////
     /**
      * Get the state as it was originally when this object was created / loaded, as a new
      * transient object on a clone of the original data.
      * @return null, if there is no original state at all
      */
     public BusObject getOriginalObject() {
             int objectData = m_objectState.getOriginalObjectData();
             if (objectData == 0)
                     return null;

             BusObjectManager objectManager = getObjectManager();
             // The data is cloned so the returned object shares no nodes with this state. It is
             // transient, so it is never registered, and each call creates a new object.
             return sys_createBusObject(getClass(),
                     new BusObjectConfig(objectManager, Node.clone(objectData,true),BusObjectConfig.TRANSIENT_OBJECT)
             );

     }


     /////////////////////////////////////////////////////////////////////////
     //             HANDLING INNER OBJECTS                                  //
     /////////////////////////////////////////////////////////////////////////

     /**
      * Provides the outer object if this one is an inner object of it.
      * @return the outer object, or <code>null</code> if this is not an inner object
      * @see #sys_isInnerObject()
      */
     public BusObject sys_getOuterObject () {
         return m_outerObject; // null if not an inner object
     }

     /**
      * Inquiring whether an object is an inner object, meaning that it has an according outer object
      * @return true if object has an outer object
      */
     public boolean sys_isInnerObject(){
         return m_outerObject != null;
     }

     /**
      * Inserts or updates the given object depending on its state.
      */
     protected final void applyChanges(BusObject busObject) {
         // Transient objects are neither inserted nor updated.
         if (busObject.isPersistentNew()) {
             busObject.insert();
         } else if (busObject.isPersistentExisting()) {
             busObject.update();
         }
     }

     public void _changeObject() {
         m_objectState.onChange();
     }


     ////////////////////////////////////////////////////////////////////////////////////
     //             BUS OBJECT VALUE PROPERTY METHOD DEFINITIONS                       //
     ////////////////////////////////////////////////////////////////////////////////////

     /**
      * Handle custom changes of an attribute value before the attribute value
      * is actually modified.
      * @param attribute The attribute name
      * @param oldValue The current value (depending on asString the string or typed version)
      * @param newValue The given value to be set on <code>attribute</code>.
      * @param asString <code>true</code> for string value access, otherwise typed value access in
      * oldValue and newValue.
      */
     protected void notifyBeforePropertyChange(String attribute, Object oldValue, Object newValue, boolean asString){
         AttributeChangeHandler.handleBeforeChange(this, attribute, oldValue, newValue, asString);
     }
     /**
      * Handle custom changes of an attribute value after the attribute value
      * has actually been modified.
      * @param attribute The attribute name
      * @param oldValue The previous value (depending on asString the string or typed version)
      * @param newValue The given value which was set on <code>attribute</code>.
      * @param asString <code>true</code> for string value access, otherwise typed value access in
      * oldValue and newValue.
      */
     protected void notifyAfterPropertyChange(String attribute, Object oldValue, Object newValue, boolean asString){
         AttributeChangeHandler.handleAfterChange(this, attribute, oldValue, newValue, asString);
     }


     /**
      * Access checks, only called internally by the framework
      */
     private void _checkUpdateAccess(EventTrigger[] trigger){
         AccessHandler.checkUpdateAccess(this, trigger);
     }
     private void _checkDeleteAccess(EventTrigger[] trigger){
         AccessHandler.checkDeleteAccess(this, trigger);
     }
     ///////////////////////////////////////////////////////////////////////////////////
     //                       OBJECT EVENT NOTIFY CALLBACKS                           //
     ///////////////////////////////////////////////////////////////////////////////////

     /**
      * Raising the AfterLoad event to all listeners which have registered at this object.
      */
     private void notifyAfterLoad() {
         Enumeration enums = _classInfo().getAfterLoadListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectEvent event = new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_loadTrigger);
           while(enums.hasMoreElements()){
             // The first listener that throws ends the loop. The remaining listeners do not run,
             // and the cause is wrapped in BsfEventException naming the event. All listener loops
             // below follow the same rule.
             try{((com.melvirel.cpc.bsf.event.IAfterLoadListener)enums.nextElement()).onAfterLoad(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("AfterLoad", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "AfterLoad", t);
               throw exception;
             }
           }
         }

     }

     /**
      * Raising the BeforeInsert event to all listeners which have registered at this object.
      */
     private void notifyBeforeInsert() {
         Enumeration enums = _classInfo().getBeforeInsertListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectEvent event = new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_insertTrigger);
           while(enums.hasMoreElements()){
             try{((com.melvirel.cpc.bsf.event.IBeforeInsertListener)enums.nextElement()).onBeforeInsert(event);}
             catch(Throwable t){
               BsfEventException exception =  new BsfEventException("BeforeInsert", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "BeforeInsert", t);
               throw exception;
             }
           }
         }
     }

     /**
      * Calls {@link #onInsert()} within the running transaction.
      */
     private void notifyInsert() {
         try{
            // A missing transaction is caught here and reported as an OnInsert failure, just like
            // an exception from onInsert.
            m_objectManager.checkTransactionIsOn();
            this.onInsert();
         } catch (Throwable t){
             BsfEventException bsfEventException = new BsfEventException("OnInsert", new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_insertTrigger), t);
             // Of the onInsert, onUpdate and onDelete calls, only the insert path logs the failure
             // at ERROR.
             if(Logger.isEnabled(Severity.ERROR)){
                 Logger.log(Severity.ERROR, bsfEventException);
             }
             bsfEventException.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "OnInsert", t);
             throw bsfEventException;
         }
     }

     /**
      * Raising the AfterInsert event to all listeners which have registered at this object.
      */
     private void notifyAfterInsert() {
         Enumeration enums = _classInfo().getAfterInsertListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectEvent event = new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_insertTrigger);
           while(enums.hasMoreElements()){
             try{((com.melvirel.cpc.bsf.event.IAfterInsertListener)enums.nextElement()).onAfterInsert(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("AfterInsert", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "AfterInsert", t);
               throw exception;
             }
           }
         }
     }

     /**
      * Raising the BeforeUpdate event to all listeners which have registered at this object.
      */
     private void notifyBeforeUpdate() {
         Enumeration enums = _classInfo().getBeforeUpdateListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectUpdateEvent event = new com.melvirel.cpc.bsf.event.object.BusObjectUpdateEventImpl(this, s_updateTrigger);
           while(enums.hasMoreElements()){
             try{((com.melvirel.cpc.bsf.event.IBeforeUpdateListener)enums.nextElement()).onBeforeUpdate(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("BeforeUpdate", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "BeforeUpdate", t);
               throw exception;
             }
           }
         }
     }

     /**
      * Calls {@link #onUpdate()} within the running transaction.
      */
     private void notifyUpdate() {
         try{
            m_objectManager.checkTransactionIsOn();
            this.onUpdate();
         } catch (Throwable t){
             BsfEventException exception = new BsfEventException("OnUpdate", new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_updateTrigger), t);
             exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "OnUpdate", t);
             throw exception;
         }
     }

     /**
      * Raising the AfterUpdate event to all listeners which have registered at this object.
      */
     private void notifyAfterUpdate() {
         Enumeration enums = _classInfo().getAfterUpdateListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectUpdateEvent event = new com.melvirel.cpc.bsf.event.object.BusObjectUpdateEventImpl(this, s_updateTrigger);
           while(enums.hasMoreElements()){
             try{((com.melvirel.cpc.bsf.event.IAfterUpdateListener)enums.nextElement()).onAfterUpdate(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("AfterUpdate", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "AfterUpdate", t);
               throw exception;
             }
           }
         }
     }

     /**
      * Raising the BeforeDelete event to all listeners which have registered at this object.
      */
     private void notifyBeforeDelete() {
         Enumeration enums = _classInfo().getBeforeDeleteListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectEvent event = new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_deleteTrigger);
           while(enums.hasMoreElements()){
             try{((com.melvirel.cpc.bsf.event.IBeforeDeleteListener)enums.nextElement()).onBeforeDelete(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("BeforeDelete", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "BeforeDelete", t);
               throw exception;
             }
           }
         }
     }

     /**
      * Calls {@link #onDelete()} within the running transaction.
      */
     private void notifyDelete() {
         try{
            m_objectManager.checkTransactionIsOn();
            this.onDelete();
         } catch (Throwable t){
             BsfEventException exception = new BsfEventException("OnDelete", new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_deleteTrigger), t);
             exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "OnDelete", t);
             throw exception;
         }
     }

     /**
      * Raising the AfterDelete event to all listeners which have registered at this object.
      */
     private void notifyAfterDelete() {
         Enumeration enums = _classInfo().getAfterDeleteListeners();
         if(enums != null){
           com.melvirel.cpc.bsf.event.BusObjectEvent event = new com.melvirel.cpc.bsf.event.general.BusObjectEventImpl(this, s_deleteTrigger);
           while(enums.hasMoreElements()){
             try{((com.melvirel.cpc.bsf.event.IAfterDeleteListener)enums.nextElement()).onAfterDelete(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("AfterDelete", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "AfterDelete", t);
               throw exception;
             }
           }
         }
     }

     /**
      * Raises the AfterCommit event to the registered listeners and then executes the
      * business rules for the triggering operation.
      */
     public final void _notifyAfterCommit(AfterCommitObjectEvent event) {
         // Listeners run before the business rules, so a listener failure means no rules run.
         Enumeration objectListeners = _classInfo().getAfterCommitListeners();
         if(objectListeners != null){
             while(objectListeners.hasMoreElements()){
                 try{
                     ((IAfterCommitObjectListener)objectListeners.nextElement()).onAfterCommit(event);}
                 catch(Throwable t){
                     BsfEventException exception = new BsfEventException("AfterCommit", event, t);
                     exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "AfterCommit", t);
                     throw exception;
                 }
             }
         }
         TriggerEvents triggerEvent = null;
         // Only insert, update and delete triggers run business rules. Any other trigger is logged
         // at WARN and skipped.
         if(event.triggeredBy(StdTriggers.INSERT_OBJECT)){
             triggerEvent = TriggerEvents.INSERT;
         }else if(event.triggeredBy(StdTriggers.UPDATE_OBJECT)){
             triggerEvent = TriggerEvents.UPDATE;
         }else if(event.triggeredBy(StdTriggers.DELETE_OBJECT)){
             triggerEvent = TriggerEvents.DELETE;
         }
         if (triggerEvent == null) {
             if(Logger.isEnabled(Severity.WARN)){
                 Logger.log(Severity.WARN, "No matching trigger event found for business rule execution");
             }
             return;
         }
         executeRules("business", triggerEvent);
     }
     /**
      * Raises the AfterAbort event to the registered listeners.
      */
     public final void _notifyAfterAbort(AfterAbortObjectEvent event) {
         Enumeration objectListeners = _classInfo().getAfterAbortListeners();
         if(objectListeners != null){
           while(objectListeners.hasMoreElements()){
             try{((IAfterAbortObjectListener)objectListeners.nextElement()).onAfterAbort(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("AfterAbort", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "AfterAbort", t);
               throw exception;
             }
           }
         }
     }
     public final void _notifyBeforeCommit(BeforeCommitObjectEvent event) {
         Enumeration objectListeners = _classInfo().getBeforeCommitListeners();
         if(objectListeners != null){
           while(objectListeners.hasMoreElements()){
             try{((IBeforeCommitObjectListener)objectListeners.nextElement()).onBeforeCommit(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("BeforeCommit", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "BeforeCommit", t);
               throw exception;
             }
           }
         }
     }
     public final void _notifyBeforeAbort(BeforeAbortObjectEvent event) {
         Enumeration objectListeners = _classInfo().getBeforeAbortListeners();
         if(objectListeners != null){
           while(objectListeners.hasMoreElements()){
             try{((IBeforeAbortObjectListener)objectListeners.nextElement()).onBeforeAbort(event);}
             catch(Throwable t){
               BsfEventException exception = new BsfEventException("BeforeAbort", event, t);
               exception.setLocalizableMessage(WsAppServerAlertMessages.WSAPPSERVER_EVENT_EXCEPTION, "BeforeAbort", t);
               throw exception;
             }
           }
         }
     }

     ///////////////////////////////////////////////////////////////////////////
     //          BUS OBJCTS UNIQUE IDS                                        //
     ///////////////////////////////////////////////////////////////////////////

     /**
      * Get an unique object id for this object.<br>
      * Persistent or transient, depends on type of object
      */
     public BusObjectUID _getUID(){
         return m_uid;
     }

      ////////////////////////////////////////////////////////////////////////
      ////                     REFERENCE ATTRIBUTES                         //
      ////////////////////////////////////////////////////////////////////////

     public SingleRelation _getSingleRelation(String relationID, boolean create) throws com.melvirel.cpc.bsf.classinfo.exception.NoRelationInfoException {
         return (SingleRelation) getRelation(relationID, create, SingleRelation.class);
     }

     public MultiRelation _getMultiRelation(String relationID, boolean create) throws com.melvirel.cpc.bsf.classinfo.exception.NoRelationInfoException {
         return (MultiRelation) getRelation(relationID, create, MultiRelation.class);
     }

     /**
      * Returns the cached relation, or creates and caches it from its relation info if
      * <code>create</code> is set. The relation must be of <code>expectedClass</code>.
      */
     private Relation getRelation(String relationID, boolean create, Class expectedClass) throws com.melvirel.cpc.bsf.classinfo.exception.NoRelationInfoException {
         // A cached relation is returned whatever create says. Without create, a missing relation
         // gives null and nothing is cached. With create, an unknown relation id gives null
         // (logged at INFO), not an exception.
         try {
             Relation relation = null;
             boolean found = false;

             if (m_relations != null) {
                 relation = (Relation) m_relations.get(relationID);
             }

             if (relation != null) {
                 found = true;
             } else if (create) {
                         RelationInfo relationInfo = _classInfo().getRelationInfo(relationID);
                         if (relationInfo == null) {
                             if(Logger.isEnabled(Severity.INFO)){
                                 Logger.log(Severity.INFO, "NoRelationInfo for " + relationID);
                             }
                             return null;
                         }

                         relation = relationInfo.createInstance(this);
                     }

             if (relation != null) {
                 // The class check also covers cached relations, so asking for a multi relation
                 // under a single relation's id fails on every call. A newly created relation of
                 // the wrong class is not cached.
                 if (expectedClass.isAssignableFrom(relation.getClass()) == false) {
                     NoRelationInfoException exception = new NoRelationInfoException("Required class " + expectedClass.getName() + " but found " + relation.getClass().getName(), null);
                     exception.setLocalizableMessage(WsAppServerAlertMessages.NO_RELATION_INFO, 
                             relationID, 
                             expectedClass.getName(), 
                             relation.getClass().getName());
                     throw exception;
                 }

                 // Only newly created relations are stored; the table is created on first use.
                 if (found == false) {
                     if (m_relations == null) {
                         m_relations = new Hashtable();
                     }

                     m_relations.put(relationID, relation);
                 }
             }

             return relation;
         } catch(NoRelationInfoException nrie){
             if(Logger.isEnabled(Severity.ERROR)){
                 Logger.log(Severity.ERROR, nrie);
             }
             throw nrie;
         }
         catch (java.lang.Throwable t) {
             if ( t instanceof NoRelationInfoException) {
                 throw (com.melvirel.cpc.bsf.classinfo.exception.NoRelationInfoException) t;
             }
             // Any other failure, such as one from createInstance, is wrapped with "null" as the
             // class found.
             NoRelationInfoException exception = new NoRelationInfoException(relationID, t);
             exception.setLocalizableMessage(WsAppServerAlertMessages.NO_RELATION_INFO, 
                     relationID, 
                     expectedClass.getName(), 
                     "null");
             throw exception;
         }
     }

     public SingleRelation _getSingleRelation(String relationID) {
         if (m_relations != null) {
             // Neither creates the relation nor checks its type. A multi relation cached under
             // this id makes the cast throw ClassCastException.
             return (SingleRelation) m_relations.get(relationID);
         }

         return null;
     }


//////////////////////////////////////// RELATION METHODS //////////////////////////////////////////

     protected void updateSingleRelations(String[] relations, boolean set) {
         for (int i = 0; i < relations.length; i++) {
                 updateSingleRelation(relations[i], set);
         }
     }

     protected void updateSingleRelation(String relationID, boolean set) {
         RelationInfo relationInfo = _classInfo().getRelationInfo(relationID);
         if ((relationInfo != null) && (relationInfo instanceof RelationInfo_FK)) {
                 updateSingleRelation((RelationInfo_FK) relationInfo, set);
         }
     }

     /**
      * Sets or clears the foreign key relation to the related object, which is taken from the
      * local relation or looked up in the registration by the related UID, and updates the
      * related object's multi relation accordingly.
      */
     protected void updateSingleRelation(RelationInfo_FK relationInfo, boolean set) {
         // The related object comes from the local relation if it holds one, otherwise from the
         // registration by the UID built from the local foreign key attributes. With set false no
         // local relation is created, so a relation that was never used is not touched on the
         // local side.
         BusObject localObject = this;
         SingleRelation localRelation = _getSingleRelation(relationInfo.getIdentifier(), set);
         BusObject relatedObject = null;

         if (localRelation != null) {
                 relatedObject = localRelation.getLocalObject();
         }

         if (relatedObject == null) {
                 try {
                         BusObjectUID uid = null;
                         try {
                             // If makeRelatedUID fails, for example on a null key value, uid stays
                             // null and no lookup is made. A related class that cannot be loaded
                             // is ignored the same way.
                             uid = PersistentUID.makeRelatedUID(
                                             localObject,
                                             relationInfo.getLocalAttributes(),
                                             relationInfo.getRelatedClass(),
                                             relationInfo.getRelatedAttributes()
                             );
                         } catch (BsfInvalidUIDException biue) {
                         }
                         // if related UID contains NULL values -> no related object possible
                         if (uid != null) {
                             relatedObject = localObject.getObjectManager()._getRegistration().find(uid);
                         }
                 } catch(java.lang.ClassNotFoundException cnfe){

                 }
         }

         MultiRelation relatedRelation = null;

         if (relatedObject != null) {
                 // The reverse multi relation is created only when setting.
                 relatedRelation = relatedObject._getMultiRelation(relationInfo.getRelatedIdentifier(), set);
         }

         if (set == true) {
                 if (relatedObject != null) {
                         if (localRelation != null) {
                                 localRelation.setLocalObject(relatedObject);
                         }

                         if (relatedRelation != null) {
                                 relatedRelation.addObject(localObject);
                                 BusObjectManager objectManager = relatedObject.getObjectManager();
                                 // The related object is registered as changed in its own object
                                 // manager, because its multi relation now holds this object.
                                 objectManager._changeObject(relatedObject);
                         }
                 }
         } else {
                 if (localRelation != null) {
                         localRelation.setLocalObject(null);
                 }

                 if (relatedRelation != null) {
                         relatedRelation.removeObject(localObject);
                         // relatedRelation is only non-null when relatedObject was found, so
                         // relatedObject is set here.
                         BusObjectManager objectManager = relatedObject.getObjectManager();
                         objectManager._changeObject(relatedObject);
                 }
         }
     }

     protected void updateSingleRelation(String relationID, BusObject relatedObject) {
         RelationInfo relationInfo = _classInfo().getRelationInfo(relationID);

         if ((relationInfo != null) && (relationInfo instanceof RelationInfo_FK)) {
                 updateSingleRelation((RelationInfo_FK) relationInfo, relatedObject);
         }
     }

     protected void updateMultiRelation(String relationID, BusObject relatedObject, boolean add) {
         RelationInfo relationInfo = _classInfo().getRelationInfo(relationID);

         if ((relationInfo != null) && (relationInfo instanceof RelationInfo_FK)) {
                 updateMultiRelation((RelationInfo_FK) relationInfo, relatedObject, add);
         }
     }

     private void updateSingleRelation(RelationInfo_FK relationInfo, BusObject relatedObject) {
         // A relation is created only when a non-null object is set. Clearing a relation that was
         // never used does nothing.
         boolean create = relatedObject != null;
         SingleRelation localRelation = _getSingleRelation(relationInfo.getIdentifier(), create);

         if (localRelation != null) {
                 BusObject previousObject = localRelation.getLocalObject();
                 if (updateSingleRelation(localRelation, relatedObject) == true){
                         // When setting, the reverse side is the new object, and this object is
                         // added to its multi relation. When clearing, it is the previous object,
                         // and this object is removed from it. Nothing happens if the object was
                         // already set.
                         BusObject reverseObject = relatedObject != null ? relatedObject : previousObject;
                         MultiRelation relatedRelation = reverseObject == null ? null : reverseObject._getMultiRelation(relationInfo.getRelatedIdentifier(), create);

                         if (relatedRelation != null){
                                 updateMultipleRelation(relatedRelation, this, relatedObject != null);
                         }
                 }
         }
     }

     private void updateMultiRelation(RelationInfo_FK relationInfo, BusObject relatedObject, boolean add) {
         // A null related object is ignored. After the local add or remove, the related object's
         // single relation is pointed at this object, or cleared.
         if (relatedObject == null) {
                 return;
         }
         MultiRelation localRelation = _getMultiRelation(relationInfo.getIdentifier(), true);
         if (localRelation == null) {
                 return;
         }
         updateMultipleRelation(localRelation, relatedObject, add);

         SingleRelation relatedRelation = relatedObject._getSingleRelation(relationInfo.getRelatedIdentifier(), true);
         if (relatedRelation != null){
                 updateSingleRelation(relatedRelation, add ? this : null);
         }
     }

     /**
      * Sets <code>object</code> on the relation.
      * @return <code>false</code> if the relation already held this object
      */
     private boolean updateSingleRelation(SingleRelation relation, BusObject object) {
         // Compares by identity, not equals, so an equal but different instance is still set.
         if (relation.getLocalObject() == object) {
                 return false;
         }

         relation.setLocalObject(object);

         return true;
     }

     private void updateMultipleRelation(MultiRelation relatedRelation, BusObject object, boolean add) {

         if (add == true) {
                 relatedRelation.addObject(object);
         } else {
                 relatedRelation.removeObject(object);
         }
     }


//////////////////////////////////////// END RELATION METHODS //////////////////////////////////////////


     protected BusObjectIterator getMultiRelationObjects(String relationID) {
         com.melvirel.cpc.bsf.relation.MultiRelation relation = _getMultiRelation(relationID, true);
         return (relation == null) ? null : relation.getObjects();
     }

     protected BusObject getSingleRelationObject(String relationID) {
         com.melvirel.cpc.bsf.relation.SingleRelation relation = _getSingleRelation(relationID, true);
         return (relation == null) ? null : relation.getObject();
     }


     /**
      * Returns the data of the given child element, using the namespace of the object data
      * if it has one.
      */
     public String _getElement(String name) {
         int iObjectData = _getObjectData();

         String elementData = null;
         String strNS = Node.getNamespaceURI(iObjectData);
         // The child is looked up in the object data's namespace when it has one.
         if (strNS != null) {
             elementData = Node.getDataElementNS(iObjectData, name, strNS, null);
         } else {
             elementData = Node.getDataElement(iObjectData, name, null);
         }
         return elementData;
     }


     /**
      * Trace hook for the event methods; does nothing by default.
      */
     protected void log(String txt) {
     }


     /**
      * Return the mode of setter interaction, i.e. the constraint checks, events and transaction
      * handling that are to be bypassed upon property modification. It is changed temporarily by
      * {@link #sys_setProperty(int, int)}.
      *
      * @return the current setter mode to be taken as default.
      * @see #setSetterMode(int)
      */
     protected int getSetterMode(){
             return m_setterMode;
     }
     /**
      * Modify the setter mode.
      * @return the previous setter mode
      * @see #getSetterMode()
      */
     private int setSetterMode(int setterMode){
        int orgSetterMode = m_setterMode;
        m_setterMode = setterMode;
        return orgSetterMode;
     }

     protected Hashtable getRelations() {
         return m_relations;
     }

     /////////////////////////////////////////////////////////////////////////
     //              CHECK RESULTS                                          //
     /////////////////////////////////////////////////////////////////////////

     public void sys_putError(String attribute, String msg) {
         // Writes only crMsg; _setMsgError also sets crType to "E".
         storeCheckResult(attribute, msg, MSG_ERROR);
     }

     public void sys_putWarning(String attribute, String msg) {
         storeCheckResult(attribute, msg, MSG_WARNING);
     }

     public void sys_putInfo(String attribute, String msg) {
         storeCheckResult(attribute, msg, MSG_INFO);
     }

     /**
      * Stores a non-empty message as attribute on the property node, or on the object data
      * if no attribute is given.
      */
     private void storeCheckResult(String attribute, String msg, String msgType) {
         // Null or empty messages are ignored. A null attribute puts the message on the object
         // element. A missing property element is created and, unless it is a UID element, marked
         // null.
         if (msg != null && msg.length() > 0) {
             int node = attribute == null ? _getObjectData() : _getAttributeNode(attribute, true, true);
             Node.setAttribute(node, msgType, msg);
         }
     }

     /////////////////////////////////////////////////////////////////////////
     //              TYPED PROPERTY ACCESS                                  //
     /////////////////////////////////////////////////////////////////////////

     public void setNull(String elementName) {
         setNull(elementName, 0);
     }

     public void setNull(String elementName, int mode) {
         // _setElement runs first, with events and constraints as mode allows, and clears the null
         // marker. The marker is set afterwards, so it survives.
         _setElement(elementName, null, mode);
         int node = _getAttributeNode(elementName, false, false);
         if (node != 0) {
             // Also removes prevVal and deletes the first child of the property.
             _setNull(node, true, true);
         }
     }

     public boolean isNull(String elementName) {
         // A missing property counts as null.
         return _isNull(_getAttributeNode(elementName, false, false));
     }

     public boolean element2boolean(String name) {
         return getBooleanProperty(name);
     }

     protected void boolean2Element(String name, boolean i) {
         setProperty(name, i, 0);
     }

     protected void boolean2Element(String name, boolean i, int mode) {
         setProperty(name, i, mode);
     }

     public boolean getBooleanProperty(String name) {
         return DataConverter.String2boolean(_getElement(name));
     }

     public void setProperty(String name, boolean value, int mode) {
         _setElement(name, DataConverter.boolean2String(value), mode);
     }

     public byte element2byte(String name) {
         return getByteProperty(name);
     }

     public void byte2Element(String name, byte i) {
         setProperty(name, i, 0);
     }

     public void byte2Element(String name, byte i, int mode) {
         setProperty(name, i, mode);
     }

     public byte getByteProperty(String name) {
         return DataConverter.String2byte(_getElement(name));
     }

     public void setProperty(String name, byte value, int mode) {
         _setElement(name, DataConverter.byte2String(value), mode);
     }

     public short element2short(String name) {
         return getShortProperty(name);
     }

     public void short2Element(String name, short i) {
         setProperty(name, i, 0);
     }

     public void short2Element(String name, short i, int mode) {
         setProperty(name, i, mode);
     }

     public short getShortProperty(String name) {
         return DataConverter.String2short(_getElement(name));
     }

     public void setProperty(String name, short value, int mode) {
         _setElement(name, DataConverter.short2String(value), mode);
     }

     public int element2int(String name) {
         return getIntProperty(name);
     }

     public void int2Element(String name, int i) {
         setProperty(name, i, 0);
     }

     public void int2Element(String name, int i, int mode) {
         setProperty(name, i, mode);
     }

     public int getIntProperty(String name) {
         return DataConverter.String2int(_getElement(name));
     }

     public void setProperty(String name, int value, int mode) {
         _setElement(name, DataConverter.int2String(value), mode);
     }

     public long element2long(String name) {
         return getLongProperty(name);
     }

     public void long2Element(String name, long i) {
         setProperty(name, i, 0);
     }

     public void long2Element(String name, long i, int mode) {
         setProperty(name, i, mode);
     }

     public long getLongProperty(String name) {
         return DataConverter.String2long(_getElement(name));
     }

     public void setProperty(String name, long value, int mode) {
         _setElement(name, DataConverter.long2String(value), mode);
     }

     public float element2float(String name) {
         return getFloatProperty(name);
     }

     public void float2Element(String name, float d) {
         setProperty(name, d, 0);
     }

     public void float2Element(String name, float d, int mode) {
         setProperty(name, d, mode);
     }

     public float getFloatProperty(String name) {
         return DataConverter.String2float(_getElement(name));
     }

     public void setProperty(String name, float value, int mode) {
         _setElement(name, DataConverter.float2String(value), mode);
     }

     public double element2double(String name) {
         return getDoubleProperty(name);
     }

     public void double2Element(String name, double d) {
         setProperty(name, d, 0);
     }

     public void double2Element(String name, double d, int mode) {
         setProperty(name, d, mode);
     }

     public double getDoubleProperty(String name) {
         return DataConverter.String2double(_getElement(name));
     }

     public void setProperty(String name, double value, int mode) {
         _setElement(name, DataConverter.double2String(value), mode);
     }

     protected String element2String(String name) {
         return _getElement(name);
     }

     protected void String2Element(String name, String s) {
         setProperty(name, s, 0);
     }

     protected void String2Element(String name, String s, int mode) {
         setProperty(name, s, mode);
     }

     /**
      * Returns the property data, an empty string if it has no data, or <code>null</code>
      * if the property is missing or marked as null.
      */
     public String getStringProperty(String name) {
         int attributeNode = _getAttributeNode(_getObjectData(), name);
         // Distinguishes null (missing or marked null) from "" (present without data).
         if (_isNull(attributeNode)) {
             return null;
         }
         return Node.getDataWithDefault(attributeNode, "");
     }

     public void setProperty(String name, String value, int mode) {
         if (value == null) {
             // A null value goes through setNull, so the property is marked null rather than
             // stored as empty data.
             setNull(name, mode);
         } else {
             _setElement(name, value, mode);
         }
     }

     protected BigInteger element2BigInteger(String name) {
         return getBigIntegerProperty(name);
     }

     protected void BigInteger2Element(String name, BigInteger i) {
         setProperty(name, i, 0);
     }

     protected void BigInteger2Element(String name, BigInteger i, int mode) {
         setProperty(name, i, mode);
     }

     public BigInteger getBigIntegerProperty(String name) {
         return DataConverter.String2BigInteger(_getElement(name));
     }

     public void setProperty(String name, BigInteger value, int mode) {
         _setElement(name, DataConverter.BigInteger2String(value), mode);
     }

     protected BigDecimal element2BigDecimal(String name) {
         return getBigDecimalProperty(name);
     }

     protected void BigDecimal2Element(String name, BigDecimal d) {
         setProperty(name, d, 0);
     }

     protected void BigDecimal2Element(String name, BigDecimal d, int mode) {
         setProperty(name, d, mode);
     }

     public BigDecimal getBigDecimalProperty(String name) {
         return DataConverter.String2BigDecimal(_getElement(name));
     }

     public void setProperty(String name, BigDecimal value, int mode) {
         _setElement(name, DataConverter.BigDecimal2String(value), mode);
     }

     protected Date element2Date(String name) {
         return getDateProperty(name);
     }

     protected void Date2Element(String name, Date date) {
         setProperty(name, date, 0);
     }

     protected void Date2Element(String name, Date date, int mode) {
         setProperty(name, date, mode);
     }

     public Date getDateProperty(String name) {
         return DataConverter.String2Date(_getElement(name));
     }

     public Timestamp getDateTimestampProperty(String name) {
         return DataConverter.String2Date(_getElement(name));
     }

     public void setProperty(String name, Date value, int mode) {
         if (value == null) {
             setNull(name, mode);
         } else {
             _setElement(name, DataConverter.Date2String(value), mode);
         }
     }

     public java.sql.Date getSqlDateProperty(String name) {
         return DataConverter.String2SqlDate(_getElement(name));
     }

     public void setProperty(String name, java.sql.Date value, int mode) {
         if (value == null) {
             setNull(name, mode);
         } else {
             _setElement(name, DataConverter.sqlDate2String(value), mode);
         }
     }

     public UnsignedInt getUI1Property(String name) {
         return new UnsignedInt(_getElement(name));
     }

     public void setProperty(String name, UnsignedInt value, int mode) {
         _setElement(name, value.toString(), mode);
     }

     public UnsignedByte getUi1Property(String name) {
         return new UnsignedByte(_getElement(name));
     }

     public void setProperty(String name, UnsignedByte value, int mode) {
         _setElement(name, value.toString(), mode);
     }

     /**
      * Sets an XML attribute on an existing property node.
      */
     public void setAttribute(String propertyName, String attributeName, String attributeValue) {
         if (attributeName != null && propertyName != null) {
             int propertyNode = _getAttributeNode(propertyName, false, false);
             if (propertyNode != 0) {
                 Node.setAttribute(propertyNode, attributeName, attributeValue);
             }
             return;
         }
     }

     public void setElement(String name, String value) {
         _setElement(name, value, 0);
     }

     /**
      * Central setter of a property value. Depending on <code>mode</code> and the setter mode it
      * checks the attribute constraints, registers the change in the transaction and raises the
      * before and after change events.
      */
     private void _setElement(String name, String sValue, int mode) {
         // oldValue is what listeners see as the previous value. It comes from the property's
         // first data node. It is null when the property is missing, has no data or is marked
         // null.
         int objectNode = _getObjectData();
         int propNode = _getAttributeNode(objectNode, name);
         int dataNode;
         String oldValue;
         if (propNode == 0) {
             dataNode = 0;
             oldValue = null;
         } else {
             dataNode = Node.getFirstDataNode(propNode);
             oldValue = Node.getDataWithDefault(dataNode, null);
             if (oldValue != null && _isNull(propNode)) {
                 oldValue = null;
             }
         }
         if (propNode != 0) {
             // A recorded prevVal wins over the current data. The no-change test and the listeners
             // then compare against the value from before the first modification.
             String prevVal = _getOldValue(propNode);
             if (prevVal != null) {
                 oldValue = prevVal;
             }
         }
         String newValue = sValue;
         // origValue is the property's current data, which can differ from oldValue when a prevVal
         // is recorded. The set is skipped only when the property exists and either old and new
         // are both null, or new equals both oldValue and origValue. Example: data "B" with
         // prevVal "A". Setting "A" still writes, because origValue "B" differs. Setting "B" also
         // writes, because oldValue "A" differs. A missing property is never skipped.
         String origValue = Node.getDataWithDefault(_getAttributeNode(name, false, false), null);
         /* nothing to do if the value did not change */
         if (propNode != 0 && (oldValue == null ? newValue == null
                 : oldValue.equals(newValue) && origValue != null && origValue.equals(newValue))) {
             return;
         }
         // Two different flag sets are tested here. mode uses the IGNORE_ bits and the setter mode
         // uses the SETTERMODE_ bits. Constraints get the raw sValue, so a null value reaches them
         // as null. They run before any event or data change.
         boolean doConstraints = (mode & IGNORE_CONSTRAINTS) == 0 && (getSetterMode() & SETTERMODE_IGNORECONSTRAINTS) == 0;
         if (doConstraints) {
             ConstraintHandler.handleAttributeConstraints(this, name, sValue, s_validateConstraintTrigger);
         }
         // Attributes whose AttributeInfo is transient never register a change in the transaction,
         // whatever the flags say.
         boolean withTransaction = (mode & IGNORE_TRANSACTION) == 0 && (getSetterMode() & SETTERMODE_IGNORETRANSACTION) == 0;
         if (withTransaction) {
             AttributeInfo ai = m_classInfo.getAttributeInfo(name);
             if (ai != null && ai.isTransient()) {
                 withTransaction = false;
             }
         }
         if (withTransaction) {
             // The object state's change permission is checked before the before-change listeners
             // run and before any node is touched.
             m_objectState.isChangeAllowed();
         }
         boolean doEvents = (mode & IGNORE_EVENTS) == 0 && (getSetterMode() & SETTERMODE_IGNOREEVENTS) == 0;
         if (doEvents) {
             // Before-change listeners get the raw value, so a null passed in arrives here as
             // null. After-change listeners get it as an empty string.
             notifyBeforePropertyChange(name, oldValue, newValue, true);
         }
         if (withTransaction) {
             // The state is marked changed before the data is written. Registration with the
             // object manager follows only after the write, further below.
             _changeObject();
         }
         // Writing a value clears the null marker when the old or current data was null. setNull
         // sets the marker again after this method returns.
         if (propNode != 0 && (oldValue == null || origValue == null)) {
             _unsetNull(propNode);
         }
         if (newValue == null) {
             newValue = "";
         }
         // Without a data node, a blank value is stored only when the object manager preserves
         // space; otherwise only an empty element is ensured. Example: "  " without preserve-space
         // gives an empty element, while "abc" is stored as data.
         if (dataNode == 0) {
             if (newValue != null && newValue.trim().length() != 0) {
                 Node.setDataElement(objectNode, name, newValue);
             } else if (newValue != null && m_objectManager.getPreserveSpace()) {
                 Node.setDataElement(objectNode, name, newValue);
             } else {
                 int childNode = Node.getElement(objectNode, name);
                 if (childNode == 0) {
                     Node.createElementWithParentNS(name, null, objectNode);
                 }
             }
         } else {
             Node.setData(dataNode, newValue);
             /* remove further data nodes of the property */
             int next;
             for (int dn = Node.getNextSibling(dataNode); dn != 0; dn = next) {
                 // next is read before the current sibling may be deleted, so the loop can go on
                 // past it. Siblings of other types are kept.
                 next = Node.getNextSibling(dn);
                 if (Node.getType(dn) == 16) {
                     Node.delete(dn);
                 }
             }
         }
         if (withTransaction) {
             // The object manager is told about the change only after the new value is in place.
             getObjectManager()._changeObject(this);
         }
         if (doEvents) {
             // After-change listeners run last, after transaction registration, and see the value
             // as stored.
             notifyAfterPropertyChange(name, oldValue, newValue, true);
         }
     }

     /////////////////////////////////////////////////////////////////////////
     //              XML PROPERTY ACCESS                                    //
     /////////////////////////////////////////////////////////////////////////

     /**
      * Replaces the property named by the local name of <code>xml</code> with the given node,
      * or with a clone of it.
      */
     public void sys_setPropertyXML(int xml, boolean clone) {
         // Only the state is marked changed. The object manager is not told, unlike in
         // _setElement.
         _changeObject();
         String property = Node.getLocalName(xml);
         int objectData = _getObjectData();
         int propertyNode = _getAttributeNode(_getObjectData(), property);
         if (propertyNode != 0) {
             // An existing property is replaced as a whole, not merged.
             Node.delete(propertyNode);
         }
         // The node is renamed to its local name before cloning, so the caller's node loses its
         // prefix even when clone is true.
         Node.setName(xml, Node.getLocalName(xml));
         if (clone) {
             xml = Node.clone(xml, true);
         }
         // Without clone, the given node itself becomes part of this object's data.
         Node.appendToChildren(xml, objectData);
     }

     public void _setPropertyXml(int xml, boolean clone) {
         sys_setPropertyXML(xml, clone);
     }

     public int sys_getPropertyXML(String property, boolean clone) {
         int propertyNode = _getAttributeNode(_getObjectData(), property);
         // Without clone, the returned node is live data of this object.
         if (propertyNode != 0 && clone) {
             propertyNode = Node.clone(propertyNode, true);
         }
         return propertyNode;
     }

     public int _getPropertyXml(String property, boolean clone) {
         return sys_getPropertyXML(property, clone);
     }

     public int _dropProperty(String property, boolean gc) {
         return sys_dropPropertyXML(property, gc);
     }

     /**
      * Removes the property node. With <code>gc</code> it is deleted and 0 is returned,
      * otherwise it is unlinked and returned.
      */
     public int sys_dropPropertyXML(String property, boolean gc) {
         // With gc false, the caller owns the unlinked node and must delete it.
         int propertyNode = _getAttributeNode(_getObjectData(), property);
         if (propertyNode != 0) {
             if (gc) {
                 Node.delete(propertyNode);
                 return 0;
             }
             Node.unlink(propertyNode);
             return propertyNode;
         }
         return 0;
     }

     public void _setOldValue(String attributeName, String value) {
         int attributeNode = _getAttributeNode(attributeName, false, false);
         if (attributeNode != 0) {
             if (value == null) {
                 // A null value removes prevVal, so later comparisons use the current data.
                 Node.removeAttribute(attributeNode, OLD_VALUE);
             } else {
                 Node.setAttribute(attributeNode, OLD_VALUE, value);
             }
         }
     }

     private String _getOldValue(int attributeNode) {
         return Node.getAttribute(attributeNode, OLD_VALUE, null);
     }

     public boolean isDefault(String name) {
         return isDefault(Find.first(_getObjectData(), name));
     }

     private boolean isDefault(int propNode) {
         // A missing property counts as default.
         return propNode == 0 || MODE_DEFAULT.equalsIgnoreCase(Node.getAttribute(propNode, M_ATTR_MODE));
     }

     public void setIsDefault(String name) {
         setIsDefault(Find.first(_getObjectData(), name));
     }

     private void setIsDefault(int propNode) {
         if (propNode != 0) {
             Node.setAttribute(propNode, M_ATTR_MODE, MODE_DEFAULT);
         }
     }

     /////////////////////////////////////////////////////////////////////////
     //              ACCESS AND DISPLAY                                     //
     /////////////////////////////////////////////////////////////////////////

     public void setBsfAccessLevel(int accessLevel) {
         _setAccessLevel(_getObjectData(), accessLevel);
     }

     public void setBsfAccessLevel(String property, int accessLevel) {
         sys_setAccess(property, accessLevel);
     }

     public void sys_setAccess(String attribute, int mode) {
         int attributeNode = _getAttributeNode(attribute, true, true);
         if (attributeNode != 0) {
             _setAccessLevel(attributeNode, mode);
         }
     }

     /**
      * ACCESS_NO and ACCESS_HIDE share the value 1 and both write "hide". ACCESS_READWRITE,
      * ACCESS_UNDEFINED and any other value remove the attribute, so the level is inherited from
      * the ancestors.
      */
     private void _setAccessLevel(int node, int accessLevel) {
         switch (accessLevel) {
             case ACCESS_HIDE:
                 Node.setAttribute(node, ACCESS, "hide");
                 break;
             case ACCESS_READ:
                 Node.setAttribute(node, ACCESS, "read");
                 break;
             default:
                 Node.removeAttribute(node, ACCESS);
                 break;
         }
     }

     public int _getBsfAccessLevel() {
         return getBsfAccessLevel(_getObjectData(), ACCESS_READWRITE);
     }

     public int _getBsfAccessLevel(String name) {
         int propNode = _getAttributeNode(name, false, false);
         if (propNode != 0) {
             return getBsfAccessLevel(propNode, ACCESS_READWRITE);
         }
         return ACCESS_READWRITE;
     }

     /**
      * Determines the effective access level of a node, restricted by the access attributes
      * of its ancestors up to the tuple element.
      */
     private int getBsfAccessLevel(int node, int minimalAccessLevel) {
         // Access only narrows while walking up the tree. HIDE ends the walk at once, a "read"
         // attribute lowers READWRITE to READ, and nothing raises the level. Example: a property
         // with "read" under a parent with "hide" gives ACCESS_HIDE. Without any attributes the
         // start value is returned.
         if (minimalAccessLevel == ACCESS_HIDE) {
             return ACCESS_HIDE;
         }
         String accessLevel = Node.getAttribute(node, ACCESS);
         if ("hide".equals(accessLevel)) {
             return ACCESS_HIDE;
         }
         if ("read".equals(accessLevel) && minimalAccessLevel == ACCESS_READWRITE) {
             minimalAccessLevel = ACCESS_READ;
         }
         node = Node.getParent(node);
         // The walk stops below an element named "tuple" or at a node without a parent. The tuple
         // element's own access attribute is never read.
         if (node != 0 && !"tuple".equals(Node.getName(node))) {
             minimalAccessLevel = getBsfAccessLevel(node, minimalAccessLevel);
         }
         return minimalAccessLevel;
     }

     public void _setBsfDisplayMode(int displayMode) {
         setBsfDisplayMode(_getObjectData(), displayMode);
     }

     public int _getBsfDisplayMode() {
         int iData = _getObjectData();
         // No display attribute means show.
         return "show".equals(Node.getAttribute(iData, "display", "show")) ? DISPLAY_SHOW : DISPLAY_HIDE;
     }

     /**
      * Sets the display mode of a property; a missing property is created as null element
      * when it is to be hidden.
      */
     public void _setBsfDisplayMode(String property, int displayMode) {
         int objectData = _getObjectData();
         int propNode = Find.firstMatch(objectData, "fChildE<" + property + ">");
         // A missing property is created only to hide it, as a null element so it does not count
         // as a value.
         if (propNode == 0 && displayMode != DISPLAY_SHOW) {
             propNode = Node.getDocument(objectData).createElement(property, objectData);
             Node.setAttribute(propNode, ATTR_NULL, ATTR_NULL_TRUE);
         }
         setBsfDisplayMode(propNode, displayMode);
     }

     private void setBsfDisplayMode(int node, int displayMode) {
         switch (displayMode) {
             case DISPLAY_HIDE:
                 Node.setAttribute(node, "display", "hide");
                 break;
             default:
                 Node.removeAttribute(node, "display");
                 break;
         }
     }

     public int _getBsfDisplayMode(String property) {
         int objectData = _getObjectData();
         int propNode = Find.firstMatch(objectData, "fChildE<" + property + ">");
         if (propNode != 0) {
             return "show".equals(Node.getAttribute(propNode, "display", "show")) ? DISPLAY_SHOW : DISPLAY_HIDE;
         }
         return DISPLAY_SHOW;
     }

     public void _setAccess(String attribute, String access) {
         int node = attribute == null ? _getObjectData() : _getAttributeNode(attribute, true, true);
         if (node != 0) {
             if (access == null) {
                 Node.removeAttribute(node, ACCESS);
             } else {
                 Node.setAttribute(node, ACCESS, access);
             }
         }
     }

     /**
      * Links the given choices node to the attribute: the attribute references the choices by
      * its node id, and the choices are added to the choice node of the outermost object.
      */
     public void _setChoices(String attribute, int choices) {
         if (choices != 0) {
             int attributeNode = _getAttributeNode(attribute, true, true);
             if (attributeNode != 0) {
                 // The attribute node's handle, as a decimal string, is the id that links
                 // valuesRef on the attribute to valuesID on the choices.
                 String refId = String.valueOf(attributeNode);
                 Node.setAttribute(attributeNode, CHOICES, refId);
                 BusObject objectToAddValuesTo;
                 // The loop has an empty body and ends at the outermost object, so the choices of
                 // all inner objects gather in one node.
                 for (objectToAddValuesTo = this; objectToAddValuesTo.sys_isInnerObject(); objectToAddValuesTo = objectToAddValuesTo.sys_getOuterObject()) {
                     // walk up to the outermost object
                 }
                 if (objectToAddValuesTo.m_choiceNode == null) {
                     // The choice node is created lazily in the outermost object's document,
                     // without a parent.
                     int choiceNode = Node.getDocument(objectToAddValuesTo._getObjectData()).createElement("choices");
                     objectToAddValuesTo.m_choiceNode = new NodeObject(choiceNode);
                 }
                 Node.setAttribute(choices, CHOICES_REF, refId);
                 Node.appendToChildren(choices, 0, objectToAddValuesTo.m_choiceNode.getNode());
             }
         }
     }

     public void _setMsgError(String attribute, String msgError) {
         if (msgError != null && msgError.length() > 0) {
             int node = attribute == null ? _getObjectData() : _getAttributeNode(attribute, true, true);
             if (node != 0) {
                 Node.setAttribute(node, MSG_ERROR, msgError);
                 Node.setAttribute(node, MSG_CATEGORY, MSG_CAT_ERROR);
             }
         }
     }

     public void _setObjectManager(BusObjectManager objectManager) {
         m_objectManager = objectManager;
     }

     public BusObjectManager getObjectManager(){
         return m_objectManager;
     }

     public int _getObjectData() {
         return m_objectState.getCurrentObjectData();
     }

     public int _getOriginalObjectData() {
         return m_objectState.getOriginalObjectData();
     }

     public int _getObjectDataForNew() {
         return m_objectState.getObjectDataForNew();
     }

     public int _getObjectDataForOld() {
         return m_objectState.getObjectDataForOld();
     }

     /**
      * Takes over the committed object data, refreshes the UID and commits the relations.
      */
     public void _setObjectStateOnCommit(int objectData) {
         // The state takes over the committed data first. The UID is then recomputed from that
         // data, and only then do the relations commit.
         m_objectState.setObjectStateOnCommit(objectData);
         refreshUID();

         // commit relations
         Hashtable relations = getRelations();
                 if (relations != null) {
             Enumeration elements = relations.elements();
             Relation relation = null;
             while (elements.hasMoreElements()){
                 relation = (Relation) elements.nextElement();
                 relation.commit();
             }
         }
     }
     /**
      * Resets the object state after an abort and aborts the relations.
      */
     public void _setObjectStateOnAbort() {
         // Unlike commit, abort does not recompute the UID.
         m_objectState.setObjectStateOnAbort();

         if(getRelations() != null){
             Enumeration relations = getRelations().elements();
             while(relations.hasMoreElements()){
                 Relation relation = (Relation)relations.nextElement();
                 relation.abort();
             }
         }
     }

     public void _setObjectDataOnError(int objectData) {
         m_objectState.setObjectDataOnError(objectData);
     }

     /**
      * If the current state when committing changed the UID of the object,
      * adjust the {@link #m_uid} of this object and change the
      * {@link BusObjectRegistration} to reflect this.
      */
     private void refreshUID() {
         _UIDChanged();
     }
     public void _UIDChanged(){
         // A persistent object with valid UID values gets a PersistentUID under its current
         // values, and an unchanged UID is left alone. Otherwise a PersistentUID is unregistered
         // and replaced by a TransientUID. An existing TransientUID is kept, and a missing UID
         // gets a new TransientUID.
         boolean isPersistentObject = isPersistent();
         BusObjectUID uid = _getUID();
         boolean isPersistentUID = uid instanceof PersistentUID;

         if (isPersistentObject){
             BusObjectRegistration registration = getObjectManager()._getRegistration();
             try {
                 PersistentUID newPUID = new PersistentUID(this, _classInfo().getUIDElements());
                 if (isPersistentUID) {
                     if (newPUID.equals(uid)) {
                         return; // no need to change UID in UOW
                     }
                     // The old key is unregistered before the new one is registered, so the
                     // registration never holds this object under a stale UID.
                     registration._unregister(uid);
                 }
                 _setUID(newPUID);
                 registration._register(newPUID, this);
                 return;
             } catch (BsfInvalidUIDException e) {

             }
         }
         /* If we get here either this is not persistent or the UID is undefined*/
         if (isPersistentUID) {
             // Reached when the object is not persistent or its UID values are invalid, for
             // example when a UID element is null.
             getObjectManager()._getRegistration()._unregister(uid);
             _setUID(new TransientUID(this));
         } else if(uid == null){
             _setUID(new TransientUID(this));
                 }
     }


//////////////////////////////////////// START EVENT METHODS //////////////////////////////////////////

     protected void onAfterLoad() {
             log("OnAfterLoad");
     }

     protected void onBeforeInsert() {
             log("OnBeforeInsert");
     }

     protected void onAfterInsert() {
             log("OnAfterInsert");
     }

     protected void onBeforeUpdate() {
             log("OnBeforeUpdate");
     }

     protected void onAfterUpdate() {
             log("OnAfterUpdate");
     }

     protected void onBeforeDelete() {
             log("OnBeforeDelete");
     }

     protected void onAfterDelete() {
             log("OnAfterDelete");
     }

     public void onAfterCommit() {
             log("OnAfterCommit");
     }


     public void onAfterAbort() {
             log("OnAfterAbort");
     }


     public void onAfterCommit(AfterCommitObjectEvent event) {
             log("OnAfterCommit(AfterCommitObjectEvent)");
             onAfterCommit();
     }


     public void onAfterAbort(AfterAbortObjectEvent event) {
             log("OnAfterAbort(AfterAbortObjectEvent)");
             onAfterAbort();
     }


     public void onBeforeCommit(BeforeCommitObjectEvent event) {
             log("OnBeforeCommit");
     }

     public void onBeforeAbort(BeforeAbortObjectEvent event) {
             log("onBeforeAbort");
     }


     public void onApplyEnabling() {
     }

     protected void onInitialize(com.melvirel.cpc.bsf.event.ObjectInitializeEvent context) {}

     protected void onConstraint(com.melvirel.cpc.bsf.event.ObjectConstraintEvent event) {}

     protected void onAccess(com.melvirel.cpc.bsf.event.ObjectAccessEvent event) {}

     protected void onDisplay(com.melvirel.cpc.bsf.event.ObjectAccessEvent event) {}

//////////////////////////////////////// END EVENT METHODS //////////////////////////////////////////

     //////////////////////////////////////////
     //    SYSTEM LEVEL PROPERTY ACCESSORS   //
     //////////////////////////////////////////
     /**
      * Creates a new BusObject of the specified class. If there is already a registered object
      * with the same persistent UID, the registered object is returned and the given data is
      * deleted.
      *
      * @param busClass java class of desired business object
      * @param busObjectConfig configuration with object manager, data and object type
      */
     public static BusObject sys_createBusObject(Class busClass, BusObjectConfig busObjectConfig){
         try {
             BusObject object = null;
             BusObjectManager bom = null;

             // The configuration is required here; its object type decides whether a registered
             // instance is looked up.
             int objectType = busObjectConfig._getObjectType();

             /* type 2: persistent existing object, look it up by its UID */
             if(objectType == BusObjectConfig.LOADED_OBJECT){
                 /* Get UID attributes and collect UID values to build PUID */
                 String[] attributes = _getClassInfo(busClass).getUIDElements();
                 // For a loaded object the UID is built from the UID element values in the given
                 // data. A class without UID elements skips the lookup and always constructs a new
                 // object.
                 if(attributes != null && attributes.length > 0){
                     String[] values = new String[attributes.length];
                     for(int i = 0; i < attributes.length; i++){
                         values[i] = Node.getDataElement(busObjectConfig._getObjectData(), attributes[i], null);
                     }
                     BusObjectUID puid = PersistentUID.makeUID(busClass, attributes, values);
                     // An object with the same persistent UID already registered with this manager
                     // is reused instead of building a second one.
                     object = getObjectManager(busObjectConfig)._getRegistration().find(puid);
                 }
             }

             int objectData = 0;
             if(object != null){
                 /* Since this bus object is already registered the given data is not needed. */
                 objectData = busObjectConfig._getObjectData();
                 // The registered instance keeps its own data. The supplied data is deleted, so
                 // the caller must not use that node afterwards.
                 Node.delete(objectData);
                 objectData = 0;
             }

             if(object == null){
                 Object[] argValues = {busObjectConfig};
                 ClassInfo classInfo= _getClassInfo(busClass);
                 java.lang.reflect.Constructor busObjectConstructor = classInfo.getBusObjectConstructor(busClass);
                 // Built through the ClassInfo constructor with the configuration as its only
                 // argument. An exception in the constructor arrives as InvocationTargetException.
                 object = (BusObject)busObjectConstructor.newInstance(argValues);
                 if(objectType == BusObjectConfig.LOADED_OBJECT || objectType == BusObjectConfig.NEW_OBJECT){
                     BusObjectUID uid = object._getUID();
                     if(uid instanceof PersistentUID){
                         // _register returns the object to use, which replaces the new one.
                         // Transient and inner objects are never registered here.
                         object = getObjectManager(busObjectConfig)._getRegistration()._register((PersistentUID)uid, object);
                     }
                 }
             }

             // add name space definition to the top element of the data element if there is no
             // name space definition
             int iObjectData = object._getObjectData();
             // Data without a namespace gets the class's registered namespace as its default
             // namespace definition.
             if(iObjectData != 0 ){
                 String strNS = Node.getNamespaceURI(iObjectData);
                 if(strNS == null){
                     String className = busClass.getName();
                     if(className != "com.melvirel.cpc.bsf.busobject.AnonymousBusObject"){
                         strNS = ClassRegistry.getNamespaceByClassName(className);
                         Node.setNSDefinition(iObjectData,null, strNS);
                     }
                 }
             }

             return object;
         } catch(InvocationTargetException ite){
             // The target exception becomes the cause, so the constructor's own failure is
             // reported and not the reflection wrapper.
             BsfRuntimeException exception = new BsfRuntimeException("sys_createBusObject failed", ite.getTargetException());
             exception.setLocalizableMessage(WsAppServerAlertMessages.SYS_CREATE_BUS_OBJECT_FAILED, ite.getTargetException());
             throw exception;
         }catch(BsfRuntimeException bre){
             // A BsfRuntimeException without a localizable message is wrapped to get one. One that
             // already has a message passes unchanged.
             if(bre.getLocalizableMessageID() == null){
                 BsfRuntimeException exception = new BsfRuntimeException("sys_createBusObject failed", bre);
                 exception.setLocalizableMessage(WsAppServerAlertMessages.SYS_CREATE_BUS_OBJECT_FAILED, bre);
                 throw exception; // catch un-wrapped exceptions
             }
             throw bre;
         }catch(java.lang.Throwable t){
             if(t instanceof BsfRuntimeException){
                 throw (BsfRuntimeException)t;
             }
             BsfRuntimeException exception = new BsfRuntimeException("sys_createBusObject failed", t);
             exception.setLocalizableMessage(WsAppServerAlertMessages.SYS_CREATE_BUS_OBJECT_FAILED, t);
             throw exception;
         }
     }

     private static BusObjectManager getObjectManager(BusObjectConfig busObjectConfig){
         BusObjectManager bom = null;
         if(busObjectConfig != null){
            bom = busObjectConfig._getObjectManager();
         }
         // Without a manager in the configuration, BSF's object manager is used.
         if(bom == null){
             bom = BSF.getObjectManager();
         }
         return bom;
     }

///////////////////////////////////////////////////////////////////////
//           GENERAL PROPERTTY ACCESS                                //
///////////////////////////////////////////////////////////////////////

     /**
      * Setting a property of the given bus object identified by the property specification,
      * temporarily applying the IGNORE_ flags of <code>mode</code> to the setter mode.
      */
     public void sys_setProperty(int propertySpec, int mode){
         /* get current setter mode and set to new mode */
         int setterModeUpdate = 0;
         // The IGNORE_ mode bits are translated into the differently numbered SETTERMODE_ bits.
         // The two sets must not be mixed: IGNORE_TRANSACTION and SETTERMODE_IGNOREEVENTS are both
         // 0x2. Example: IGNORE_EVENTS | IGNORE_CONSTRAINTS = 0x5 becomes 0x2 | 0x4 = 0x6.
         if((mode & IGNORE_EVENTS) != 0)
                 setterModeUpdate |= SETTERMODE_IGNOREEVENTS;
         if((mode & IGNORE_CONSTRAINTS) != 0)
                 setterModeUpdate |= SETTERMODE_IGNORECONSTRAINTS;
         if((mode & IGNORE_TRANSACTION) != 0)
                 setterModeUpdate |= SETTERMODE_IGNORETRANSACTION;

         int saveSetterMode = getSetterMode();
         // The new flags are OR-ed onto the saved mode, so flags set by an enclosing call stay in
         // force. A mode without IGNORE_ bits leaves the setter mode untouched.
         if(setterModeUpdate != 0)
             setSetterMode(saveSetterMode | setterModeUpdate);

         try{
             PropertyAccess.setProperty(this, propertySpec);
         }finally{
             /* restore the previous setter mode */
             if(setterModeUpdate != 0){
                 // Restored in finally, so a failing PropertyAccess call cannot leave events,
                 // constraints or transaction handling switched off.
                 setSetterMode(saveSetterMode);
             }
         }
     }

     /**
      * Getting a property of the given bus object.
      * @param field the property's name
      * @return the property value
      */
     public Object sys_getProperty(String field){
         return PropertyAccess.getProperty(this, field);
     }


     public String toString(){
         return m_uid + " (OBJECT #" + m_objectCounter + ")\n" + m_objectState.toString();
     }

     public void _setObjectData( int objectData ){
         // 0 is ignored, and the current data is kept.
         if( objectData == 0 )
             return;

         m_objectState.setCurrentObjectData(objectData);
     }

     /**
      * Creates a new transient object on a clone of the current object data.
      */
     public Object clone() {
         int objectData = m_objectState.getCurrentObjectData();
         BusObjectManager objectManager = getObjectManager();
         // A transient copy of the current data under the same object manager; it is never
         // registered.
         return BusObject.sys_createBusObject(getClass(),
                     new BusObjectConfig(objectManager, Node.clone(objectData,true),BusObjectConfig.TRANSIENT_OBJECT)
         );
     }

     /**
      * Return the date time value of the given element.
      */
     public Date sys_getDateTimeElement(String element) {
             return getDateProperty(element);
     }

     /**
      * Provides the data of the first child element <code>attribute</code> whose
      * <code>discriminatorAttribute</code> has the value <code>discriminatorValue</code>.
      * @param attribute The name of the element.
      * @param discriminatorAttribute The attribute which has attribute values
      * @param discriminatorValue The attribute value discriminating for(e.g.) locale specific requests.
      * @return The data of the first matching element.
      */
     public String sys_getStringElement(String attribute, String discriminatorAttribute, String discriminatorValue) {
             // Example: attribute "name", discriminator "lang" and value "en" give the pattern
             // fChild<name lang="en">.
             String match = "fChild<" + attribute+
                 " "+discriminatorAttribute+"=\"" + discriminatorValue+ "\">";

             return Node.getData(Find.firstMatch(_getObjectData(), match));
     }


    public String sys_getStringElement(String attribute){
        return getStringProperty(attribute);
    }

    public Integer sys_getIntegerElement(String name){
        // A null property makes the Integer constructor throw NumberFormatException.
        return new Integer(getStringProperty(name));
    }

    public String sys_getStringAttribute(String name){
        return Node.getAttribute(_getObjectData(), name);
    }

     /**
      * Maps attributes from one bus object to another with the given mapping and mode.
      * The mapping contains tuples with attribute names: the first one is retrieved from the
      * source object and the second one is set on the target object. If the mapping is
      * <code>null</code> all child elements of the source object are mapped to equally named ones.
      */
     public void sys_mapAttributesEx(BusObject sourceObject, BusObject targetObject, String[][] mapping, int mode){
         // A null source leaves the target untouched.
         if (sourceObject == null)
             return;

         // A null mapping copies every child element of the source to the equally named target
         // property.
         if (mapping == null){
            // Copy all properties
            for (int n = Node.getFirstChildElement(sourceObject._getObjectData()); n != 0;
                 n = Node.getNextElement(n)){
                String srcProp = Node.getName(n);
                String trgProp = srcProp;
                mapElement(sourceObject,srcProp,targetObject,trgProp,mode);
            }
         }
         else {
             for (int i= 0; i<mapping.length; i++) {
                 String srcProp = mapping[i][0];
                 String trgProp = mapping[i][1];
                 mapElement(sourceObject,srcProp,targetObject,trgProp,mode);
             }
         }
     }

     private void mapElement(BusObject sourceObject, String srcProp, BusObject targetObject, String trgProp, int mode){
       int sourceNode = sourceObject.sys_getPropertyXML(srcProp, false);
       /* compound elements are copied as XML */
       if(Node.getFirstChild(sourceNode) != 0 ) {
         // A source node with any child node is copied as a cloned XML element, after the existing
         // target element is deleted.
         int targetNode = targetObject.sys_getPropertyXML(trgProp, false);
         if (targetNode != 0){
          Node.delete(targetNode);
         }
         targetObject.sys_setPropertyXML(sourceNode,true);
       } else {
         /* Otherwise use only the string element to keep from overwriting/polluting elements*/
         if(sourceObject.isNull(srcProp)){
           // A null source clears the target only if it is not null already, so no events are
           // raised for an unchanged value.
           if(!targetObject.isNull(trgProp)){
             targetObject.setNull(trgProp, mode);
           }
         }else{
           String value = sourceObject.getStringProperty(srcProp);
           targetObject.setProperty(trgProp, value, mode);
         }
       }
     }

     /**
      * If this is an inner object, detach its data from the outer object and make it a
      * transient top level object.
      */
     public void _makeOuterObject(){
         if(sys_isInnerObject()){
           int objectData = _getObjectData();
           if (objectData != 0) {
               // The data is unlinked from the outer data, and the object becomes a transient
               // top-level object without original data.
               Node.unlink(objectData);
           }
           m_objectState = new BusObjectState(objectData, 0, BusObjectConfig.TRANSIENT_OBJECT);
           m_outerObject = null; // this is now a top level object
         }
     }
     /**
      * If this object is not an inner object then make this to an inner object having
      * <code>outerObject</code> as its outer object with XML element as <code>objectName</code>
      * and the sequence id <code>seqId</code>.
      * @param outerObject The outer object with owns this one as inner object.
      * @param objectName The according XML element name of this objects XML data in the outer
      * object
      * @param seqId The sequence id in the given <code>objectName</code> repetition.
      */
     public void _makeInnerObject(BusObject outerObject, String objectName, String seqId){
         if(!sys_isInnerObject()){
             // makeTransient runs first, leaving the transaction and unregistering a persistent
             // UID, before the state points into the outer object.
             makeTransient();
             m_objectState = new BusObjectState(objectName, seqId, outerObject.m_objectState); // The objects data belongs now to the outer object
             m_outerObject = outerObject;
         }
     }


     /**
      * Provides the node of <code>attribute</code> in this {@link BusObject}'s current object data.
      *
      * @param attribute Name of the property element
      * @param create if <code>true</code> and the element does not exist, it is created
      * @param setNull if <code>true</code>, a created element of a non-primary attribute is marked as null
      * @return the node, or 0 if it does not exist and is not created
      */
     public int _getAttributeNode(String attribute, boolean create, boolean setNull) {
         int objectData = _getObjectData();
         // try to get the element
         int node = _getAttributeNode(objectData, attribute);
         if(node == 0){
             if(create){
                 node = Node.createElementWithParentNS(attribute, null, objectData);
                 if(setNull){
                     // UID attributes are never marked null when they are created.
                     if (!_isPrimaryAttribute(attribute))
                         _setNull(node, false, false);
                    }
               }
          }

         return node;
     }

    public boolean _isPrimaryAttribute(String attribute) {
        String[] puid = _classInfo().getUIDElements();
        // A class without UID elements has no primary attributes.
        if (puid == null) {
            return false;
        }
        for (int i = 0; i < puid.length; i++) {
            if (attribute.equals(puid[i]))
                return true;
        }
        return false;
    }

     /**
      * Get an attribute value node of the given object data or create it if it doesn't exist.
      * @param createIfNotExists whether the node is created if missing
      * @param createAsNull whether a created node is marked as null
      */
     public int _getAttributeNode(int objectData, String attribute, boolean createIfNotExists, boolean createAsNull){
         // try to lookup the child
         int node = _getAttributeNode(objectData, attribute);

         // create if required
         if(node == 0 && createIfNotExists){
             node = Node.createElementWithParentNS(attribute, null, objectData);
             if(createAsNull){
                 _setNull(node, false, false);
             }
         }
         return node;
     }

     /**
      * Get an attribute value node, using the namespace of the object data if it has one.
      */
     public static int _getAttributeNode(int objectData, String attribute){
         String namespace = Node.getNamespaceURI(objectData);
         // An empty namespace counts as no namespace.
         if(namespace != null && !namespace.equals("") ){
            return Node.getElementNS(objectData, attribute, namespace);
         }
         return Node.getElement(objectData, attribute);
     }

    /**
     * Get the attribute value nodes
     *
     * @param objectData
     * @param attribute
     * @return the matching child element nodes
     */
    public static int[] _getAttributeNodes(int objectData, String attribute) {
             int[] attrNodes = null;
             String namespace = Node.getNamespaceURI(objectData);
             if (namespace != null) {
                XPathMetaInfo xpathmetainfo = new XPathMetaInfo();
                // The prefix "wsapps" is bound only for this query, and the meta info is released
                // right after.
                xpathmetainfo.addNamespaceBinding("wsapps",namespace);
                attrNodes = XPath.getMatchingNodes("wsapps:" + attribute,xpathmetainfo,objectData);
                xpathmetainfo.delete();
             } else {
                 attrNodes =
                     com.eibus.xml.nom.Find.match(objectData, "fChildE<" + attribute + ">");
             }
             return attrNodes;
     }

     /**
      * Marks the node as null, removes its old value and optionally deletes its data.
      */
     private void _setNull(int attrNode, boolean releaseChildCooked, boolean deleteChildren){
         if(attrNode != 0){
                 // Besides the marker, the prevVal attribute is removed, so the null value is not
                 // compared against an older value.
                 Node.setAttribute(attrNode, ATTR_NULL, ATTR_NULL_TRUE);
                 _setOldValue(Node.getName(attrNode), null);
                 if(deleteChildren){
                     if(deleteChildren){
                         Node.delete(Node.getFirstChild(attrNode), 0);
                     }else if(releaseChildCooked){
                         int child = Node.getFirstChild(attrNode);
                         if (child != 0) {
                             Node.unlink (child, 0);
                         }
                     }
                 }
         }
     }

     private void _unsetNull(int propertyNode){
         Node.removeAttribute(propertyNode, ATTR_NULL);
     }

     public static void _makeNotNull(int propertyNode){
         Node.removeAttribute(propertyNode, ATTR_NULL);
         // Also removes the "internal" marker that is set outside this class.
         Node.removeAttribute(propertyNode, X_INTERNAL);
     }

     public static boolean _isNull(int node){
         if (node == 0) return true;
         String nullAttr = Node.getAttribute(node, ATTR_NULL, null);
         if(nullAttr != null && ATTR_NULL_TRUE.equals(nullAttr)){
             return true;
         }
         return false;
     }

     public void doApplyInitialize(){
         InitializeHandler.initializeObject(this);
     }

     public boolean doValidateConstraints(EventTrigger[] trigger, boolean objectConstraintsOnly, com.melvirel.cpc.bsf.event.constraint.IErrorHandler errorHandler){
       return ConstraintHandler.applyConstraints(this, trigger, errorHandler, false, objectConstraintsOnly);
     }
	/**
	 * It returns whether an inner object differs from its original object
	 * 
	 * @return TRUE if it has been updated
	 */
	public boolean isUpdatedInnerObject() {
		String currObj = Node.writeToString(this._getObjectData(), false);
		// Without original data, the comparison is against "", so any object with data counts as
		// updated.
		String oldObj = this.getOriginalObject() == null ? "" : Node.writeToString(this
				.getOriginalObject()._getObjectData(), false);
		return !currObj.equals(oldObj);
	}

	/**
	 * It returns whether an inner object has been deleted, i.e. its data is marked as null
	 * 
	 * @return TRUE if it has been deleted
	 */
	public boolean isDeletedInnerObject() {
		// An inner object counts as deleted when its element carries the null marker.
		return _isNull(this._getObjectData());
	}
    
     /**
      * Returns a duplicate of the choice node of this object, or 0 if there are no choices.
      */
    public int _getChoices(){
        // Returns a duplicate, which the caller owns, or 0 when no choices were ever set.
        return m_choiceNode == null ? 0 : Node.duplicate(m_choiceNode.getNode());
    }

     public BusObject _getObjectBeforeCommit(){
         int objectData = m_objectState.getBeforeCommitObjectData();
         if (objectData == 0)
                 return null;
         BusObjectManager objectManager = getObjectManager();
         return BusObject.sys_createBusObject(getClass(),
                     new BusObjectConfig(objectManager, Node.clone(objectData,true),BusObjectConfig.TRANSIENT_OBJECT)
       );
     }

     public void setAttributeValueIntegrity(BusObject fromObject, String fPara, String myPara){
       setAttributeValueIntegrity(fromObject, new String[]{fPara}, new String[]{myPara});
     }

     /**
      * Registers the mapping of attributes from another business object to this object, so that
      * values of the attributes <code>fPara</code> of <code>fromObject</code> are kept in the
      * attributes <code>myPara</code> of this object.
      * @param fromObject
      * @param fPara
      * @param myPara
      */
     public void setAttributeValueIntegrity(BusObject fromObject, String[] fPara, String[] myPara){
       getObjectManager().getUpdateHandler().registerIntegrity(fromObject, fPara, this, myPara);
     }



    /**
     * Returns the system name of the CCF class that realizes this business
     * object, as registered in the class registry.
     */
    public String _getCCFClass() throws BsfClassRegistryException {
        return ClassRegistry.getCCFClassName(getClass().getName());
    }

    /**
     * Return the map name registered for this object's class in the class registry.
     */
    public String _getMapInfo() throws BsfClassRegistryException {
         return ClassRegistry.getMapName(getClass().getName());
    }

    /**
     * Return the property <code>elementName</code> of this object's class from the class
     * registry, or <code>null</code> if no name is given.
     */
    public String _getAdditionalInfo(String elementName) throws BsfClassRegistryException {
         if (elementName != null) {
             return ClassRegistry.getPropertyOfClass(getClass().getName(), elementName);
         }
         return null;
    }

     /**
      * Executes the rules of the given type for the trigger event on this object, if a rule
      * engine is available.
      */
   private void executeRules(String stRuleType, TriggerEvents triggerEvent){
       RuleEngine ruleEngine = RuleEngineManager.getRuleEngine();
       // Without a rule engine, no rules run and no error is raised.
       if(ruleEngine == null) {
           return;
       }
       String uriBinding = null;
       // A template id set through _setTemplateId wins over the one in the class registry.
       if (this._uriBinding != null) {
           uriBinding = this._uriBinding;
       } else {
           try {
               uriBinding = ClassRegistry.getTemplateIdForClassName(this.getClass().getName());
           }
           catch (BsfClassRegistryException bcre) {
               // If the binding cannot be resolved, the whole insert, update or delete is aborted.
               if(Logger.isEnabled(Severity.FATAL)){
                   Logger.log(Severity.FATAL, bcre);
               }
               WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Could not get uribinding for class name", bcre);
               exception.setLocalizableMessage(WsAppServerAlertMessages.URI_NOT_FOUND, bcre);
               throw exception;
           }
       }

       // A null binding from the registry means no rules run.
       if (uriBinding != null) {
           RuleSession ruleSession = ruleEngine.createRuleSession(uriBinding, stRuleType, triggerEvent);
           // The session runs in this object's object manager as transaction context, under that
           // manager's organizational user.
           ruleSession.setTransactionContext(m_objectManager);
           ruleSession.setUser(m_objectManager.getUserCredentials().getOrganizationalUser());

           XObject xObject = new XObjectImpl(this, uriBinding);
           ruleSession.setTriggerObject(xObject);
           try {
               ruleSession.executeRules();
           }
           catch (Throwable ruleExecutionException){
               // an abort action of a rule is only logged at debug level

               if(ruleExecutionException instanceof RuleExecutionException){
                   // Abort actions are only logged at DEBUG but are still rethrown, so an aborting
                   // rule fails the operation.
                   if(((RuleExecutionException)ruleExecutionException).isAbortAction()){
                       if(Logger.isEnabled(Severity.DEBUG)){
                           Logger.log(Severity.DEBUG,ruleExecutionException);
                       }
                   }else{
                       if(Logger.isEnabled(Severity.ERROR)){
                           Logger.log(Severity.ERROR,ruleExecutionException);
                       }
                   }
               }else{
                   if(Logger.isEnabled(Severity.ERROR)){
                       Logger.log(Severity.ERROR,ruleExecutionException);
                   }
               }

               WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Exception in rule execution", ruleExecutionException);
               exception.setLocalizableMessage(WsAppServerAlertMessages.RULE_EXECUTION_EXCEPTION, ruleExecutionException);
               throw exception;
           }
           finally {
               // cleanUp runs after failures too.
               ruleSession.cleanUp();
           }
       }
   }

	/**
	 * Maps the content of one object into the other one, property by property.
	 *  
	 * @param sourceObject The source object. A null value is ignored.
	 * @param targetObject The target object.
	 * @param mode The properties mode.
	 * @param isReverseMapping Whether the operation is in reverse mode.
	 */
    private void mapAllAttributes(BusObject sourceObject, BusObject targetObject, int mode, boolean isReverseMapping) {
        if (sourceObject == null){
            return;
        }

        // Copy all properties
        for (int n = Node.getFirstChild(sourceObject._getObjectData()); n != 0; n = Node.getNextSibling(n)) {
            String srcProp = Node.getName(n);
            String trgProp = srcProp;
            mapAttribute(sourceObject, targetObject, srcProp, trgProp, mode,isReverseMapping);
        }
    }
    
    /**
	 * Maps a source attribute to a target property. A non-null source value is set only if it
	 * differs from the target value; a null source value makes the target null.
	 * 
	 * @param sourceObject The source object.
	 * @param targetObject The target object.
	 * @param srcProp The name of the source property.
	 * @param trgProp The name of the target property.
	 * @param mode The properties mode.
	 * @param isReverseMapping Whether the operation is in reverse mode.
	 */
    private void mapAttribute(BusObject sourceObject, BusObject targetObject, String srcProp, String trgProp, int mode, boolean isReverseMapping){
        // If trgProp is null, it maps srcProp to itself
        if (trgProp == null){
            trgProp = srcProp;
        }
        // A null source object or a null source property clears the target only if the target is
        // not null already. In reverse mode, a non-null target stays unchanged.
        if ((sourceObject != null) && (sourceObject.isNull(srcProp) == false)) {
            String srcVal = sourceObject.getStringProperty(srcProp);
            // map only if need to do it.
            if ((targetObject.isNull(trgProp) == true) || (srcVal.equals(targetObject.getStringProperty(trgProp)) == false)){
                // The target is set only when it is null or its string differs, so equal values
                // raise no events.
                targetObject.setProperty(trgProp, srcVal, mode);
            }
        } else if (isReverseMapping == true) {
            if (targetObject.isNull(trgProp) == true)
                targetObject.setNull(trgProp, mode);
        } else {
            if (targetObject.isNull(trgProp) == false)
                targetObject.setNull(trgProp, mode);
        }
            
    }
    
    /**
	 * Maps the attributes from one object to the other one.
	 * If the list of attributes is not given all properties of the source object are
	 * copied to the target one.
	 * 
	 * @param sourceObject The source object. A null value is equivalent to an empty object.
	 * @param targetObject The target object.
	 * @param attrList Pairs of the form [source,target].
	 * @param mode The properties mode.
	 */
	protected void sys_mapAttributes(BusObject sourceObject, BusObject targetObject, String[][] attrList, int mode) {    

		if (attrList != null) {
			// Copy only specific rows
			for (int i = 0; i < attrList.length; i++) {
				// Pairs are [source, target]; a null target name maps to the same name.
				String srcProp = attrList[i][0];
				String trgProp = attrList[i][1];
				
				if (trgProp == null){
					trgProp = srcProp;
				}
				
				mapAttribute(sourceObject, targetObject, srcProp, trgProp, mode, false);			
			}
		} else {
			// Copy all properties
			mapAllAttributes(sourceObject, targetObject, mode, false);
		}
	}
	
	/**
	 * Maps the attributes from one object to the other one in reverse mode.
	 * If the list of attributes is not given all attributes of the source object are
	 * copied to the target one.
	 * 
	 * @param sourceObject The source object. A null value is equivalent to an empty object.
	 * @param targetObject The target object.
	 * @param attrList Pairs of the form [target,source] and not [source,target].
	 * @param mode The properties mode.
	 */
	protected void sys_mapAttributesReverse(BusObject sourceObject, BusObject targetObject, String[][] attrList, int mode) {    

		if (attrList != null) {
			// Copy only specific rows
			for (int i = 0; i < attrList.length; i++) {
				// Reverse pairs are [target, source]; a null source name maps to the same name.
				String trgProp = attrList[i][0];
				String srcProp = attrList[i][1];
				
				if (srcProp == null){
					srcProp = trgProp;
				}
				
				mapAttribute(sourceObject, targetObject, srcProp, trgProp, mode, true);			
			}
		} else {
			// Copy all properties
			mapAllAttributes(sourceObject, targetObject, mode, true);
		}
	}
	
    public void _setTemplateId(long uriBinding) {
        // Stored as a decimal string, for example 42 becomes "42".
        _uriBinding = String.valueOf(uriBinding);
    }


    public void _setTemplateId(String uriBinding) {
        _uriBinding = uriBinding;
    }
	
	/**
	 * Returns the namespace of this object's class. 
	 * 
	 * @return The namespace of this object's class. If any problems occur, the method returns null.
	 */
    public String getObjectNamespace(){        
        String namespace;
        try{
            namespace = ClassRegistry.getNamespaceByClassName(this.getClass().getName());
        }catch( BsfClassRegistryException exep){            
            namespace = null;
        }    
        // null when the class has no registered namespace.
        return namespace;
    }

}
