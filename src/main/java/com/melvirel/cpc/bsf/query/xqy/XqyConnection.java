package com.melvirel.cpc.bsf.query.xqy;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.applicationconnector.sql.DBConnectionPool;
import com.eibus.applicationconnector.sql.WCPDBConnection;
import com.eibus.applicationconnector.sql.WCPDBConnectionException;
import com.eibus.management.IManagedComponent;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * A DB connection object provides access to a database (DBMS). Connections are taken from a connection pool; a write
 * connection is kept open while a transaction is pending and released on commit or abort.
 * 
 */
public class XqyConnection
{
	private static MelvirelLogger		Logger						= MelvirelLogger.getMelvirelLogger(XqyConnection.class);
	private DBConnectionPool		m_connectionPool;
	/**
	 * Non-null while a transaction is pending. Queries, updates and metadata calls reuse it
	 * instead of borrowing from the pool.
	 */
	private WCPDBConnection			m_openWriteConnection;
	private static final String		PATTERN_ERROR_MESSAGE	= "Error message:";

	/**
	 * Constructor.
	 * 
	 * @param configuration Integer identifying this database connection configuration.
	 */
	public XqyConnection(int configuration)
	{
		m_connectionPool = XqyConnectionPoolManager.getConnectionPool(configuration);
	}

