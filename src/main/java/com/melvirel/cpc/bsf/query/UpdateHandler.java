package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectArray;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.CustomBusObject;
import com.melvirel.cpc.bsf.busobject.DDLStatement;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.StateBusObject;
import com.melvirel.cpc.bsf.busobject.StoredProcedure;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.BsfUpdateException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.ccf.CCFException;
import com.melvirel.cpc.bsf.ccf.ICCF;
import com.melvirel.cpc.bsf.connector.ConnectorFrameworks;
import com.melvirel.cpc.bsf.event.AfterAbortObjectEvent;
import com.melvirel.cpc.bsf.event.AfterCommitObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeAbortObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeCommitObjectEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.event.object.AbortObjectEventImpl;
import com.melvirel.cpc.bsf.event.object.AfterCommitObjectEventImpl;
import com.melvirel.cpc.bsf.event.object.BeforeCommitObjectEventImpl;
import com.melvirel.cpc.bsf.query.xqy.XqyException;
import com.melvirel.cpc.bsf.query.xqy.XqyUpdateHandler;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Collects the bus objects changed in a transaction, in commit order. At commit it sends each one
 * either to the CCF connector of its class or to the xqy update handler, and it fires the
 * before/after commit and abort events for them.
 */
public class UpdateHandler
{
 
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(UpdateHandler.class);
    /**
     * Created by the first registerIntegrity call; reset to null by clear().
     */
    private IAttributeValueIntegrityContainer m_integrityContainer;
    private XqyUpdateHandler m_xqyUpdateHandler;

    private Config m_configuration;

    //
    //  Will keep all data, in insert/update/delete order,
    //  parent/child, customer/address, master/detail.
    private Vector m_changes;
    /**
     * Objects with no CCF class, to be handed to the xqy update handler. Rebuilt at the start of
     * every commit.
     */
    private Vector xqyObjects;

    /**
     * Maps a CCF class name to the objects waiting for handleUpdate. Keys are never removed, not
     * even by clear(). Every class used at any point by this handler therefore takes part in each
     * later final commit and abort.
     */
    Hashtable ccfObjects = null;

    // store the transaction id because is is required for the CCF abort and commit
    private String ccfTransactionId = "1";


    // Used to temporarly store the events for which to call
    // _notifyAfterCommit
    private AfterCommitObjectEvent[] m_notifyAfterCommit;

    Vector eisBusObjects;

    /**
     * Constructor
     *
     * @param transactionID The transaction id, used for the CCF commit and abort.
     * @param configuration The configuration.
     */
    public UpdateHandler( String transactionID, Config configuration )
    {
        // Without database init no xqy handler is created. The execute methods then return their
        // fallback values, and committing an object with no CCF class fails.
        if( configuration._initDBEnabled() )
            m_xqyUpdateHandler = new XqyUpdateHandler( configuration );
        m_changes = new Vector();
        m_configuration = configuration;
        ccfObjects = new Hashtable();
        ccfTransactionId = transactionID;
    }

    /**
     * Gets the query update handler. This is used internally to store/overwrite the XqyUpdateHandler.
     * @return The query update handler. Should be used with extreme care, because changes in it can
     * change the behavior in this class.
     */
    public XqyUpdateHandler getXqyUpdateHandler()
    {
        return m_xqyUpdateHandler;
    }

    /**
     * Called by the BusObject at change time.
     * Will register the busobject with the update handler, such
     * that updates will take place at commit time.
     *
     * @param busObject busObject to register.
     */
    public void changeObject( BusObject busObject )
    {
        // Non-persistent objects are not registered. An object that is already registered keeps
        // its place in the commit order; a new one is appended.
        if( busObject.isPersistent() )
            registerObject( busObject, true, false );
    }

    /**
     * Called by the BusObject at insert time.
     * Will register the busobject with the update handler, such
     * that insert will take place at commit time.
     *
     * @param busObject BusObject to register.
     */
    public void insertObject( BusObject busObject )
    {
        // Moves the object to the end of the commit order, or appends it if it is not yet
        // registered.
        registerObject( busObject, true, true );
    }

    /**
     * Return the updateHandler.
     * @return the updatehandler.
     */
    public XqyUpdateHandler getUpdateHandler()
    {
        return m_xqyUpdateHandler;
    }

    /**
     * Called by the BusObject at update time.
     * Will register the busobject with the update handler, such
     * that updates will take place at commit time.
     *
     * @param busObject BusObject to register.
     */
    public void updateObject( BusObject busObject )
    {
        registerObject( busObject, true, true );
    }

    /**
     * Called by the BusObject at delete time.
     * Will register the busobject with the update handler, such
     * that deletes will take place at commit time.
     *
     * @param busObject BusObject to register.
     */
    public void deleteObject( BusObject busObject )
    {
        registerObject( busObject, true, true );
    }

    /**
     * Will remove the busObject from the transaction.
     * If it is involved in an insert, update or delete request, this request will be canceled.
     *
     * @param busObject BusObject to register.
     */
    public void removeFromTransaction( BusObject busObject )
    {
        registerObject( busObject, false, false );
    }

