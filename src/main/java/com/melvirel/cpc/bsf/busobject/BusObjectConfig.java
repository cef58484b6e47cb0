package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.IllegalOperationException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;

/**
 * Configuration object used by {@link BusObject}s to create other
 * {@link BusObject}s. Through this configuration object, type (new, update,
 * etc) and data can be specified to the created {@link BusObject}. For
 * convenience, constants are provided for the most common configurations
 * representing new, transient, and loaded objects.
 * 
 */
public class BusObjectConfig {

	/**
	 * Indicates that object created as a new object
	 */
	public static final int NEW_OBJECT = 1;

	/**
	 * Indicates that object is a loaded (but not updated) object
	 */
	public static final int LOADED_OBJECT = 2;

	/**
	 * Indicates that object is a transient object
	 */
	public static final int TRANSIENT_OBJECT = 3;

	/**
	 * Indicates that object is an inner object of another {@link BusObject}.
	 */
	public static final int INNER_OBJECT = 4;

	/**
	 * Indicates that this object was updated.
	 */
	public static final int UPDATE_OBJECT = 5;

	/**
	 * Default configuration object indicating that the object is transient
	 */
	public static final BusObjectConfig TRANSIENT = new BusObjectConfig(null, 0,
			TRANSIENT_OBJECT);

	/**
	 * Default configuration object indicating that the object is new
	 */
	public static final BusObjectConfig NEW = new BusObjectConfig(null, 0,
			NEW_OBJECT);

	/**
	 * Default configuration object indicating that the object is a loaded object
	 */
	public static final BusObjectConfig LOADED = new BusObjectConfig(null, 0,
			LOADED_OBJECT);

	/**
	 * {@link BusObjectManager} for this configuration object, may be
	 * <code>null</code>.
	 */
	private BusObjectManager m_objectManager;

	/**
	 * Base of the {@link BusObject} data to be passed into the Java object on
	 * construction
	 */
	private int m_objectData;

	/**
	 * Base of the {@link BusObject} data to be passed into the Java object on
	 * construction. This represents the original version of the object. Will be
	 * non zero only for objects of type UPDATE_OBJECT.
	 */
	private int m_orgObjectData;

	/**
	 * Type of the object (one of the object type constants)
	 */
	private int m_objectType;

	/**
	 * Set for inner objects with the outer object of the inner object
	 */
	private BusObject m_outerObject;

	/**
	 * Set for inner objects with the field name of the inner object in the outer
	 * object.
	 */
	private String m_innerObjectName;

	/**
	 * Set for inner objects with the sequence ID of the inner object in the outer
	 * object.
	 */
	private String m_innerObjectSeqId;

	/**
	 * If set to <code>true</code> the methods <code>applyAfterLoad()</code> and
	 * <code>applyAfterCreate()</code> will be executed on the object associated
	 * with this config. If set to <code>false</code> these methods will not be
	 * executed
	 */
	private boolean m_applyAfterLoad = false;

	/**
	 * Instantiate an object creation configuration object from an existing
	 * {@link BusObject}; the object type is derived from the state of the
	 * original.
	 * 
	 * @param original
	 *          original {@link BusObject} whose data is copied.
	 * @see BusObjectManager
	 */
	public BusObjectConfig(BusObject original) {
		// A null target class means the data is never renamed.
		this(original, null);
	}

	/**
	 * Instantiate an object creation configuration object from an existing
	 * {@link BusObject}; the object type is derived from the state of the
	 * original.
	 * 
	 * @param original
	 *          original {@link BusObject} whose data is copied.
	 * @param targetClass
	 *          the class to be instantiated. If specified, the object data is
	 *          renamed to the tag registered for this class in
	 *          {@link ClassRegistry}.
	 * @see BusObjectManager
	 */
	public BusObjectConfig(BusObject original, Class targetClass) {
		// The type follows the original's state. A persistent new object gives NEW_OBJECT. A
		// persistent existing object gives LOADED_OBJECT when its original data is zero and
		// UPDATE_OBJECT when it is not. Anything else gives TRANSIENT_OBJECT. UPDATE_OBJECT is
		// only chosen when original data is present, so the OLD-data rule in the main constructor
		// is met.
		this(original, targetClass, original.isPersistentNew() ? NEW_OBJECT : original
				.isPersistentExisting() ? (original._getOriginalObjectData() == 0 ? LOADED_OBJECT
				: UPDATE_OBJECT) : TRANSIENT_OBJECT);
	}

