/*
 * Keeps one DBConnectionPool per connection ID in a static Hashtable that is shared by every
 * caller. The connection ID is the configuration's explicit connectionID element if there is one,
 * and otherwise a key built from the attributes of its dso node. Each getConnectionPool overload
 * first looks up the ID without locking. On a miss it locks the table, looks up the ID again, then
 * creates and stores a pool. The overloads differ only in how they build a missing pool. reset and
 * dropConnectionPool act on pools that are already cached or that lookup creates.
 */
package com.melvirel.cpc.bsf.query.xqy;

import com.eibus.applicationconnector.sql.DBConnectionPool;
import com.eibus.management.IManagedComponent;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Gets the connection from the pool.
 */
public class XqyConnectionPoolManager
{
	/**
     * Class logger.
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(XqyConnectionPoolManager.class);

	/**
     * Connectionpool pool name.
     */
    private static final String connectionPoolName = "WS-AppServerConnectionPool";
    
    /** connection pools are kept in a hash table, 'hashed' on their connection information string */
    private static Hashtable s_connectionPools = new Hashtable();
	
	public static DBConnectionPool getConnectionPool( int configuration)
    {
        DBConnectionPool connectionPool;
		
		String id = getConnectionID(configuration);
        connectionPool = (DBConnectionPool) s_connectionPools.get(id);

        // The lookup is repeated under the lock so that two threads missing at once do not both
        // create and store a pool for the same ID.
        if( connectionPool == null)
        {
            synchronized(s_connectionPools)
            {
                connectionPool = (DBConnectionPool) s_connectionPools.get(id);
                if( connectionPool == null)
                {
                    // The pool is built from a duplicate with connectionID removed, so the
                    // caller's configuration is not modified and the cache key is not passed to
                    // the pool.
                    int duplicateConfiguration = Node.duplicate(configuration);
                    Node.delete(Find.firstMatch(duplicateConfiguration,"?<connectionID>"));
					connectionPool = new DBConnectionPool(duplicateConfiguration);
					if( Spy.active) 
					{
					    Spy.send("BSF", Node.writeToString(duplicateConfiguration, true));
					}

                    s_connectionPools.put(id, connectionPool);
                }
            }
        }

        return connectionPool;		
	}

    public static void reset(int configuration)
    {
		// If no pool is cached for this configuration, one is created first and then reset.
		DBConnectionPool connectionPool = getConnectionPool( configuration );
        connectionPool.reset();
    }

    /**
     * Remove the pool from the cache, based on the specified connection pool instance.
     *
     * @param       connectionPool  the connection pool
     */
    public static void dropConnectionPool(DBConnectionPool connectionPool)
    {
        // containsValue is a check done without locking. Under the lock, only the first key that
        // maps to this instance is removed, so any other key mapping to the same pool stays
        // cached.
        if( connectionPool != null && s_connectionPools.containsValue(connectionPool) ) 
        {
            synchronized(s_connectionPools)
            {
                Enumeration keys = s_connectionPools.keys();
                while( keys.hasMoreElements()) 
                {
                    String key = (String) keys.nextElement();
                    DBConnectionPool p = (DBConnectionPool) s_connectionPools.get(key);
                    if( connectionPool.equals(p)) 
                    {
                        s_connectionPools.remove(key);
                        break;
                    }
                }

                return;
            }
        }
    }
	
    public static String getConnectionID(int configuration)
    {
        // An explicit connectionID element takes precedence over the key derived from the dso
        // attributes.
        String cid = Node.getDataElement( configuration, "connectionID", null);
        if( cid == null)
        {
            cid = createConnectionID( configuration);
        }

        return cid;
    }

	public static String createConnectionID(int configuration) 
	{
		int dso = Find.firstMatch( configuration, "<configuration><dso>");
		if( dso == 0 ) 
		{
			// Without a dso node there is nothing to derive a key from, so the lookup fails here
			// and no pool is created.
			throw new IllegalStateException("Missing Data Source Object (<dso> node) in configuration information");
		}
		
		// Missing attributes become empty strings and only dataSource is lowercased. For example,
		// dataSource "MyDB", defaultDB "sales", no driver and provider "P" gives "mydb:sales::P".
		String connectionID = Node.getAttribute(dso,"dataSource","").toLowerCase() + ":" + 
							  Node.getAttribute(dso,"defaultDB","") + ":" + 
							  Node.getAttribute(dso,"driver","") + ":" + 
							  Node.getAttribute(dso,"provider","");

		return connectionID;
	}
	
	public static DBConnectionPool getConnectionPool(int configuration, IManagedComponent managedComponent)
    {
        DBConnectionPool poolObj;
        String id = getConnectionID(configuration);
        poolObj = (DBConnectionPool)s_connectionPools.get(id);

        if (poolObj == null)
        {
            synchronized (s_connectionPools)
            {
                poolObj = (DBConnectionPool)s_connectionPools.get(id);
                // double check the pool
                if (poolObj == null)
                {
                	// The new pool uses the fixed pool name and the value 3. It takes nothing from
                	// the configuration, which only supplies the cache key.
                	poolObj = new DBConnectionPool(managedComponent, connectionPoolName, connectionPoolName, 3);
                    s_connectionPools.put(id, poolObj);
                    if (Logger.isEnabled(Severity.INFO))
                    {
                        Logger.log(Severity.INFO,  "XqyConnectionPoolManager" + Node.writeToString(configuration, true));
                    }
                }
            }
        }

        return poolObj;
    }
	
	public static DBConnectionPool getConnectionPool(int configuration, IManagedComponent managedComponent, String connectionPool, boolean setProperties)
    {
        DBConnectionPool poolObj;
        String id = getConnectionID(configuration);
        poolObj = (DBConnectionPool) s_connectionPools.get(id);

        if (poolObj == null)
        {
            synchronized (s_connectionPools)
            {
                poolObj = (DBConnectionPool)s_connectionPools.get(id);
                // double check the pool
                if (poolObj == null)
                {
                	// When setProperties is true, the pool is created by name. Otherwise it is
                	// built from the stripped configuration under the name connectionPool + id,
                	// for example "Pool" + "mydb:sales::P".
                	if (setProperties)
                	{
                		poolObj = new DBConnectionPool(managedComponent, connectionPool, connectionPool, 3);
                	}
                	else 
                	{
	                    int duplicateConfiguration = Node.duplicate(configuration);
	                    Node.delete(Find.firstMatch(duplicateConfiguration,"?<connectionID>"));
						poolObj = DBConnectionPool._createInstance(duplicateConfiguration, managedComponent, connectionPool + id, connectionPool + id);
                	}
					
                    // The pool is stored before logging, so a logging failure cannot leave the
                    // created pool uncached.
                    s_connectionPools.put(id, poolObj);
                    if (Logger.isEnabled(Severity.INFO))
                    {
                        Logger.log(Severity.INFO,  "XqyConnectionPoolManager" + Node.writeToString(configuration, true));
                    }
                }
            }
        }

        return poolObj;
    }
}