	/**
	 * Executes a query.
	 * 
	 * @param queryNode The query tree.
	 * @return The xml tree with the result of the query.
	 */
	public int query(int queryNode, AccessControlObject acl)
	{
		// A pending write connection is preferred, so the query runs inside the open transaction.
		WCPDBConnection connection = getOpenWriteConnection();
		boolean used = false;
		int connectionId = -1;
		// The cursor id's part before the first dot is the pool connection id; "7.3" gives 7. A
		// non-numeric prefix makes parseInt throw NumberFormatException.
		int cursorNode = Find.firstMatch(queryNode, "<><cursor>");
		boolean useSameConnection = false;
		if (cursorNode > 0)
		{
			String id = Node.getAttribute(cursorNode, "id", null);
			if (id != null)
			{
				String connectionIdString = null;
				int dotPosition = id.indexOf(".");
				if (dotPosition == -1)
				{
					connectionIdString = id;
				}
				else
				{
					connectionIdString = id.substring(0, dotPosition);
				}

				if (null != connectionIdString)
				{
					connectionId = Integer.parseInt(connectionIdString);
				}

				String attSameConnection = Node.getAttribute(cursorNode, "sameConnection", null);
				if (attSameConnection != null)
				{
					// Only the exact string "true" enables reuse.
					useSameConnection = attSameConnection.equals("true");
				}

			}
		}
		if (connection != null)
		{
			used = true;
			// The write connection is kept if the cursor was opened on it. Otherwise the cursor's
			// read connection is borrowed, falling back to the write connection if the pool cannot
			// supply it.
			if (useSameConnection && (connectionId != -1))
			{
				int openWriteConnectionId = m_connectionPool.getWriteConnectionId(connection);
				if (openWriteConnectionId != connectionId)
				{
					WCPDBConnection openWriteConnection = connection;
					used = false;
					connection = m_connectionPool.getReadConnection(connectionId, true);
					if (null == connection)
					{
						connection = openWriteConnection;
						used = true;
					}
				}
			}

		}
		else
		{
			if (useSameConnection && (connectionId != -1))
			{
				// Falls back to any read connection when the cursor's connection is unavailable.
				connection = m_connectionPool.getReadConnection(connectionId, true);
				if (null == connection)
				{
					connection = m_connectionPool.getReadConnection();
				}
			}
			else
			{
				connection = m_connectionPool.getReadConnection();
			}
		}
		try
		{
			int ret = connection.query(queryNode, acl);
			verifyConnection(connection);
			return ret;
		}
		finally
		{
			// Only connections borrowed by this call go back to the pool; the pending write
			// connection stays open.
			if (!used)
			{
				try
				{
					m_connectionPool.putReadConnection(connection);
				}
				catch (WCPDBConnectionException ex)
				{
					if (BSF.debug())
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Performs an update.
	 * 
	 * @param updateNode The query tree for the update.
	 * @param doCommit If true, the update operation will be committed.
	 * @return Xml tree with result of update.
	 */
	public int update(int updateNode, boolean doCommit, AccessControlObject acl, boolean dmlProtocol)
	{
		WCPDBConnection connection = getOpenWriteConnection();
		boolean used = false;
		if (connection != null)
			used = true;
		else
			connection = m_connectionPool.getWriteConnection();
		try
		{
			int ret = 0;
			if (!dmlProtocol)
			{
				ret = connection.update(updateNode, acl);
			}
			else
			{
				ret = connection.executeDML(updateNode);
			}
			verifyConnection(connection);
			// With doCommit the transaction ends here, and a negative result aborts instead of
			// committing.
			if (doCommit)
			{
				if (ret < 0)
					connection.abortCurrentTransaction();
				else
					connection.commitCurrentTransaction();
			}
			else if (!used)
			{
				// Without a commit, a newly borrowed write connection is kept so later calls
				// continue the same transaction until commit() or abort().
				keepOpenWriteConnection(connection);
				used = true;
			}
			return ret;
		}
		finally
		{
			if (!used)
			{
				try
				{
					m_connectionPool.putWriteConnection(connection);
				}
				catch (WCPDBConnectionException ex)
				{
					if (BSF.debug())
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Executes some DDL statement.
	 * 
	 * @param ddlNode The node holding the DDL statement; it is deleted afterwards.
	 * @param doCommit
	 */
	public int executeDDL(int ddlNode, boolean doCommit)
	{
		WCPDBConnection connection = getOpenWriteConnection();
		boolean used = false;
		if (connection != null)
			used = true;
		else
			connection = m_connectionPool.getWriteConnection();
		try
		{
			// The statement is the first child element. ddlNode itself carries the result that is
			// checked for errors.
			int ret = connection.executeDDL(Node.getFirstElement(ddlNode));
			int resultNode = ddlNode;
			// Zeroing ddlNode hands deletion over. checkErrors deletes the node before throwing,
			// so finally must not delete it again; if executeDDL throws, finally still deletes it.
			ddlNode = 0;
			checkErrors(resultNode, "Error while executing ddl statement :");
			Node.delete(resultNode);
			return ret;
		}
		finally
		{
			if (ddlNode != 0)
				Node.delete(ddlNode);
			if (!used)
			{
				try
				{

					m_connectionPool.putWriteConnection(connection);
				}
				catch (WCPDBConnectionException ex)
				{
					if (BSF.debug())
					{
						ex.printStackTrace();
					}

				}
			}
		}
	}

	/**
	 * Executes a query; if transactional, a write connection is opened and kept for the pending transaction.
	 */
	public int query(int queryNode, AccessControlObject acl, boolean transactional)
	{
		WCPDBConnection connection = getOpenWriteConnection();
		boolean used = false;
		if (connection != null)
		{
			used = true;
		}
		else if (transactional)
		{
			// A transactional query opens and keeps a write connection, leaving the transaction
			// pending until commit() or abort().
			connection = m_connectionPool.getWriteConnection();
			keepOpenWriteConnection(connection);
			used = true;
		}
		else
		{
			connection = m_connectionPool.getReadConnection();
		}
		try
		{
			int ret = connection.query(queryNode, acl);
			verifyConnection(connection);

			return ret;
		}
		finally
		{
			if (!used)
			{
				try
				{
					m_connectionPool.putReadConnection(connection);
				}
				catch (WCPDBConnectionException ex)
				{
					if (BSF.debug())
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Check the data set for errors and throw an exception if there are errors.
	 * 
	 * @param datasetNode The result of last execution.
	 * @param exMsg messages to put in the exception if we find an error
	 */
	public void checkErrors(int datasetNode, String exMsg)
		throws XqyException
	{
		// A zero node, or one without error elements, returns without touching the node.
		if (datasetNode == 0)
			return;

		int errors[] = Find.match(datasetNode, "<><error><>");
		if (errors == null || errors.length == 0)
			return;

		StringBuffer sb = new StringBuffer(exMsg);
		String faultMessage = "";
		String txt = "";
		for (int i = 0; i < errors.length; ++i)
		{
			txt = Node.getDataWithDefault(errors[i], "");
			sb.append("\n").append(txt);

			// Every line goes into the exception text. Only lines starting with "Error message:"
			// go into the localizable message, without the prefix; "Error message: table missing"
			// adds "table missing\n".
			if (txt.startsWith(PATTERN_ERROR_MESSAGE))
			{
				faultMessage = faultMessage + txt.substring(PATTERN_ERROR_MESSAGE.length()).trim() + "\n";
			}
		}
		// The dataset is deleted before throwing, so callers must not delete it after an
		// XqyException.
		Node.delete(datasetNode);
		XqyException exception = new XqyException(sb.toString());
		exception.setLocalizableMessage(WsAppServerAlertMessages.XQY_EXCEPTION, faultMessage);

		throw exception;
	}

	/**
	 * Commit the transaction for this connection
	 */
	public void commit()
	{
		WCPDBConnection writeCon = getOpenWriteConnection();
		if (writeCon != null)
		{
			writeCon.commitCurrentTransaction();
			// After the commit the connection returns to the pool, and the next update borrows a
			// fresh one.
			releaseOpenWriteConnection();
		}
	}

	/**
	 * Abort the transaction for this connection
	 */
	public void abort()
	{
		WCPDBConnection writeCon = getOpenWriteConnection();
		if (writeCon != null)
		{
			writeCon.abortCurrentTransaction();
			releaseOpenWriteConnection();
		}
	}

	private void keepOpenWriteConnection(WCPDBConnection writeConnection)
	{
		m_openWriteConnection = writeConnection;
	}

	private WCPDBConnection getOpenWriteConnection()
	{
		return m_openWriteConnection;
	}

	private void releaseOpenWriteConnection()
	{
		if (m_openWriteConnection != null)
		{
			try
			{
				// A failed return is only printed in debug mode. The field is cleared anyway, so
				// the return is never retried.
				m_connectionPool.putWriteConnection(m_openWriteConnection);
			}
			catch (WCPDBConnectionException ex)
			{
				if (BSF.debug())
				{
					ex.printStackTrace();
				}

			}
			m_openWriteConnection = null;
		}
	}

	/**
	 * Checks if the connection reports a failed connection. If so, indicates a connection problem so that subsequent
	 * connection attempts will be delayed.
	 * 
	 * @param conn The connection used for the last execution.
	 */
	private void verifyConnection(WCPDBConnection conn)
	{
		if (conn.getErrorCode() == WCPDBConnection.WCP_E_CONNECTION_FAILED)
		{
			// Connection broken/bad.
			if (Logger.isEnabled(Severity.ERROR))
				Logger.log(Severity.ERROR, "Connection to DB server broken");
			// The pool is told about the failure with an interval of 120 * 1000, so it can hold
			// back further connection attempts.
			if (m_connectionPool != null)
				m_connectionPool.registerConnectionProblem(120 * 1000);
		}
	}

	/**
	 * Finalization aborts a transaction left pending and returns its connection. It may run late
	 * or never, so callers should end transactions with commit(), abort() or release().
	 */
	@Override
	protected void finalize()
	{
		release();
	}

	/**
	 * Construct new connection from JMX component
	 * @param configuration
	 * @param managedComponent
	 */
	public XqyConnection(int configuration, IManagedComponent managedComponent)
	{
		m_connectionPool = XqyConnectionPoolManager.getConnectionPool(configuration, managedComponent);
	}

	/**
	 * Parses the given query node and add to the validate node any error encountered.
	 * 
	 * @param iValidate Xml tree with query.
	 * @param ac The ACL control.
	 * @return Xml tree with validate instructions.
	 */
	public int validateQuery(int iValidate, AccessControlObject ac)
	{
		if (Logger.isEnabled(Severity.INFO))
		{
			Logger.log(Severity.INFO, "ValidateQuery()" + Node.writeToString(iValidate, true));
		}
		WCPDBConnection dbConnection = null;
		try
		{
			// Validation always borrows a separate read connection, never the pending write
			// connection.
			dbConnection = m_connectionPool.getReadConnection();
			return dbConnection.validateCommand(iValidate);
		}
		finally
		{
			if (dbConnection != null)
			{
				m_connectionPool.putReadConnection(dbConnection);
			}
		}
	}

	/**
	 * Creates the audit table on a write connection and commits it on success.
	 */
	public int createAuditTable(int iAudit)
	{
		WCPDBConnection dbConnection = null;
		try
		{
			// The audit table uses its own write connection, separate from any pending
			// transaction, and commits only on a zero result.
			dbConnection = m_connectionPool.getWriteConnection();
			int result = dbConnection.createAuditTable(Node.getFirstElement(iAudit));
			if (result == 0)
				dbConnection.commitCurrentTransaction();
			checkErrors(iAudit, "");
			return result;
		}
		catch (XqyException e)
		{
			// XqyException from checkErrors passes through unchanged; any other failure is
			// wrapped.
			throw e;
		}
		catch (Exception ex)
		{
			BsfRuntimeException exception = new BsfRuntimeException("Failed to create Audit entries", ex);
			exception.setLocalizableMessage(WsAppServerAlertMessages.FAILED_TO_CREATE_AUDIT_ENTRIES, ex.toString());
			throw exception;
		}
		finally
		{
			if (dbConnection != null)
			{
				m_connectionPool.putWriteConnection(dbConnection);
			}
		}
	}

	/**
	 * Fills the given node with the requested metadata and returns it.
	 */
	public int getMetaData(int iMetadata, AccessControlObject ac)
	{
		if (Logger.isEnabled(Severity.INFO))
		{
			Logger.log(Severity.INFO, "getMetaData()" + Node.writeToString(iMetadata, true));
		}
		WCPDBConnection connection = getOpenWriteConnection();
		boolean used = false;
		if (connection != null)
			used = true;
		else
			connection = m_connectionPool.getReadConnection();
		try
		{
			connection.getMetaData(iMetadata, ac);
			return iMetadata;
		}
		finally
		{
			if (!used)
			{
				try
				{
					m_connectionPool.putReadConnection(connection);
				}
				catch (WCPDBConnectionException ex)
				{
					if (Logger.isEnabled(Severity.ERROR))
					{
						Logger.log(Severity.ERROR, ex);
					}
					if (BSF.debug())
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Release resources of connection.
	 */
	public void release()
	{
		WCPDBConnection writeCon = getOpenWriteConnection();
		if (writeCon != null)
		{
			try
			{
				// Abort failures are only logged, so the connection is still returned to the pool.
				writeCon.abortCurrentTransaction();
			}
			catch (Throwable t)
			{
				if (Logger.isWarningEnabled())
					Logger.log(Severity.WARN, t);
			}
			releaseOpenWriteConnection();
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 * @param managedComponent
	 * @param connectionPoolName
	 */
	public XqyConnection(int configuration, IManagedComponent managedComponent, String connectionPoolName,
			boolean bWsAppServerInSOAPMode)
	{
		m_connectionPool = XqyConnectionPoolManager.getConnectionPool(configuration, managedComponent,
				connectionPoolName, bWsAppServerInSOAPMode);
	}

}