	/**
	 * Instantiate an object creation configuration object which creates
	 * {@link BusObject}s of the specified type.
	 * 
	 * @param original
	 *          original {@link BusObject} whose data is copied.
	 * @param objectType
	 *          the type of object to be created, valid values are
	 *          {@link #TRANSIENT_OBJECT}, {@link #LOADED_OBJECT},
	 *          {@link #NEW_OBJECT}, {@link #INNER_OBJECT} and
	 *          {@link #UPDATE_OBJECT}.
	 */
	public BusObjectConfig(BusObject original, int objectType) {
		// This passes no manager, no target class and no original data. The data therefore keeps
		// its tag, and UPDATE_OBJECT is always rejected by the check in the main constructor. The
		// data is cloned, so the new object does not share the original's node.
		this(null, Node.clone(original._getObjectData(), true), null, objectType);
	}

	/**
	 * Instantiate an object creation configuration object which creates
	 * {@link BusObject}s of the specified type.
	 * 
	 * @param original
	 *          original {@link BusObject} whose data is copied.
	 * @param targetClass
	 *          the class to be instantiated. If specified, the object data is
	 *          renamed to the tag registered for this class in
	 *          {@link ClassRegistry}.
	 * @param objectType
	 *          the type of object to be created, valid values are
	 *          {@link #TRANSIENT_OBJECT}, {@link #LOADED_OBJECT},
	 *          {@link #NEW_OBJECT}, {@link #INNER_OBJECT} and
	 *          {@link #UPDATE_OBJECT}.
	 */
	public BusObjectConfig(BusObject original, Class targetClass, int objectType) {
		// No object manager is set for configurations built this way.
		this(null, original, targetClass, objectType);
	}

	/**
	 * Instantiate an object creation configuration object which creates
	 * {@link BusObject}s of the specified type.
	 * 
	 * @param objectManager
	 *          object manager for this object (may be <code>null</code>).
	 * @param original
	 *          original {@link BusObject} whose data is copied; its original
	 *          data is copied too for {@link #UPDATE_OBJECT}.
	 * @param targetClass
	 *          the class to be instantiated. If specified, the object data is
	 *          renamed to the tag registered for this class in
	 *          {@link ClassRegistry}.
	 * @param objectType
	 *          the type of object to be created, valid values are
	 *          {@link #TRANSIENT_OBJECT}, {@link #LOADED_OBJECT},
	 *          {@link #NEW_OBJECT}, {@link #INNER_OBJECT} and
	 *          {@link #UPDATE_OBJECT}.
	 */
	public BusObjectConfig(BusObjectManager objectManager, BusObject original,
			Class targetClass, int objectType) {
		// The original data is cloned only for UPDATE_OBJECT. Every other type passes zero, which
		// the OLD-data rule below requires. Cloning also keeps the renaming below from changing
		// the original's nodes.
		this(objectManager, Node.clone(original._getObjectData(), true),
				objectType == UPDATE_OBJECT
						? Node.clone(original._getOriginalObjectData(), true)
						: 0, targetClass, objectType);
	}

	/**
	 * Instantiate an object creation configuration object which creates
	 * {@link BusObject}s of the specified type.
	 * 
	 * @param objectManager
	 *          object manager for this object (may be <code>null</code>)
	 * @param objectData
	 *          the data to be wrapped by the Java object.
	 * @param objectType
	 *          the type of object to be created, valid values are
	 *          {@link #TRANSIENT_OBJECT}, {@link #LOADED_OBJECT},
	 *          {@link #NEW_OBJECT}, {@link #INNER_OBJECT} and
	 *          {@link #UPDATE_OBJECT}.
	 */
	public BusObjectConfig(BusObjectManager objectManager, int objectData,
			int objectType) {
		// No original data is passed, so UPDATE_OBJECT always fails the check below. Use the
		// constructor taking both CUR and OLD data for it.
		this(objectManager, objectData, 0, null, objectType);
	}

