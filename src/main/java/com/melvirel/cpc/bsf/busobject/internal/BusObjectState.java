package com.melvirel.cpc.bsf.busobject.internal;

import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.IllegalOperationException;
import com.melvirel.cpc.bsf.busobject.exception.ObjectStateException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;

/**
 * Contains common "state-machine" related BusObject code.
 */
public class 
	BusObjectState
{
	/**
	 * State values are row indexes into s_states, s_actions and s_stateDesc, so the order of rows
	 * must match these numbers. S_ERR has a row only in s_stateDesc.
	 */
	private static final int	S_L	 = 0;// loaded from DB                      
	private static final int	S_LC = 1;// loaded, changed locally               
	private static final int	S_LU = 2;// loaded, update() called              
	private static final int	S_LD = 3;// loaded, delete() called              
	private static final int	S_N  = 4;// new, not inserted into DB yet        
	private static final int	S_NC = 5;// new, changed locally                 
	private static final int	S_NI = 6;// new, insert() called                 
	private static final int	S_t  = 7;// transient, not filled yet w/ results 
	private static final int	S_ERR = 8; //Illegal operation error state

	/**
	 * Rows are the current state and columns are the actions CHANGE to ABORT. For example, a
	 * loaded object goes S_L, then update to S_LU, then save back to S_L.
	 */
	private static final int[][] s_states = {
		//  change  insert  update  delete  save  abort
		{   S_LC,   S_ERR,  S_LU,   S_LD,   S_L,  S_L,   },// S_L
		{   S_LC,   S_ERR,  S_LU,   S_LD,   S_ERR,S_L,    },// S_LC
		{   S_LC,   S_ERR,  S_LU,   S_LD,   S_L,  S_L,    },// S_LU
		{   S_ERR,  S_ERR,  S_ERR,  S_LD,   S_t,  S_L,    },// S_LD
		{   S_NC,   S_NI,   S_ERR,  S_t,    S_ERR,S_t,    },// S_N
		{   S_NC,   S_NI,   S_ERR,  S_t,    S_ERR,S_t,    },// S_NC
		{   S_NC,   S_NI,   S_ERR,  S_t,    S_L,  S_t,    },// S_NI
		{   S_t,    S_NI,   S_ERR,  S_ERR,  S_t,  S_t,    },// S_t
	};

	/**
	 * These are column indexes into s_states and s_action1Desc, so both must keep this order.
	 */
	private static final int	CHANGE = 0;
	private static final int	INSERT = 1;
	private static final int	UPDATE = 2;
	private static final int	DELETE = 3;
	private static final int	COMMIT = 4;// save()
	private static final int	ABORT  = 5;

	// Action 1 (old): used in the update statement [where(UO) vs where(V)]
	private static final int	ACTION_OLD = 0;
	/**
	 * ACTION_* values are column indexes into s_actions, and index s_action2Desc when an illegal
	 * action is reported.
	 */
	private static final int	ACTION_NEW = 1;
	private static final int	ACTION_COMMIT = 2;
	private static final int	ACTION_ABORT = 3;
	private static final int	ACTION_ERROR = 4;
	// Action 2 (current): the action is applied to the current values within the
	// current transaction
	private static final int	ACTION_CHANGE = 5;
	private static final int	ACTION_INSERT = 6;
	private static final int	ACTION_UPDATE = 7;
	private static final int	ACTION_DELETE = 8;
	
	/**
	 * These three columns hold only 0/1 flags. They are read directly and never passed to
	 * getObjectDataAction.
	 */
	private static final int	ACTION_PERSISTENT_NEW = 9;
	private static final int	ACTION_PERSISTENT_EXISTING = 10;
	private static final int	ACTION_PENDING_CHANGES = 11;
	
	/**
	 * 99 lies outside every data type, operation code and flag stored in s_actions.
	 */
	private static final int ILLEGAL = 99;

	// The type of data that can be retrieved
	private static final int	DATA_CUR = 0;// current iteration
	/**
	 * DATA_CUR, DATA_ORG and DATA_BC index m_objectData. DATA_NULL is only a marker and must never
	 * be used as an index.
	 */
	private static final int	DATA_ORG = 1;// original iteration
	private static final int	DATA_BC  = 2;// Before commit data
	private static final int	DATA_NULL  = 3;// not available

	/**
	 * This sizes m_objectData to the three real slots: CUR, ORG and BC.
	 */
	private static final int NR_DATA_TYPES = 3;
	
	/**
	 * Operation codes start at 4 so they cannot be confused with the DATA_* values 0 to 3 held in
	 * the same table.
	 */
	private static final int SAVE_ORG = 4;
	private static final int DROP_ORG = 5;
	private static final int RESET_ORG = 6;

	private static final int UPD_ORG = 7;
	private static final int UPD_CUR = 8;
	private static final int NOP = 9;
	
	// ROWS refer to state, COLS refer to action.
	private static final int[][] s_actions = {
		//ACTION_OLD    ACTION_NEW   ACTION_COMMIT  ACTION_ABORT  ERROR     CHANGE      INSERT      UPDATE      DELETE      NEW         EXISTING    PendingChanges
		{ DATA_NULL,    DATA_NULL,   NOP,           NOP,          NOP,      SAVE_ORG,   ILLEGAL,    SAVE_ORG,   NOP,        0,          1, 		0 },// S_L
		{ ILLEGAL,      ILLEGAL,     ILLEGAL,       RESET_ORG,    ILLEGAL,  NOP,        ILLEGAL,    NOP,        NOP,        0,          1, 		1 },// S_LC
		{ DATA_ORG,     DATA_CUR,    UPD_CUR,       RESET_ORG,    UPD_ORG,  NOP,        ILLEGAL,    NOP,        NOP,        0,          1, 		0 },// S_LU
		{ DATA_CUR,     DATA_NULL,   NOP,           NOP,          UPD_CUR,  ILLEGAL,    ILLEGAL,    ILLEGAL,    NOP,        0,          1, 		0 },// S_LD
		{ DATA_NULL,    DATA_CUR,    UPD_CUR,       NOP,          NOP,      NOP,        NOP,        ILLEGAL,    NOP,        1, 		    0, 		1 },// S_N
		{ DATA_NULL,    DATA_CUR,    ILLEGAL,       NOP,          NOP,      NOP,        NOP,        ILLEGAL,    NOP,        1, 		    0, 		1 },// S_NC
		{ DATA_NULL,    DATA_CUR,    UPD_CUR,       NOP,          NOP,      NOP,        NOP,        ILLEGAL,    NOP,        1, 		    0, 		0 },// S_NI
		{ DATA_NULL,    DATA_NULL,   NOP,           NOP,          NOP,      NOP,        SAVE_ORG,   ILLEGAL,    ILLEGAL,    0,          0, 		0 },// S_t
	};

	//Helper table containing the text-string description of states
	private static final int	T_TAG = 0;
	/**
	 * Rows follow the state numbers, including S_ERR at 8, because they are indexed by m_state.
	 */
	private static final String[][] s_stateDesc = {
		//  tag     desc
		{   "L",    "Loaded", },// S_L
		{   "LC",   "Loaded + changed props", },// S_LC
		{   "LU",   "Loaded + update()", },// S_LU
		{   "LD",   "Loaded + delete()", },// S_LD
		{   "N",    "New", },// S_N
		{   "NC",   "New + changed props", },// S_NC
		{   "NI",   "New + insert()", },// S_NI
		{   "t",    "Transient", },// S_t
		{   "X",    "ERROR", },// S_ERR
	};
	
	private static final String[] s_action1Desc = {
		"CHANGE", "INSERT", "UPDATE", "DELETE", "COMMIT", "ABORT"
	};
	
	private static final String[] s_action2Desc = {
		"ORG", "NEW", "COMMIT", "ABORT", "ERROR",
		"OnChange", "OnInsert", "OnUpdate", "OnDelete", "PersistentNew","PersistentExist"
	};
	
	//3 references to DOM-objects
	private NodeObject[] m_objectData = new NodeObject[NR_DATA_TYPES];
	/**
	 * The nested constructor never sets this, so a nested object keeps 0, which is S_L.
	 */
	private int m_state;

	//For nested object, points to instance of parent.
	private BusObjectState m_parentState;
	//Figure out which element in parent contains current
	private String m_parentStateMatch;
	/**
	 * Null means the first child with the matching name. Otherwise the child is matched by its
	 * seqId attribute.
	 */
	private String m_parentStateMatchSeqId;
		
	/**
	  * Constructor for nested objects
	  * @param parentState Should not be null;
	  */
	public 
		BusObjectState(String innerObjectName, String innerObjectSeqId, BusObjectState parentState)
	{
		// A nested object holds no nodes of its own. Its data is looked up in the parent's nodes
		// on every access.
		m_parentState = parentState;
		m_parentStateMatch = innerObjectName;
		m_parentStateMatchSeqId = innerObjectSeqId;
	}
	
	// outer default constructor
	public 
		BusObjectState(int objectData, int orgObjectData, int objectType)
	{
	
		// create & setup object states
		setState(objectType);
		// 0 means no node, and that slot stays null.
		if(objectData != 0)
			setObjectData(DATA_CUR, objectData);
		if(orgObjectData != 0)
			setObjectData(DATA_ORG, orgObjectData);
	}

	// Member test functions.
	public void 
		isChangeAllowed( )
	{
		isAllowed(CHANGE);
	}

	public void 
		isInsertAllowed()
	{
		// Nested objects are rejected before the state table is consulted.
		checkInnerObject(false,"INSERT");
		isAllowed(INSERT);
	}
	
	public void 
		isUpdateAllowed()
	{
		checkInnerObject(false,"UPDATE");
		isAllowed(UPDATE);
	}
	
	public void 
		isDeleteAllowed()
	{
		checkInnerObject(false,"DELETE");
		isAllowed(DELETE);
	}
	
	public void 
		isCommitAllowed()
	{
		checkInnerObject(false,"Commit");
		isAllowed(COMMIT);
	}

	public void 
		changeObjectType(int newObjectType)
	{
		checkInnerObject(false,"ChangeObjectType");
		// The state is replaced without consulting s_states. The current node is kept and any
		// original is deleted.
		setState(newObjectType);
		// drop old org
		dropObjectData(DATA_ORG);
	}
	
	/**
	 *   Initializes the state from the object type.
	 */
	private void 
		setState(int objectType)
	{
		int state;
		switch(objectType)
		{
		case BusObjectConfig.NEW_OBJECT:
			state = S_N;
			break;
		case BusObjectConfig.LOADED_OBJECT:
			state = S_L;
			break;
		case BusObjectConfig.TRANSIENT_OBJECT:
			state = S_t;
			break;
		case BusObjectConfig.UPDATE_OBJECT:
			state = S_LU;
			break;
		default:
			// An unknown type throws before m_state is touched.
			ObjectStateException ex = new ObjectStateException(
								"Object state " + objectType + " is invalid"); 
			ex.setLocalizableMessage(WsAppServerAlertMessages.INVALID_OBJECT_STATE, Integer.toString(objectType));
			throw ex;
		}
		setObjectState(state);
	}

	/**
	 *   public functions use this interface internally: return
	 *    new state for actions that are allowed
	 *   @param action action to apply
	 *   @return newstate
	 *   @exception IllegalOperationException if action is illegal for current state
	 */
	private int
		isAllowed(int action)
	{
		// action must be one of 0 to 5. On S_ERR this throws and m_state is left unchanged.
		int newState = s_states[m_state][action];
		if(newState == S_ERR)
		{
			IllegalOperationException ex = new IllegalOperationException("Action " + s_action1Desc[action] 
				+ " not allowed for state " + s_stateDesc[m_state][T_TAG]
				+ "\nObject=\n" + toString()); 
			ex.setLocalizableMessage(WsAppServerAlertMessages.ILLEGAL_OPERATION
									 ,s_action1Desc[action]
									 ,s_stateDesc[m_state][T_TAG]
									 ,toString());
			throw ex;
		}
		return newState;
	}
		
	public void 
		onChange()
	{
		// The parent is notified first, so a change refused by the parent throws before this
		// object is touched.
		if (isInnerObject())
			m_parentState.onChange();
		onAction(CHANGE, ACTION_CHANGE);
	}
	public void 
		onInsert()
	{
		onAction(INSERT, ACTION_INSERT);
	}
	public void 
		onUpdate()
	{
		onAction(UPDATE, ACTION_UPDATE);
	}
	public void 
		onDelete()
	{
		onAction(DELETE, ACTION_DELETE);
	}

	/**
	 *  Performs DOM-manipulations required for specific action.
	 *
	 *  @param action	action that was done
	 *  @param onAction action == one of ACTION_CHANGE ...
	 */
	private void 
		onAction(int action, int onAction)
	{
		// check if the action is even allowed
		int newState = isAllowed(action);
		// apply the action to the data-sets
		onActionInternal(onAction, 0);
		// The new state was computed before the node work. It is stored only after that work
		// succeeds, so a throw leaves the old state.
		setObjectState(newState);
	}

	/**
	 *  Performs DOM-manipulations required for (commit/abort) result handling.
	 *
	 *  @param onAction action == one of ACTION_CHANGE ...
	 *  @param newData	node that can be used as new data for a specific action.
	 */
	private void 
		onActionInternal(int onAction, int newData)
	{
		// Example: in S_L, ACTION_CHANGE maps to SAVE_ORG, and in S_LC, ACTION_ABORT maps to
		// RESET_ORG.
		int operation = getObjectDataAction(onAction);
		switch(operation)
		{
		case SAVE_ORG:	//  org := clone(current)
			// A deep clone of current becomes the original, so a later abort can restore it.
			setObjectData(DATA_ORG, Node.clone(getObjectData(DATA_CUR), true));
			break;
		case DROP_ORG:
			dropObjectData(DATA_ORG);
			break;
		case RESET_ORG:
			// The current node is deleted, the original takes its place, and the ORG slot becomes
			// empty.
			moveObjectData(DATA_ORG, DATA_CUR);
			break;
		case UPD_ORG: // (inherent: newData may contain node!!)
			// Once newData is stored it is set to 0, so the cleanup after the switch does not
			// delete it.
			if(newData == 0)
				break;	//keep org is then OK.
			dropObjectData(DATA_ORG);
			setObjectData(DATA_ORG, newData);
			// newData is now owned by this object
			newData = 0;
			break;
		case UPD_CUR:// (inherent: newData may contain node!!)
			if(newData == 0)
				break;	//keep current is then OK.
			dropObjectData(DATA_CUR);
			setObjectData(DATA_CUR, newData);
			// newData is now owned by this object
			newData = 0;
			break;
		case NOP:
			break;
		default:
			//Major problem: Invalid action
			if(newData != 0)
				Node.delete(newData);
			// newData has already been freed here, so nothing passed in outlives the throw.
			BsfRuntimeException ex = new BsfRuntimeException("Invalid action in onAction ");
			ex.setLocalizableMessage(WsAppServerAlertMessages.INVALID_ACTION_IN_ONACTION);
			throw ex;
		}
		// throw away newData if it was not used.
		if(newData != 0) 
			Node.delete(newData);
	}

	//Get the type of data-set that can be accessed with a certain action.
	private int
		getObjectDataAction(int action)
	{
		// action is a column index in s_actions.
		int ret = s_actions[m_state][action];
		if(ret == ILLEGAL)
		{
			IllegalOperationException ex = new IllegalOperationException(
									 "Action " + s_action2Desc[action] 
									 + " not allowed for state " + s_stateDesc[m_state][T_TAG]); 			
			ex.setLocalizableMessage(WsAppServerAlertMessages.ILLEGAL_OPERATION
									 ,s_action2Desc[action]
									 ,s_stateDesc[m_state][T_TAG]
									 ,toString());
			throw ex;
		}
		return ret;
	}
	
	/**
	 *  Provides access to DOM-node for new object.
	 */
	public int 
		getObjectDataForNew()
	{
		if (isInnerObject())
			return getNestedObjectData(m_parentState.getObjectDataForNew());
		int dataIdx = getObjectDataAction(ACTION_NEW);
		// If the table gives DATA_NULL for this state, 0 is returned instead of a node.
		return (dataIdx != DATA_NULL) ? getObjectData(dataIdx) : 0;
	}
	
	/**
	 *  Provides access to the DOM-node for where('old') clause of update() statement.
	 */
	public int 
		getObjectDataForOld()
	{
		if (isInnerObject())
			return getNestedObjectData(m_parentState.getObjectDataForOld());
		int dataIdx = getObjectDataAction(ACTION_OLD);
		return (dataIdx != DATA_NULL) ? getObjectData(dataIdx) : 0;
	}

	/**
	 * Commit all changes that were performed client-side after execution of
	 * commit was done.
	 *
	 * Returned fault/error (commit/abort error) is handled by setObjectDataOnError()
	 *
	 * @param newData
	 *				 This can be the new data received when the object was
	 *				 committed in the database. If newData is 0, no new data
	 *				 is received from the command.
	**/
	public void 
		setObjectStateOnCommit(int newData)
	{
		checkInnerObject(false,"setObjectStateOnCommit");
		// The commit action may replace the current node with newData. It must run before ORG
		// moves to BC, because UPD_ORG would otherwise write into the slot just moved.
		onActionInternal(ACTION_COMMIT, newData);		// Perform commit action
		// Any earlier before-commit node is deleted here, and the ORG slot ends up empty.
		moveObjectData(DATA_ORG, DATA_BC); // move original data to before commit
		// The next state is read straight from the table, without the isAllowed check.
		int stateAfterCommit = s_states[m_state][COMMIT];
		setObjectState(stateAfterCommit);
	}

	/**
	 * Revert temporal object to ORG state after abort is received.
	 */
	public void 
		setObjectStateOnAbort()
	{
		checkInnerObject(false,"setObjectStateOnAbort");
		// For S_LC and S_LU, RESET_ORG puts the original back as current before the table moves
		// the state to S_L.
		onActionInternal(ACTION_ABORT, 0);// Perform abort action
		// Drop original data
		dropObjectData(DATA_ORG);
		int stateAfterAbort = s_states[m_state][ABORT];
		setObjectState(stateAfterAbort);
	}

	/**
	 * Error-handling. Invoked when an error has occured and false/null
	 * was returned from a function.
	 * @param newData the fault node that should be used as new value for current.
	 */
	public void 
		setObjectDataOnError(int newData)
	{
		checkInnerObject(false,"setObjectDataOnError");
		// Only the nodes change here. m_state stays the same.
		onActionInternal(ACTION_ERROR, newData);
	}

	public void 
		setCurrentObjectData(int newData)
	{
		checkInnerObject(false,"setCurrentObjectData");
		// The previous current node is deleted and the state is left as it is.
		setObjectData(DATA_CUR, newData);
	}

	public int 
		getCurrentObjectData()
	{
		if (isInnerObject())
			return getNestedObjectData(m_parentState.getCurrentObjectData());
		return getObjectData(DATA_CUR);
	}
	
	public int 
		getOriginalObjectData()
	{
		if (isInnerObject())
			return getNestedObjectData(m_parentState.getOriginalObjectData());
		return getObjectData(DATA_ORG);
	}

	// Property test functions.
	public boolean 
		isPersistent()
	{
		return isPersistentNew() || isPersistentExisting();
	}

	public boolean 
		isPersistentNew()
	{
		if (isInnerObject())
			return m_parentState.isPersistentNew();
		// The flag columns come from s_actions. A nested object answers from its parent.
		return s_actions[m_state][ACTION_PERSISTENT_NEW] == 1;
	}

	public boolean 
		isPersistentExisting()
	{
		if (isInnerObject())
			return m_parentState.isPersistentExisting();
		return s_actions[m_state][ACTION_PERSISTENT_EXISTING] == 1;
	}

	/**
	 *	Indicates if there are pending changes (Org<->Current).
	 */
	public boolean 
		hasPendingChanges()
	{
		checkInnerObject(false,"hasPendingChanges");
		return s_actions[m_state][ACTION_PENDING_CHANGES] == 1;
	}

	private void 
		moveObjectData(int fromDataType, int toDataType)
	{
		// The target's node is deleted first, and clearing the source leaves the moved node with
		// exactly one owner.
		dropObjectData(toDataType);
		m_objectData[toDataType] = m_objectData[fromDataType];
		m_objectData[fromDataType] = null;
	}
	
	private void 
		setObjectData(int dataType, int data)
	{
		dropObjectData(dataType);
		// Wrapping takes ownership of the node, which dropObjectData deletes later. 0 leaves the
		// slot empty.
		m_objectData[dataType] = (data == 0 ? null : new NodeObject(data));
	}
		
	private int 
		getObjectData(int dataType)
	{
		NodeObject nodeObject = m_objectData[dataType];
		// 0 stands for "no node" throughout this class.
		return nodeObject == null ? 0 : nodeObject.getNode();
	}

	private void 
		setObjectState(int newState)
	{
		if(newState != m_state) 
			m_state = newState;
	}


	/**
	* Outputs the object-state as a string (used for debugging).
	* @return string with object state
	*/
	public String
		toString()
	{
		if (isInnerObject())
			return "Nested object " + Node.writeToString(getCurrentObjectData(), true);
		return "Current state: " + s_stateDesc[m_state][T_TAG] + "\n"
				+ toStringForData(DATA_CUR, "CUR") 
				+ toStringForData(DATA_ORG, "ORG") ;
	}
	
	/**
	* Helper function for debugging.
	*/
	private String
		toStringForData(int dataType, String label)
	{
		int data = getObjectData(dataType);
		if(data != 0)
		{
			return label
					+ Node.writeToString(data, true);
		}
		return "";
	}

	private void
		dropObjectData(int dataIdx)
	{
		NodeObject nodeObject = m_objectData[dataIdx];
		if (nodeObject != null)
		{
			// Tracking is stopped before the node is deleted, and the slot is then cleared so it
			// is never deleted twice.
			Node.delete(nodeObject.stopTracking());
			m_objectData[dataIdx] = null;
		}
	}

	private void
		checkInnerObject(boolean isNested, String action)
	{
		// Every caller passes false, so this throws for nested objects only.
		if (isInnerObject() != isNested)
		{
			String msg = "Action not allowed for nested object"; 
			if (action != null)
				msg += " (action is: " + action + ")";
		
			IllegalOperationException ex = new IllegalOperationException(msg);
			ex.setLocalizableMessage(WsAppServerAlertMessages.ILLEGAL_OPERATION_NESTED);
			throw ex;
		}
	}

	public boolean
		isInnerObject()
	{
		return m_parentState != null;
	}
	
	private int 
		getNestedObjectData(int parentObjectData)
	{
		int objectData;
		if (m_parentStateMatchSeqId == null)
		{
			// Only the first child with the name counts, and 0 is returned when there is none.
			objectData = Find.first(parentObjectData, m_parentStateMatch);
		}
		else 
		{
			String objectNamespace = Node.getNamespaceURI(parentObjectData);
			XPathUtil.registerNamespace(objectNamespace);
			String prefix = XPathUtil.getAssociatedBinding(objectNamespace);
			
			// With bound prefix p, name Line and seqId 2, this builds p:Line[@p:seqId="2"].
			String match = prefix + ":" + m_parentStateMatch + "[@" + prefix + ":seqId=\"" +
								m_parentStateMatchSeqId + "\"]";
			objectData = XPathUtil.firstMatch(parentObjectData, match);
		}
		return objectData;
	}

	/**
	 * Retrieves the original data set as it was before commit was done.
	 */
	public int
		getBeforeCommitObjectData()	
	{
		if (isInnerObject())
			return getNestedObjectData(m_parentState.getBeforeCommitObjectData());
		// BC is filled only by setObjectStateOnCommit.
		return getObjectData(DATA_BC);
	}

	/**
	 *  Return true if the object is in state loaded.
	 */
	public boolean
		isStateLoaded() 
	{
		// A nested object keeps m_state 0, so this returns true for it.
		return m_state == S_L;
	}
}
