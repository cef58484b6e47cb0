// Stand-in for the host platform's SQL connector pool: JDBC connections (H2 in process) built from the DSO that busobject/Config makes:
//   <configuration><update-connections>7</update-connections><read-connections>3</read-connections>
//     <dso connectionString="jdbc:h2:mem:bsf;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE" jdbcDriver="org.h2.Driver"
//          userId="sa" password="BASE64" .../></configuration>
// Read connections autocommit; write connections hold a transaction. Connections get pool-unique ids
// (cursor ids start with them). Use DATABASE_TO_UPPER=FALSE in the H2 URL so that names keep their case.
// The 4-argument constructor gets no configuration: it reads the DSO of the default
// com.melvirel.cpc.bsf.busobject.Config (by reflection). A DSO without a connectionString is an error.
package com.eibus.applicationconnector.sql;

import com.eibus.management.IManagedComponent;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DBConnectionPool
{
    private static final MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(DBConnectionPool.class);
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final long WAIT_MILLIS = 30000L;

    private final String m_name;
    private String m_url;
    private String m_driver;
    private String m_user;
    private String m_password;
    private int m_maxRead = 3;
    private int m_maxWrite = 7;

    private final List<WCPDBConnection> m_idleRead = new ArrayList<>();
    private final List<WCPDBConnection> m_idleWrite = new ArrayList<>();
    private final Set<WCPDBConnection> m_busy = new HashSet<>();
    private int m_openRead;
    private int m_openWrite;
    private long m_problemUntil;
    private long m_lastFailure;

    /** Table metadata shared by the pool's connections; cleared by reset(). */
    final TableMeta.Cache m_tables = new TableMeta.Cache();

    /** A pool for the given <configuration> (with its <dso>). Nothing of the node is kept. */
    public DBConnectionPool(int configuration)
    {
        m_name = "DBConnectionPool";
        configure(configuration);
    }

    /** A pool configured from the managed side: the DSO of the default BSF configuration. */
    public DBConnectionPool(IManagedComponent managedComponent, String name, String description, int kind)
    {
        m_name = name == null ? "DBConnectionPool" : name;
        configureWithoutNode();
    }

    private DBConnectionPool(String name, int configuration)
    {
        m_name = name == null ? "DBConnectionPool" : name;
        configure(configuration);
    }

    public static DBConnectionPool _createInstance(int configuration, IManagedComponent managedComponent, String name,
            String description)
    {
        return new DBConnectionPool(name, configuration);
    }

    // ---- configuration ------------------------------------------------------------------------------------

    private void configure(int configuration)
    {
        int dso = "dso".equals(Node.getLocalName(configuration)) ? configuration : Find.firstMatch(configuration, "?<dso>");
        if (dso == 0)
            throw new WCPDBConnectionException("Missing <dso> in the connection pool configuration");
        m_url = Node.getAttribute(dso, "connectionString", "").trim();
        if (m_url.isEmpty())
            throw new WCPDBConnectionException("Missing connectionString in the <dso> of the connection pool configuration");
        m_driver = Node.getAttribute(dso, "jdbcDriver", null);
        m_user = Node.getAttribute(dso, "userId", null);
        m_password = decodePassword(Node.getAttribute(dso, "password", null));
        int top = Node.getParent(dso) != 0 ? Node.getParent(dso) : configuration;
        m_maxWrite = size(Node.getDataElement(top, "update-connections", null), 7);
        m_maxRead = size(Node.getDataElement(top, "read-connections", null), 3);
        if (Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "Pool " + m_name + ": " + m_url + " (read " + m_maxRead + ", write " + m_maxWrite + ")");
    }

    /** Configuration from the default Config's DSO; without one the pool cannot be configured. */
    private void configureWithoutNode()
    {
        try
        {
            Class<?> cls = Class.forName("com.melvirel.cpc.bsf.busobject.Config");
            Object config = cls.getMethod("_getExistingDefaultConfig").invoke(null);
            if (config != null)
            {
                int dso = (Integer) cls.getMethod("_getDSONode").invoke(config);
                if (dso != 0)
                {
                    configure(dso);
                    return;
                }
                String text = (String) cls.getMethod("getDSO").invoke(config);
                if (text != null && !text.isEmpty())
                {
                    int node = new Document().parseString(text);
                    try
                    {
                        configure(node);
                        return;
                    }
                    finally
                    {
                        Node.delete(node);
                    }
                }
            }
        }
        catch (WCPDBConnectionException e)
        {
            throw e;
        }
        catch (Exception | LinkageError e)
        {
            if (Logger.isEnabled(Severity.DEBUG))
                Logger.log(Severity.DEBUG, "No default BSF configuration for pool " + m_name + ": " + e);
        }
        throw new WCPDBConnectionException("No default BSF configuration with a <dso> for pool " + m_name);
    }

    private static int size(String text, int dflt)
    {
        try
        {
            return Math.max(1, Integer.parseInt(text.trim()));
        }
        catch (RuntimeException e)
        {
            return dflt;
        }
    }

    /** Base64 (MIME, possibly wrapped) of UTF-8 or ISO-8859-1 bytes; a value that is not base64 is taken as it is. */
    static String decodePassword(String p)
    {
        if (p == null || p.isEmpty())
            return p;
        String compact = p.replaceAll("\\s", "");
        if (compact.length() % 4 != 0 || !compact.matches("[A-Za-z0-9+/]*={0,2}"))
            return p;
        byte[] bytes = Base64.getMimeDecoder().decode(compact);
        String s = new String(bytes, StandardCharsets.UTF_8);
        return s.indexOf('\uFFFD') >= 0 ? new String(bytes, StandardCharsets.ISO_8859_1) : s;
    }

    // ---- check out / check in -----------------------------------------------------------------------------

    public WCPDBConnection getReadConnection()
    {
        return checkout(false);
    }

    public WCPDBConnection getWriteConnection()
    {
        return checkout(true);
    }

    /** The idle read connection with this id (to continue a cursor on it), or null if it is busy or unknown. */
    public synchronized WCPDBConnection getReadConnection(int connectionId, boolean onlyThisOne)
    {
        for (int i = 0; i < m_idleRead.size(); i++)
        {
            WCPDBConnection c = m_idleRead.get(i);
            if (c.m_id == connectionId)
            {
                m_idleRead.remove(i);
                if (!c.isUsable())
                {
                    discard(c);
                    return null;
                }
                m_busy.add(c);
                return c;
            }
        }
        return null;
    }

    public int getWriteConnectionId(WCPDBConnection connection)
    {
        return connection == null ? -1 : connection.m_id;
    }

    public void putReadConnection(WCPDBConnection connection)
    {
        checkin(connection);
    }

    public void putWriteConnection(WCPDBConnection connection)
    {
        checkin(connection);
    }

    /** Clears the table metadata cache (after DDL). Idle connections stay open: closing the last one would drop an
     *  in-memory database that lacks DB_CLOSE_DELAY=-1. */
    public synchronized void reset()
    {
        m_tables.clear();
    }

    /** After a broken connection: broken idle connections are dropped and, for this long, a new connect fails fast
     *  within 5 s of a failed one. */
    public synchronized void registerConnectionProblem(int millis)
    {
        m_problemUntil = System.currentTimeMillis() + millis;
        dropBroken(m_idleRead);
        dropBroken(m_idleWrite);
    }

    private synchronized WCPDBConnection checkout(boolean write)
    {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        List<WCPDBConnection> idle = write ? m_idleWrite : m_idleRead;
        while (true)
        {
            while (!idle.isEmpty())
            {
                WCPDBConnection c = idle.remove(idle.size() - 1);
                if (c.isUsable())
                {
                    m_busy.add(c);
                    return c;
                }
                discard(c);
            }
            if ((write ? m_openWrite : m_openRead) < (write ? m_maxWrite : m_maxRead))
            {
                WCPDBConnection c = connect(write);
                m_busy.add(c);
                return c;
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0)
                throw new WCPDBConnectionException("No free " + (write ? "write" : "read") + " connection in pool " + m_name
                        + " within " + WAIT_MILLIS + " ms (maximum " + (write ? m_maxWrite : m_maxRead) + ")");
            try
            {
                wait(wait);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new WCPDBConnectionException("Interrupted while waiting for a connection", e);
            }
        }
    }

    private WCPDBConnection connect(boolean write)
    {
        long now = System.currentTimeMillis();
        if (now < m_problemUntil && now - m_lastFailure < 5000)
            throw new WCPDBConnectionException("Database connection problem registered for pool " + m_name + "; retry later");
        try
        {
            if (m_driver != null && !m_driver.trim().isEmpty())
                Class.forName(m_driver.trim());
            Properties props = new Properties();
            if (m_user != null)
                props.setProperty("user", m_user);
            if (m_password != null)
                props.setProperty("password", m_password);
            Connection con = DriverManager.getConnection(m_url, props);
            con.setAutoCommit(!write);
            if (write)
                m_openWrite++;
            else
                m_openRead++;
            return new WCPDBConnection(this, NEXT_ID.getAndIncrement(), con, write);
        }
        catch (SQLException | ClassNotFoundException e)
        {
            m_lastFailure = now;
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "Cannot connect to " + m_url + ": " + e.getMessage());
            throw new WCPDBConnectionException("Cannot connect to " + m_url + ": " + e.getMessage(), e);
        }
    }

    private synchronized void checkin(WCPDBConnection c)
    {
        if (c == null)
            return;
        if (c.m_pool != this || !m_busy.remove(c))
            throw new WCPDBConnectionException("Connection " + c.m_id + " is not checked out of pool " + m_name);
        if (c.release())
            (c.m_write ? m_idleWrite : m_idleRead).add(c);
        else
            discard(c);
        notifyAll();
    }

    private void discard(WCPDBConnection c)
    {
        c.close();
        if (c.m_write)
            m_openWrite--;
        else
            m_openRead--;
        notifyAll();
    }

    private void dropBroken(List<WCPDBConnection> idle)
    {
        for (WCPDBConnection c : new ArrayList<>(idle))
            if (!c.isUsable())
            {
                idle.remove(c);
                discard(c);
            }
    }
}