	/**
	 * Instantiate an object creation configuration object which creates
	 * {@link BusObject}s of the specified type.
	 * 
	 * @param objectManager
	 *          object manager for this object (may be <code>null</code>)
	 * @param objectData
	 *          the data to be wrapped by the Java object.
	 * @param targetClass
	 *          the class to be instantiated. If specified, the object data is
	 *          renamed to the tag registered for this class in
	 *          {@link ClassRegistry}.
	 * @param objectType
	 *          the type of object to be created, valid values are
	 *          {@link #TRANSIENT_OBJECT}, {@link #LOADED_OBJECT},
	 *          {@link #NEW_OBJECT}, {@link #INNER_OBJECT} and
	 *          {@link #UPDATE_OBJECT}.
	 */
	public BusObjectConfig(BusObjectManager objectManager, int objectData,
			Class targetClass, int objectType) {
		// The same restriction applies here: UPDATE_OBJECT needs the constructor taking both CUR
		// and OLD data.
		this(objectManager, objectData, 0, targetClass, objectType);
	}

	/**
	 * Instantiate an object creation configuration object which creates
	 * {@link BusObject}s of the specified type.
	 * 
	 * @param objectManager
	 *          object manager for this object (may be <code>null</code>)
	 * @param curObjectData
	 *          the CUR data to be wrapped by the Java object.
	 * @param orgObjectData
	 *          the OLD data to be wrapped by the Java object; only allowed (and
	 *          required) for {@link #UPDATE_OBJECT}.
	 * @param targetClass
	 *          the class to be instantiated. If specified, the object data is
	 *          renamed to the tag registered for this class in
	 *          {@link ClassRegistry}.
	 * @param objectType
	 *          the type of object to be created, valid values are
	 *          {@link #TRANSIENT_OBJECT}, {@link #LOADED_OBJECT},
	 *          {@link #NEW_OBJECT}, {@link #INNER_OBJECT} and
	 *          {@link #UPDATE_OBJECT}.
	 */
	public BusObjectConfig(BusObjectManager objectManager, int curObjectData,
			int orgObjectData, Class targetClass, int objectType) {
		// The type is checked first, so an unknown type is reported even when the data would also
		// be invalid.
		if (objectType != NEW_OBJECT && objectType != LOADED_OBJECT
				&& objectType != TRANSIENT_OBJECT && objectType != INNER_OBJECT
				&& objectType != UPDATE_OBJECT) {
			IllegalOperationException exception = new IllegalOperationException(
					"Invalid BusObjectConfig: unknown objectType: " + objectType);
			exception.setLocalizableMessage(
					WsAppServerAlertMessages.UNKNOWN_OBJECT_TYPE,
					Integer.toString(objectType));
			throw exception;
		}

		// Zero means no data. UPDATE_OBJECT needs both versions, and either one being zero fails.
		if (objectType == UPDATE_OBJECT && (orgObjectData == 0 || curObjectData == 0)) {
			WSAppServerRunTimeException exception = new WSAppServerRunTimeException(
					"UPDATE_OBJECT requires both CUR and OLD data to be set");
			exception.setLocalizableMessage(
					WsAppServerAlertMessages.OLD_OR_CUR_OBJECT_DATA_MISSING);
			throw exception;
		} else if (objectType != UPDATE_OBJECT && orgObjectData != 0) {
			WSAppServerRunTimeException exception = new WSAppServerRunTimeException(
					"OLD data only allowed with UPDATE_OBJECT");
			exception.setLocalizableMessage(
					WsAppServerAlertMessages.OLD_DATA_ALLOWED_ONLY_FOR_UPDATE_OBJECT);
			throw exception;
		}

		// Rename the data to the tag registered for the target class, if any
		if (curObjectData != 0 && targetClass != null) {
			String tag;
			try {
				// The tag lookup is keyed by the name returned by the class's getName().
				tag = ClassRegistry.getTagForClassName(targetClass.getName());
			} catch (BsfClassRegistryException bcre) {
				tag = null;
			}
			// Renaming is skipped when the tag already matches. The OLD data is renamed too, so
			// both versions carry the same tag.
			if (tag != null && !tag.equals(Node.getName(curObjectData))) {
				Node.setName(curObjectData, tag);
				if (orgObjectData != 0)
					Node.setName(orgObjectData, tag);
			}
		}

		m_objectManager = objectManager;
		m_objectData = curObjectData;
		m_orgObjectData = orgObjectData;
		m_objectType = objectType;
	}

