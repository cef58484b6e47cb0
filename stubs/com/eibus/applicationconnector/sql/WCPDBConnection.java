// Stand-in for the host platform's SQL connector connection: one JDBC connection (and, for a write
// connection, its pending transaction) that answers the XQY requests of the framework in place:
// query (<constructor language="DBVIEW|DBRPC">), update (<update><tuple>), executeDML, executeDDL,
// validateCommand, createAuditTable and getMetaData (<gettables>/<gettableinfo>). SQL errors never
// throw: they become <error><elem>Error message: ...</elem>...</error> nodes and a negative result.
package com.eibus.applicationconnector.sql;

import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Node;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WCPDBConnection
{
    /** Error code of the last operation when the database connection itself broke. */
    public static final int WCP_E_CONNECTION_FAILED = -2;
    static final int WCP_E_FAILED = -1;

    private static final MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(WCPDBConnection.class);

    final DBConnectionPool m_pool;
    final int m_id;
    final boolean m_write;
    final Connection m_con;
    private int m_errorCode;
    private int m_cursorSeq;
    /** True while a write connection has uncommitted work. */
    boolean m_dirty;
    /** Final rows of update tuples with an id attribute (integrity sources), kept until commit or abort. */
    final Map<String, Map<String, String>> m_integrityRows = new HashMap<>();

    WCPDBConnection(DBConnectionPool pool, int id, Connection con, boolean write)
    {
        m_pool = pool;
        m_id = id;
        m_con = con;
        m_write = write;
    }

    public synchronized int getErrorCode()
    {
        return m_errorCode;
    }

    /** Runs one <constructor>: rows are appended to the parent <dataset> after it, the <cursor> is updated. */
    public synchronized int query(int constructorNode, AccessControlObject acl)
    {
        int dataset = Node.getParent(constructorNode) != 0 ? Node.getParent(constructorNode) : constructorNode;
        String language = Node.getAttribute(constructorNode, "language", "DBVIEW");
        QueryRunner runner = new QueryRunner(this);
        try
        {
            begin();
            if ("DBRPC".equalsIgnoreCase(language))
            {
                if (m_write)
                    m_dirty = true;
                runner.procedure(constructorNode, dataset);
            }
            else
                runner.view(constructorNode, dataset);
            return 0;
        }
        catch (Throwable t)
        {
            return fail(dataset, t, runner.m_statement);
        }
    }

    /** Runs every <tuple> of an <update>; failing tuples get an <error> child. Does not commit. */
    public synchronized int update(int updateNode, AccessControlObject acl)
    {
        begin();
        m_dirty = true;
        return new UpdateRunner(this).update(updateNode);
    }

    /** Runs the <DML> commands of an <executeDML>; errors go into <DML>. Does not commit. */
    public synchronized int executeDML(int executeDMLNode)
    {
        begin();
        m_dirty = true;
        return new UpdateRunner(this).executeDML(executeDMLNode);
    }

    /** Runs the DDL script in <metadata> (statements split on ";" and GO lines); errors go to its parent. */
    public synchronized int executeDDL(int metadataNode)
    {
        int target = Node.getParent(metadataNode) != 0 ? Node.getParent(metadataNode) : metadataNode;
        String current = null;
        try
        {
            begin();
            List<String> statements = SqlText.splitStatements(Xml.text(metadataNode));
            try (Statement st = m_con.createStatement())
            {
                for (String sql : statements)
                {
                    current = sql;
                    if (Logger.isEnabled(Severity.DEBUG))
                        Logger.log(Severity.DEBUG, "DDL: " + sql);
                    st.execute(sql);
                }
            }
            if (m_write && !m_dirty)
                m_con.commit();
            m_pool.m_tables.clear();
            return 0;
        }
        catch (Throwable t)
        {
            m_pool.m_tables.clear();
            return fail(target, t, current);
        }
    }

    /** Prepares <validate><query> to check it; errors go into the parent <dataset>. */
    public synchronized int validateCommand(int validateNode)
    {
        int target = Node.getParent(validateNode) != 0 ? Node.getParent(validateNode) : validateNode;
        QueryRunner runner = new QueryRunner(this);
        try
        {
            begin();
            runner.validate(validateNode);
            return 0;
        }
        catch (Throwable t)
        {
            return fail(target, t, runner.m_statement);
        }
    }

    /** <CreateAuditTable><table>T</table><auditTable>T_AUDIT</auditTable>: a copy of T's columns plus audit columns. */
    public synchronized int createAuditTable(int createAuditTableNode)
    {
        int target = Node.getParent(createAuditTableNode) != 0 ? Node.getParent(createAuditTableNode) : createAuditTableNode;
        MetaReader reader = new MetaReader(this);
        try
        {
            begin();
            reader.createAuditTable(createAuditTableNode);
            m_pool.m_tables.clear();
            return 0;
        }
        catch (Throwable t)
        {
            m_pool.m_tables.clear();
            return fail(target, t, reader.m_statement);
        }
    }

    /** Answers <gettables> with <Tables> and <gettableinfo> with <TableInfo>, appended to the request node. */
    public synchronized int getMetaData(int requestNode, AccessControlObject acl)
    {
        try
        {
            begin();
            new MetaReader(this).answer(requestNode);
            return 0;
        }
        catch (Throwable t)
        {
            return fail(requestNode, t, null);
        }
    }

    public synchronized void commitCurrentTransaction()
    {
        try
        {
            if (m_write && !m_con.isClosed())
                m_con.commit();
        }
        catch (SQLException e)
        {
            noteFailure(e);
            throw new WCPDBConnectionException("Commit failed: " + Xml.message(e), e);
        }
        finally
        {
            m_dirty = false;
            m_integrityRows.clear();
        }
    }

    public synchronized void abortCurrentTransaction()
    {
        try
        {
            if (m_write && !m_con.isClosed())
                m_con.rollback();
        }
        catch (SQLException e)
        {
            noteFailure(e);
            throw new WCPDBConnectionException("Rollback failed: " + Xml.message(e), e);
        }
        finally
        {
            m_dirty = false;
            m_integrityRows.clear();
        }
    }

    // ---- package-private: used by the pool and the runners -----------------------------------------------

    String nextCursorId()
    {
        return m_id + "." + (++m_cursorSeq);
    }

    TableMeta table(String name) throws SQLException
    {
        return m_pool.m_tables.get(m_con, name);
    }

    /** Usable for the next check-out: open, not broken, answering. */
    synchronized boolean isUsable()
    {
        try
        {
            return m_errorCode != WCP_E_CONNECTION_FAILED && !m_con.isClosed() && m_con.isValid(5);
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    /** Back to the pool: a pending transaction is rolled back. Returns whether the connection can be reused. */
    synchronized boolean release()
    {
        try
        {
            if (m_write && m_dirty && !m_con.isClosed())
                m_con.rollback();
        }
        catch (SQLException e)
        {
            noteFailure(e);
        }
        m_dirty = false;
        m_integrityRows.clear();
        return isUsable();
    }

    synchronized void close()
    {
        try
        {
            m_con.close();
        }
        catch (SQLException e)
        {
            // gone anyway
        }
    }

    private void begin()
    {
        m_errorCode = 0;
    }

    /** Records a failure: the <error> goes under target, the error code is set, -1 is returned. */
    private int fail(int target, Throwable t, String statement)
    {
        noteFailure(t);
        if (Logger.isEnabled(Severity.DEBUG))
            Logger.log(Severity.DEBUG, "Connection " + m_id + ": " + t + (statement == null ? "" : " in " + statement));
        if (t instanceof Error && !(t instanceof LinkageError) && !(t instanceof StackOverflowError))
            throw (Error) t;
        Xml.addError(target, Xml.describe(t, statement));
        return WCP_E_FAILED;
    }

    void noteFailure(Throwable t)
    {
        m_errorCode = isConnectionFailure(t) ? WCP_E_CONNECTION_FAILED : WCP_E_FAILED;
    }

    private boolean isConnectionFailure(Throwable t)
    {
        if (t instanceof SQLNonTransientConnectionException || t instanceof SQLRecoverableException)
            return true;
        if (t instanceof SQLException)
        {
            String state = ((SQLException) t).getSQLState();
            if (state != null && state.startsWith("08"))
                return true;
        }
        try
        {
            return m_con.isClosed();
        }
        catch (SQLException e)
        {
            return true;
        }
    }
}