    /**
     * Finalize the transaction. Run through all objects, calling their
     * final callback methods.
     * Commit the objects in their right order.
     *
     * @param isFinalCommit       Indicator whether this is the final commit; the CCF transactions are only committed then.
     * @param acl           The access control list, used by the system to check various things.
     */
    public void commit( boolean isFinalCommit, AccessControlObject acl )
    {
        //  1.  First a singular iteration in order to see if we'll allow the commit.
        xqyObjects = new Vector();

        if( Logger.isEnabled( Severity.INFO ) )
            Logger.log( Severity.INFO,
                "isFinalCommit : "+ isFinalCommit +
                "   No of objects for commit : " + m_changes.size() );
        int nrChanges = m_changes.size();
        for( int i = 0; i < nrChanges; ++i )
        {
            BusObject busObject = (BusObject)m_changes.elementAt( i );
            // The result is not used. Only an exception thrown here stops the commit, and at that
            // point nothing has been sent to any CCF or to the database.
            busObject.isCommitAllowed();
        } 
        
        //  2.  Create the after commit events before the objects are committed.
        if( m_notifyAfterCommit == null )
            m_notifyAfterCommit = createAfterCommitEvents( m_changes );

        //  3.  We do the ccf specific objects here, thereby persisting them
        for( int i = 0; i < nrChanges; ++i )
        {
            BusObject busObject = (BusObject)m_changes.elementAt( i );
            identifyCCFObjects( busObject );
        }
        commitCCFObjects( isFinalCommit );

        //  4.  Then we perform the updates.
        if( m_xqyUpdateHandler != null )
        {
        	    if( null != m_integrityContainer )
        	    {
        		    m_xqyUpdateHandler.commit( xqyObjects, m_integrityContainer, isFinalCommit, acl );
        	    }
        	    else
        	    {
                m_xqyUpdateHandler.commit( xqyObjects, isFinalCommit, acl );
        	    }
        }
       
        // Leaves ccfObjects and the pending after-commit events in place. Those are consumed by a
        // later final commit, notifyAfterCommit or abort.
        clear(); // Resets the list of changes and the integrity container.
    }

    /**
     *  Creates the "after commit" events for the object list specified as BusObjects.
     *  
     *
     * @param objectsToNotify    the list of bus objects to create object events for
     * @return the after commit events.
     */
    private AfterCommitObjectEvent[] createAfterCommitEvents( Vector objectsToNotify )
    {
        int nrObjects = objectsToNotify.size();
        // Sized to the number of registered objects. Each object gets at most one event, because
        // registerObject keeps the list free of duplicates and the marked list stops an object
        // from being handled twice.
        AfterCommitObjectEvent[] notifyAfterCommit = new AfterCommitObjectEvent[nrObjects];

        Vector events = null;
        Vector markedBusObjects = null;
        int numProcessed = 0;
        // Walks the list from the last registered object to the first. State objects and custom
        // objects without a base object fill the array from the front, in that reverse order.
        // Related custom objects are collected separately and appended after them. Example:
        // changes [S, A, B], where S is a StateBusObject and B's sys_getRelatedTo() returns A. B
        // pulls in A first, giving events [A, B]. S takes slot 0, so the result is [S, A, B].
        for( int i = nrObjects - 1; i >= 0; --i )
        {
            BusObject object = (BusObject)objectsToNotify.elementAt( i );

            boolean isPersistentObject = object instanceof StateBusObject;  // Persistent object, no base object, cannot be added to relationships
            boolean doesNotHaveBaseObject = object instanceof CustomBusObject && !( ( CustomBusObject )object ).hasBaseObject(); // No base object, no relationship

            //  compute the first object collection.
            if( !isPersistentObject && !doesNotHaveBaseObject ) // Custom objects not related to are processed in the second step
            {
                if( events == null )
                    events = new Vector();
                
                if( markedBusObjects == null )
                    markedBusObjects = new Vector();
                
                // Check if this custom object was already added to the list as a dependent of another custom object
                // If yes- then skip, if not - add all its child objects.
                if( ! markedBusObjects.contains( object ) )
                {
                    _createAfterCommitEventForObject( object, events, markedBusObjects );
                }
            }
            else // State bus objects or custom objects that have no related bus objects can be immediately pushed on the stack
            {
                EventTrigger[] trigger = getTrigger( object, true );
                AfterCommitObjectEventImpl event = new AfterCommitObjectEventImpl( object, trigger );
                notifyAfterCommit[ numProcessed ] = event;
                numProcessed++;
            }
        }

        //  now we add the events of the custom bus objects.
        if( events != null )
        {
            int eventsLeft = events.size();
            for( int i = 0; i < eventsLeft; ++i )
            {
                AfterCommitObjectEvent event = (AfterCommitObjectEvent)events.elementAt( i );
                notifyAfterCommit[ numProcessed ] = event;
                numProcessed++;
            }
        }

        return notifyAfterCommit;
    }
    