	/**
	 * Instantiate an object creation configuration object which creates an
	 * {@link BusObject}s which will be used as an inner object of another
	 * {@link BusObject}.
	 * 
	 * @param objectManager
	 *          object manager for this object (may be <code>null</code>)
	 * @param outerObject
	 *          the outer object of the new inner {@link BusObject}.
	 * @param innerObjectName
	 *          the name of the inner object in the outer object.
	 * @param innerObjectSeqId
	 *          the id of the inner object in the outer object if multiple objects
	 *          with the same name exist.
	 */
	public BusObjectConfig(BusObjectManager objectManager, BusObject outerObject,
			String innerObjectName, String innerObjectSeqId) {
		// Inner objects are created with no data (both are zero); only the outer object, name and
		// sequence ID are recorded. These are assigned after the delegating call, which Java
		// requires to come first.
		this(objectManager, 0, 0, null, INNER_OBJECT);
		m_outerObject = outerObject;
		m_innerObjectName = innerObjectName;
		m_innerObjectSeqId = innerObjectSeqId;
	}

	/**
	 * Return the object manager for this object, may be <code>null</code>.
	 * 
	 * @return the object manager for this configuration object
	 */
	public BusObjectManager _getObjectManager() {
		return m_objectManager;
	}

	/**
	 * Return the object data associated with this configuration object.
	 * 
	 * @return the object data associated with this configuration object.
	 */
	public int _getObjectData() {
		// This is zero for INNER_OBJECT configurations and for the TRANSIENT, NEW and LOADED
		// constants.
		return m_objectData;
	}

	/**
	 * Return the original object data associated with this configuration object.
	 * 
	 * @return the original object data if applicable (zero for all objects except
	 *         those of type UPDATE_OBJECT)
	 */
	public int _getOrgObjectData() {
		// This is non-zero only for UPDATE_OBJECT, as the constructor enforces.
		return m_orgObjectData;
	}

	/**
	 * Return the object type associated with this configuration object
	 * 
	 * @return the object type associated with this configuration object
	 */
	public int _getObjectType() {
		return m_objectType;
	}

	/**
	 * Return the outer object associated with this configuration object.
	 * 
	 * @return the outer object associated with this configuration object.
	 */
	public BusObject _getOuterObject() {
		return m_outerObject;
	}

	/**
	 * Return the inner object name associated with this configuration object.
	 * 
	 * @return the name the inner object in the outer object.
	 */
	public String _getInnerObjectName() {
		return m_innerObjectName;
	}

	/**
	 * Return the inner object sequence ID associated with this configuration
	 * object.
	 * 
	 * @return the sequence id of the inner object.
	 */
	public String _getInnerObjectSeqId() {
		return m_innerObjectSeqId;
	}

	/**
	 * Will the methods <code>applyAfterLoad()</code> / <code>applyAfterCreate()</code>
	 * be triggered
	 * 
	 * @return <code>true</code> if <code>applyAfterLoad()</code> /
	 *         <code>applyAfterCreate()</code> will be executed.
	 */
	public boolean getApplyAfterLoad() {
		return m_applyAfterLoad;
	}

	/**
	 * Set if the methods <code>applyAfterLoad()</code> /
	 * <code>applyAfterCreate()</code> should be triggered.
	 * 
	 * @param applyAfterLoad
	 *          <code>true</code> if should be executed
	 */
	public void setApplyAfterLoad(boolean applyAfterLoad) {
		// The shared TRANSIENT, NEW and LOADED constants are mutable through this setter, so
		// calling it on them changes the setting for every later user. The default is false.
		m_applyAfterLoad = applyAfterLoad;
	}
}