    /**
     * Private helper function, called recursively, to create all after commit
     * events for a busobject and its related objects.
     * @param bo
     * @param eventList
     * @param markedBOs
     */
    private void _createAfterCommitEventForObject(BusObject bo, Vector eventList, Vector markedBOs)
    {
        if(bo != null && !markedBOs.contains(bo))
        {
            boolean isPersistentObject = bo instanceof StateBusObject;  // Persistent object, no base object, cannot be added to relationships
            boolean doesNotHaveBaseObject = bo instanceof CustomBusObject && !( ( CustomBusObject )bo ).hasBaseObject(); // No base object, no relationship
    
            //  compute the child event first, so that it get lower position lower in the handler queue.
            if( isPersistentObject || doesNotHaveBaseObject )
                return;
    
            //  Get relations of this object
            BusObjectIterator registeredObjectsEnum = ( (CustomBusObject)bo ).sys_getRelatedTo();
    
            // The object is marked before its related objects are visited, so a cycle of
            // relationships ends instead of recursing forever.
            markedBOs.addElement(bo);
            if(registeredObjectsEnum != null && registeredObjectsEnum.hasMoreElements())
            {
                // Related objects are handled first, so their events come earlier in the list and
                // are fired before this object's event.
                while (registeredObjectsEnum.hasMoreElements()) 
                {
                    BusObject baseBO = registeredObjectsEnum.nextElement(); // The base object from where relationship is made 
                    _createAfterCommitEventForObject(baseBO, eventList, markedBOs); 
                }
            }
            //  Then add this custom object as a dependent to the list of already tested custom objects
            if( m_changes.contains( bo ) )
            {
                EventTrigger[] trigger = getTrigger( bo, true );
                AfterCommitObjectEventImpl event = new AfterCommitObjectEventImpl( bo, trigger );
                eventList.addElement( event );
            }
        }
    }
    private static final EventTrigger[] s_insertCommitTrigger = new EventTrigger[]
    {
        StdTriggers.INSERT_OBJECT,
        StdTriggers.COMMIT,
    };

    private static final EventTrigger[] s_insertAbortTrigger = new EventTrigger[]
    {
        StdTriggers.INSERT_OBJECT,
        StdTriggers.ABORT,
    };

    /**
     * Private helper method. Return the triggers for registered BusObject.
     * @param object bus object to get triggers for.
     * @param isCommit is commit call, return commit triggers.
     * @return the triggers.
     */
    private EventTrigger[] getTrigger( BusObject object, boolean isCommit )
    {
        // Checked in this order. New objects report an insert, and objects holding original data
        // report an update. Other existing objects report an update when their state is loaded and
        // a delete otherwise. Anything else gets null triggers.
        if( object.isPersistentNew() )
            return ( isCommit ? s_insertCommitTrigger : s_insertAbortTrigger );
        else if( object._getOriginalObjectData() != 0 )
            return ( isCommit ? s_updateCommitTrigger : s_updateAbortTrigger );
        else if( object.isPersistentExisting() )
            if( object.isStateLoaded() )
                return ( isCommit ? s_updateCommitTrigger : s_updateAbortTrigger );
            else
                return ( isCommit ? s_deleteCommitTrigger : s_deleteAbortTrigger );
        else
            return null;
    }

    private static final EventTrigger[] s_updateCommitTrigger = new EventTrigger[]
    {
        StdTriggers.UPDATE_OBJECT,
        StdTriggers.COMMIT,
    };

    private static final EventTrigger[] s_updateAbortTrigger = new EventTrigger[]
    {
        StdTriggers.UPDATE_OBJECT,
        StdTriggers.ABORT,
    };

    private static final EventTrigger[] s_deleteCommitTrigger = new EventTrigger[]
    {
        StdTriggers.DELETE_OBJECT,
        StdTriggers.COMMIT,
    };

    private static final EventTrigger[] s_deleteAbortTrigger = new EventTrigger[]
    {
        StdTriggers.DELETE_OBJECT,
        StdTriggers.ABORT,
    };

    /**
     * Commit is done. Fire the afterCommit of all registered, committed objects.
     *
     */
    public void notifyAfterCommit()
    {
        if( Logger.isEnabled( Severity.INFO ) )
            Logger.log( Severity.INFO, "notifyAfterCommit()" );

        AfterCommitObjectEvent[] objectsToNotify = m_notifyAfterCommit;
        // The field is cleared before firing. Each event is delivered at most once even if a
        // callback throws, and a commit started from a callback builds fresh events.
        m_notifyAfterCommit = null;

        if( objectsToNotify != null )
        {
            int nrObjects = objectsToNotify.length;
            for( int i = 0; i < nrObjects; ++i )
            {
                AfterCommitObjectEvent event = objectsToNotify[i];
                event.getObject()._notifyAfterCommit( event );
            }
        }
    }

    /**
     * Abort the transaction. Run through all objects. Restore them to their
     * original state.
     *
     */
    public void abort()
    {
        if( Logger.isEnabled( Severity.INFO ) )
            Logger.log( Severity.INFO, "abort() " );

        if( m_xqyUpdateHandler != null )
            m_xqyUpdateHandler.abort();

        // If a CCF abort throws, the objects below are not restored and the change list is not
        // cleared.
        abortCCF(); //Abort operation on the CCF objects

        if( !m_changes.isEmpty() )
        {
            // The transaction exception is read from the first object's object manager and
            // attached to every object's abort event.
            BusObject first = (BusObject)m_changes.firstElement();
            Throwable transactionException = first.getObjectManager()
                .getTransactionException();

            for( Enumeration e = m_changes.elements(); e.hasMoreElements(); )
            {
                BusObject busObject = (BusObject)e.nextElement();

                // The trigger is taken before the state is reset, because getTrigger reads the
                // same insert/update/delete state that _setObjectStateOnAbort changes.
                EventTrigger[] trigger = getTrigger( busObject, false );
                AfterAbortObjectEvent event =
                    new AbortObjectEventImpl( busObject, trigger, transactionException );

                busObject._setObjectStateOnAbort();
                busObject._notifyAfterAbort( event );
            }
        }

        clear();
        m_notifyAfterCommit = null;
    }
    
    /**
     * See documentation in forceOrderInTransaction().
     * @param object
     * @param register
     * @param reOrder
     */
    private void registerObject( BusObject object, boolean register, boolean reOrder )
    {
        int nr = m_changes.size();

        // Scans from the end. With register set, a found object either moves to the end (reOrder)
        // or stays where it is, and the method returns. Without register, each match is removed
        // and the scan goes on. Example: [A, B, C] with updateObject(A) gives [B, C, A].
        // changeObject(A) leaves it unchanged, and removeFromTransaction(A) gives [B, C].
        while( --nr >= 0 )
        {
            BusObject busObject = (BusObject)m_changes.elementAt( nr );
            if( busObject == object )
            {
                if( register )
                {
                    if( reOrder )
                    {
                        m_changes.removeElementAt( nr );
                        m_changes.add( object );
                    }
                    return;
                }

                m_changes.removeElementAt( nr );
            }
        }

        //
        //  Object not yet added.

        if( register )
            m_changes.addElement( object );
    }
    
    /**
     * Forces an update bus object to be committed before another.
     * The before parameter is moved before the after parameter. If after does
     * not exist, or before is not registered after it, no action is taken.
     * <blockquote><pre>
     * i. Objects are in the m_changes list in the original order they were inserted/modified/deleted
     * ii. First element is committed first, then the second and so on.
     * iii. The element A that is passed to registerObject(A, true, true) will be the last to be committed
     * iv. The element B that is passed to registerObject(B, true, false) will get in the same position it was.
     * v. Elements can be added to this list after other elements are committed.
     * </pre></blockquote>
     * 
     * It is the responsibility of the caller to check internal consistency of its object information,
     * so that commit could succeed.
     * <p/>
     * @param before the bus object to be committed ahead of the other.
     * @param after the bus object to be committed after the other.
     */
    public void forceOrderInTransaction( BusObject before, BusObject after )
    {
        if( Logger.isEnabled( Severity.INFO ) )
            Logger.log( Severity.INFO, "forceOrderInTransaction() " );
        
        int nrObjects = m_changes.size();
        // Only acts when after is found ahead of before. Example: [A, X, B] with
        // forceOrderInTransaction(B, A) gives [B, A, X]. B is inserted at A's index, and
        // everything from A onward shifts back by one.
        for( int i = 0; i < nrObjects; ++i )
        {
            BusObject busObject = (BusObject)m_changes.elementAt( i );
            if( busObject == before )
            {
                // before already comes first, so the order is left as it is.
                break;
            }

            else if( busObject == after )
            {
                for( int j = i + 1; j < nrObjects; ++j )
                {
                    BusObject busObject2 = (BusObject)m_changes.elementAt( j );
                    if( busObject2 == before )
                    {
                        m_changes.removeElementAt( j );
                        m_changes.insertElementAt( busObject2, i );
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Returns the bus objects that were updated as part of the current transaction
     * @return an enumerating of BusObject corresponding to the objects which are changed in that transaction.
     */
    public BusObjectIterator getUpdatedObjects()
    {
        return new BusObjectArray( m_changes );
    }

    /**
     * Creates the audit table through the query update handler.
     * @param iAudit
     * @return -1 if there is no query update handler.
     */
    public int createAuditTable( int iAudit )
    {
        // -1 means there is no update handler. The DDL and stored procedure variants return false
        // and 0 in that case.
        if( m_xqyUpdateHandler == null )
            return -1;

        return m_xqyUpdateHandler.createAuditTable( iAudit );
    }

    /**
     * Executes a DDL statement.
     *
     * @param ddlStatement
     * @return false if there is no query update handler.
     * @throws XqyException
     */
    public boolean execute( DDLStatement ddlStatement ) throws XqyException
    {
        if( m_xqyUpdateHandler == null )
            return false;

        return m_xqyUpdateHandler.execute( ddlStatement );
    }

    /**
     * Issues a store procedure against the database.
     */
    public int execute( StoredProcedure sp, AccessControlObject acl ) throws XqyException
    {
        if( m_xqyUpdateHandler == null )
            return 0;

        return m_xqyUpdateHandler.execute( sp, acl);
    }

    /**
     * Executes a DML query.
     *
     * @param queryObject
     * @throws UnsupportedEncodingException
     * @throws XMLException
     */
    public void executeDML( QueryObject queryObject ) throws UnsupportedEncodingException, XMLException
    {
        m_xqyUpdateHandler.executeDML( queryObject );
    }

    /**
     * Release the XQY update handler.
     *
     */
    public void release()
    {
        if( m_xqyUpdateHandler != null )
            m_xqyUpdateHandler.release();
    }


    /**
     * Helper method. Map the busobject to the right CCF object in a hashtable if it has ccfClass defined
     * or to the storage update handler by default
     */
    private void identifyCCFObjects( BusObject busobject )
    {
        String ccfClass = null;

        try{
            ccfClass = busobject._getCCFClass();

            // The busobject doesn't have CCF defined, so it needs to stored into the database
            if( ccfClass == null )
            {
                // Without an xqy handler (database init disabled in the constructor's
                // configuration), an object with no CCF class cannot be persisted. The commit then
                // fails here, before any CCF update of this call is issued.
                if( m_xqyUpdateHandler == null )            {
                    BsfRuntimeException exception = new BsfRuntimeException( "Database is not initialized to persist object in the database." );
                    exception.setLocalizableMessage(WsAppServerAlertMessages.DATABASE_NOT_INITIALIZED_TO_PERSIST );
                    throw exception;
                }
                xqyObjects.add( busobject );
                return;
            }

            // If the object contains a ccf class, then this object needs to persist separately
            if( !ccfObjects.containsKey( ccfClass ) )
                ccfObjects.put( ccfClass, new Vector() );

            Vector objectVector = (Vector)ccfObjects.get( ccfClass );
            objectVector.add( busobject );

        } catch (BsfClassRegistryException ebsf) {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException( ebsf );
            exception.setLocalizableMessage(ebsf.getLocalizableMessageID(),ebsf.getMessageParameters());
            throw exception;
        }
    }


    /**
     * Helper function. Invoke the handleUpdate method inside classes which are mapped to each of the BusObjects.
     * Commits per class are done in this loop.
     */
    private void commitCCFObjects( boolean finalCommit )
    {
        // Classes are visited in Hashtable order, not in the order objects were registered, so
        // there is no ordering across CCF classes.
        for( Enumeration classEnum = ccfObjects.keys(); classEnum.hasMoreElements(); )
        {
            /*
             * The updated objects are sent to CCF for persisting them
             */
            String className = (String) classEnum.nextElement();
            try
            {
                ICCF ccf = null;

                ccf = ConnectorFrameworks.getCCF(className, true);

                Vector ccfObjectsForUpdate = (Vector)ccfObjects.get( className );

                if( ccfObjectsForUpdate.size() > 0 )
                {
                    BusObjectIterator iterator = new BusObjectArray( ccfObjectsForUpdate );
                    ccf.handleUpdate( ccfTransactionId, iterator );
                    // The vector is emptied but its key stays. A later final commit still commits
                    // this class, and abortCCF still aborts it, even when it has no new objects.
                    ccfObjectsForUpdate.clear();
                }

                if (finalCommit) {
                    ccf.commit(ccfTransactionId);
                }
            }
            catch (CCFException e)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, e);
                }
                // The first CCF failure ends the loop. Earlier classes have already had
                // handleUpdate and, on a final commit, commit; later classes get neither.
                throw new BsfRuntimeException(e);
            } catch (BsfUpdateException e) {
                throw e;
            }
        }
    }


    private void abortCCF() {
        for( Enumeration classEnum = ccfObjects.keys(); classEnum.hasMoreElements(); )
        {
            /*
             * The transaction is aborted in each CCF
             */
            String className = (String) classEnum.nextElement();
            try
            {
                ICCF ccf = null;

                ccf = ConnectorFrameworks.getCCF(className, true);
                ccf.abort( ccfTransactionId );
            }
            catch (CCFException e)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, e);
                }
                throw new BsfRuntimeException(e);
            }
            // Something else happened, which was not bsf related. Throw exception anyway.
            catch (Exception ex) {
                // Any other failure is wrapped, and the remaining CCF classes are not aborted.
                throw new BsfUpdateException( ex );
            }
        }
    }


    /**
     * All objects within transaction should be notified of commit.
     *
     */
    public void notifyBeforeCommit()
    {
        if( Logger.isEnabled( Severity.INFO ) )
            Logger.log( Severity.INFO, "notifyBeforeCommit() " );

        // The bound is fixed before the loop, so an object appended by a callback is not notified
        // in this pass.
        int nrObjects = m_changes.size();
        for( int i = 0; i < nrObjects; ++i )
        {
            BusObject busObject = (BusObject)m_changes.elementAt( i );
            EventTrigger[] trigger = getTrigger( busObject, true );
            BeforeCommitObjectEvent event =
                new BeforeCommitObjectEventImpl( busObject, trigger );
            busObject._notifyBeforeCommit( event );
        }
    }

    /**
     * Abort is about to happen. Fire the beforeAbort of all registered objects.
     *
     */
    public void notifyBeforeAbort()
    {
        if( Logger.isEnabled( Severity.INFO ) )
            Logger.log( Severity.INFO, "notifyBeforeAbort() " );

        if( !m_changes.isEmpty() )
        {
            BusObject first = (BusObject)m_changes.firstElement();
            Throwable transactionException = first.getObjectManager()
                .getTransactionException();

            int nrObjects = m_changes.size();
            for( int i = 0; i < nrObjects; ++i )
            {
                BusObject busObject = (BusObject)m_changes.elementAt( i );
                EventTrigger[] trigger = getTrigger( busObject, false );
                BeforeAbortObjectEvent event =
                    new AbortObjectEventImpl( busObject, trigger, transactionException );
                busObject._notifyBeforeAbort( event );
            }
        }
    }

	/**
	 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
	 * 
	 * @param source The source object.
	 * @param sourceAttributes The source attributes.
	 * @param destination The destination object.
	 * @param destinationAttributes The destination attributes.
	 */
	public void registerIntegrity(BusObject source,	String[] sourceAttributes, BusObject destination, String[] destinationAttributes)
    {
        if(null == m_integrityContainer)
        {
            // Created on first use and dropped by clear() after each commit and abort, so rules
            // apply to one commit only.
            m_integrityContainer = this.new IntegrityContainer();
        }
        m_integrityContainer.registerIntegrity( source, sourceAttributes, destination, destinationAttributes );
    }
        
    private void clear()
    {
        m_changes = new Vector();
        m_integrityContainer = null;
    }
    
    /**
     * Container class for IAttributeValueIntegrity objects.
     *   
     */
    private class IntegrityContainer implements IAttributeValueIntegrityContainer
    {
        // Last index handed out to a bus object.
    	private int m_indexForIntegrity = 0;
    	//  key=busobject, value = BusObjectIntegrityInfo container.
        private HashMap m_integrities = new HashMap(); 
    	private int m_size = 0;
        
    	private transient int m_modCount = 0;
        private transient SourceDestinationCollections m_mappers;

        public IntegrityContainer()
        {
        }

        @Override
        public void attachTupleOfXqy(BusObject object, int tupleOfXqy)
        {
            // Objects without any registered rule are ignored, and no info is created for them.
            BusObjectIntegrityInfo info = getBusObjectIntegrityInfo(object, false);
            if(null != info)
            {
                info.attachTupleOfXqy(tupleOfXqy);
            }
        }

		/**
		 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 * 
		 * @param source The source object.
		 * @return See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 */
		@Override
		public IBusObjectIntegrityInfo getBusObjectIntegrityInfo(BusObject source)
		{
            // Returns null for an object that takes part in no rule.
            return getBusObjectIntegrityInfo( source, false );
		}

		/**
		 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 * 
		 * @param destination The destination object.
		 * @return See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 */
		@Override
		public boolean isDestinationObject(BusObject destination)
		{
		    return getMappers().isDestinationObject( destination );
		}

		/**
		 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 * 
		 * @param source The source object.
		 * @return See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 */
		@Override
		public boolean isSourceObject(BusObject source)
		{
            return getMappers().isSourceObject( source );
		}

		/**
		 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 * 
		 * @return See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 */
		@Override
		public Iterator iteratorBusObjectIntegrityInfo()
		{
		    return m_integrities.values().iterator();
		}

		/**
		 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 * Also, see the JavaDoc in the class IntegrityContainer::IntegrityMapper.
		 * 
		 * @param source The source object.
		 * @param sourceAttributes The source attributes.
		 * @param destination The destination object.
		 * @param destinationAttributes The destination attributes.
		 */
		@Override
		public void registerIntegrity(	BusObject source, 
										String[] sourceAttributes, 
										BusObject destination,
										String[] destinationAttributes)
		{
            // Attributes pair up by position, so both arrays must be the same length. Example
            // message for sources {"a","b"} and destinations {"c"}: "Source:a + b
            // Destination:c".
            if( sourceAttributes.length != destinationAttributes.length)
            {
            		String message = "Source:";
                int i;
                
                for(i = 0; i < sourceAttributes.length; i++ )
                {
                    if(0 != i)
                    {
                        message += " + "; 
                    }
                    message += sourceAttributes[i];                    
                }
                message += "    Destination:";

                for(i = 0; i < destinationAttributes.length; i++ )
                {
                    if(0 != i)
                    {
                        message += " + "; 
                    }

                    message += destinationAttributes[i];
                }
                
                BsfRuntimeException exception = new BsfRuntimeException( "Internal. Invalid integrity definition: " + message );
                exception.setLocalizableMessage( WsAppServerAlertMessages.INVALID_INTEGRITY_DEFINITION, message );
                throw exception;
            }
            
            IAttributeValueIntegrity integrity = new IntegrityMapper( source,
            													                        sourceAttributes,
            													                        destination, 
            													                        destinationAttributes );
            // Each rule is stored under both objects, so it can be reached from either side. If
            // source and destination are the same object, that object's info holds the rule twice.
            registerIntegrity( source, integrity );
            registerIntegrity( destination, integrity );
            // Counts registered rules, not objects. One rule can add up to two entries to
            // m_integrities.
            ++m_size;
            ++m_modCount;
		}

		/**
		 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 * 
		 * @return See the JavaDoc in the class IAttributeValueIntegrityContainer.
		 */
		@Override
		public int size()
		{
		    return m_size;
		}

		private BusObjectIntegrityInfo getBusObjectIntegrityInfo(BusObject object, boolean create)
		{
            BusObjectIntegrityInfo info = (BusObjectIntegrityInfo)m_integrities.get(object);
            if(null == info
                &&  create)
            {
                // Indexes start at 1 and follow the order in which objects first take part in a
                // rule within this container.
                info = new BusObjectIntegrityInfo(object, ++m_indexForIntegrity);
                m_integrities.put(object, info);
            }
            return info;
		}

        private class BusObjectIntegrityInfo implements IBusObjectIntegrityInfo
        {

            private int m_index;  
            private ArrayList m_mappers = new ArrayList();
            private BusObject m_busObject;
            private int m_tupleOfXqy;

            public BusObjectIntegrityInfo(BusObject object, int index)
			{
                m_busObject = object;
                m_index = index;
			}

            public void attachTupleOfXqy(int tupleOfXqy)
            {
                m_tupleOfXqy = tupleOfXqy;
            }

			/**
			 * See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 * 
			 * @return See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 */
			@Override
			public BusObject getBusObject()
			{
                return m_busObject;
			}

			/**
			 * See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 * 
			 * @return See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 */
			@Override
			public int getIndexForIntegrity()
			{
			    return m_index;
            }

			/**
			 * See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 * 
			 * @return See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 */
			@Override
			public Iterator getIntegrityIterator()
			{
			    return m_mappers.iterator();
			}

			/**
			 * See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 * 
             * @return The first child element of the "new" element of the xqy tuple.
             */
            @Override
            public int getObjectDataOfXqy()
            {
                // Only meaningful once a tuple has been attached through attachTupleOfXqy.
                int newData = Node.getElement( getTupleOfXqy(), "new" );
                return Node.getFirstChildElement(newData);
            }

			/**
			 * See the JavaDoc in the class IBusObjectIntegrityInfo. 
			 * 
			 * @return The attached xqy tuple.
			 */
			@Override
			public int getTupleOfXqy()
            {
                return m_tupleOfXqy;
            }

			/**
			 * See the JavaDoc in the class IAttributeValueIntegrityContainer.
			 * 
			 * @param integrity The guy to register.
			 */
            public void registerIntegrity(IAttributeValueIntegrity integrity)
            {
                m_mappers.add( integrity );
            }
        } // private class BusObjectIntegrityInfo

        private void registerIntegrity(	BusObject object, 
										IAttributeValueIntegrity integrity)
		{
            BusObjectIntegrityInfo info = getBusObjectIntegrityInfo(object, true);
            info.registerIntegrity(integrity);
		}

		private SourceDestinationCollections getMappers()
		{
		    if(null == m_mappers)
		    {
		        m_mappers = this.new SourceDestinationCollections( m_modCount, m_integrities );
		    }
		    // The source/destination sets are a snapshot built on first use. Any registerIntegrity
		    // after that changes m_modCount and makes every later lookup throw. All integrity
		    // rules must therefore be registered before the first isSourceObject or
		    // isDestinationObject call.
		    if(m_modCount != m_mappers.getModCount())
		    {
                BsfRuntimeException exception = new BsfRuntimeException( "Internal. Integrity set changed, during an update." );
                exception.setLocalizableMessage( WsAppServerAlertMessages.INTEGRITY_SET_CHANGED );
                throw exception;
		    }   // testing whether the set of integrity rules changed, after the objects
		        // were inserted inside xqy.
		    return m_mappers;
		}

		private class SourceDestinationCollections
		{
		    private int m_saveModCount;
                
            private HashSet m_destinations;

            private HashSet m_sources;

		    public SourceDestinationCollections(int modCount, HashMap integrities)
		    {
	            m_saveModCount = modCount;
	            m_destinations = new HashSet( integrities.size() );
	            m_sources = new HashSet( integrities.size() );
	            
	            boolean bIsSource;
	            boolean bIsDestination;
		        // Each object's rules are checked until it is known to be both a source and a
		        // destination. An object can be both.
		        for(Iterator itValues = integrities.values().iterator(); itValues.hasNext(); )
		        {
		            IBusObjectIntegrityInfo info = (IBusObjectIntegrityInfo)itValues.next();
		            BusObject busObject = info.getBusObject();
		            
                    bIsSource = m_sources.contains( busObject );
                    bIsDestination = m_destinations.contains( busObject );

                    for(Iterator itMappers = info.getIntegrityIterator(); itMappers.hasNext(); )
		            {
		                IAttributeValueIntegrity mapper = (IAttributeValueIntegrity)itMappers.next();
		                if(!bIsSource)
		                {
    		                bIsSource = mapper.isSourceObject( busObject );
    		                if(bIsSource)
    		                {
    		                    m_sources.add( busObject );
    		                }
		                }
                        if(!bIsDestination)
                        {
    		                bIsDestination = mapper.isDestinationObject( busObject );
    		                if(bIsDestination)
    		                {
    		                    m_destinations.add( busObject );
    		                }
                        }
		            }
		        }
		    }		    
		    
            public int getModCount()
            {
                return m_saveModCount;
            }
                
            public boolean isDestinationObject(BusObject object)
            {
                return m_destinations.contains( object );
            }

            public boolean isSourceObject(BusObject object)
            {
                return m_sources.contains( object );
            }

		}
		
        
        private class IntegrityMapper implements IAttributeValueIntegrity
        {
            private BusObject m_source;
            private String[] m_sourceAttributes;
            private BusObject m_destination;
            private String[] m_destinationAttributes;

            public IntegrityMapper(	BusObject source, 
									String[] sourceAttributes, 
									BusObject destination, 
									String[] destinationAttributes)
			{
                m_source = source;
                m_sourceAttributes = sourceAttributes;
                m_destination = destination;
                m_destinationAttributes = destinationAttributes;
			}

			/**
			 * See the JavaDoc in the class IAttributeValueIntegrity.
			 * 
			 * @param index See the JavaDoc in the class IAttributeValueIntegrity.
			 * @return See the JavaDoc in the class IAttributeValueIntegrity.
			 */
			@Override
			public String getDestinationAttribute(int index)
			{
                // Negative indexes are not caught here and fall through to the array access.
                if( m_destinationAttributes.length <= index)
                {
                    BsfRuntimeException exception = new BsfRuntimeException( "Internal. Index out of range for destination attributes." );
                    exception.setLocalizableMessage( WsAppServerAlertMessages.INDEX_OUT_OF_RANGE_FOR_DESTINATION_ATTRIBUTES );
                    throw exception;
                }

                return m_destinationAttributes[index];
            }

            /**
			 * See the JavaDoc in the class IAttributeValueIntegrity.
			 * 
			 * @return See the JavaDoc in the class IAttributeValueIntegrity.
			 */
			@Override
			public int getNrOfMappings()
			{
			    // Equal to the source attribute count, as registerIntegrity enforces.
			    return m_destinationAttributes.length;
            }

            /**
			 * See the JavaDoc in the class IAttributeValueIntegrity.
			 * 
			 * @param index See the JavaDoc in the class IAttributeValueIntegrity.
			 * @return See the JavaDoc in the class IAttributeValueIntegrity.
			 */
			@Override
			public String getSourceAttribute(int index)
			{
			    if( m_sourceAttributes.length <= index)
			    {
                    BsfRuntimeException exception = new BsfRuntimeException( "Internal. Index out of range for source attributes." );
                    exception.setLocalizableMessage( WsAppServerAlertMessages.INDEX_OUT_OF_RANGE_FOR_SOURCE_ATTRIBUTES );
                    throw exception;
			    }

			    return m_sourceAttributes[index];
            }

			/**
			 * See the JavaDoc in the class IAttributeValueIntegrity.
			 * 
			 * @return See the JavaDoc in the class IAttributeValueIntegrity.
			 */
			@Override
			public BusObject getSourceObject()
			{
			    return m_source;
			}

			/**
			 * See the JavaDoc in the class IAttributeValueIntegrity.
			 * 
			 * @param object See the JavaDoc in the class IAttributeValueIntegrity.
			 * @return See the JavaDoc in the class IAttributeValueIntegrity.
			 */
			@Override
			public boolean isDestinationObject(BusObject object)
			{
                return eq( m_destination, object );
            }

			/**
			 * See the JavaDoc in the class IAttributeValueIntegrity.
			 * 
			 * @param object See the JavaDoc in the class IAttributeValueIntegrity.
			 * @return See the JavaDoc in the class IAttributeValueIntegrity.
			 */
			@Override
			public boolean isSourceObject(BusObject object)
			{
                return eq( m_source, object );
            }

            /**
             * Reference comparison, falling back to equals() on the left object.
             */
            private boolean eq(Object left, Object right)
            {
                // Identity is tested first; otherwise the stored object's equals decides.
                return ( left == right ) || left.equals( right );
            }
        }
    } // private class IntegrityContainer
}
