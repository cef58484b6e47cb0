// Stand-in for the host platform's SOAP processor, and the program's start:
//   java com.eibus.soap.Processor <configuration file>
// The file holds <configurations><configuration implementation="...">...</configuration></configurations>.
// The processor creates that application connector, opens it, and serves SOAP 1.1 envelopes POSTed
// over HTTP on 127.0.0.1 at the port of the gateway address (system property bus.gateway, default
// http://127.0.0.1:8088/) until it is stopped (shutdown hook or stop()); then it closes the connector.
// Each envelope is handled on one thread: the caller is the user in the SOAP header (else the
// configuration's bsfuser); each Body method is looked up in the directory (the method set whose
// labeleduri is the method's namespace, the method whose cn is its local name, the implementation
// XML from busmethodimplementation) and given to the connector's transaction, which is then
// committed or aborted once; the response is written after that.
package com.eibus.soap;

import com.eibus.connector.nom.Connector;
import com.eibus.connector.nom.SOAPMessage;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.management.IManagedComponent;
import com.eibus.management.ManagedComponent;
import com.eibus.security.ac.ACLReaderForLDAP;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.security.ac.Registration;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPEntry;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Processor
{
    private static final MelvirelLogger LOGGER = MelvirelLogger.getMelvirelLogger(Processor.class);
    private static final String DEFAULT_GATEWAY = "http://127.0.0.1:8088/";
    private static volatile Processor s_running;

    private final String m_name = "WS-AppServer Processor";
    private final Document m_document = new Document();
    private final int m_configurations;
    private final int m_configuration;
    private final String m_defaultUser;
    private final LDAPDirectory m_directory;
    private final Registration m_registration;
    private final ManagedComponent m_component;
    private final CountDownLatch m_stopped = new CountDownLatch(1);
    private ApplicationConnector m_application;
    private HttpServer m_server;
    private ExecutorService m_executor;

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: java com.eibus.soap.Processor <configuration file>");
            System.exit(2);
        }
        Processor processor = new Processor(args[0]);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            processor.stop();
            System.out.println("SOAP processor stopped");
        }, "processor-shutdown"));
        processor.start();
        System.out.println("SOAP processor serving " + getGatewayAddress());
        processor.m_stopped.await();
    }

    /** Reads the configuration file and connects to the directory and the bus. */
    public Processor(String configurationFile) throws Exception
    {
        m_configurations = m_document.load(configurationFile);
        m_configuration = Find.firstMatch(m_configurations, "?<configuration>");
        if (m_configuration == 0 || Node.getAttribute(m_configuration, "implementation") == null)
        {
            throw new IllegalArgumentException(configurationFile + " has no <configuration implementation=\"...\">");
        }
        m_defaultUser = defaultUser(m_configuration);
        m_directory = new LDAPDirectory();
        Connector.getInstance(m_name).open();
        m_registration = new Registration(new ACLReaderForLDAP(m_directory), "any", m_document);
        m_component = new ManagedComponent(m_name, m_name, null, this);
    }

    /** The configuration's bsfuser, else its legacy bsf/property bsf.user. */
    private static String defaultUser(int configuration)
    {
        String user = Node.getData(Find.firstMatch(configuration, "?<bsfuser>"));
        for (int key : Find.match(configuration, "?<bsf><property><key>"))
        {
            if (user == null && "bsf.user".equals(Node.getData(key)))
            {
                user = Node.getDataElement(Node.getParent(key), "value", null);
            }
        }
        return user == null || user.trim().isEmpty() ? null : user.trim();
    }

    /** The gateway address: system property bus.gateway, default http://127.0.0.1:8088/. */
    public static String getGatewayAddress()
    {
        return EIBProperties.getProperty("bus.gateway") == null ? DEFAULT_GATEWAY : EIBProperties.getProperty("bus.gateway");
    }

    /** The processor that serves in this JVM, or null. */
    public static Processor getRunning()
    {
        return s_running;
    }

    /** Creates and opens the application connector, then serves HTTP. */
    public synchronized void start() throws Exception
    {
        String implementation = Node.getAttribute(m_configuration, "implementation");
        m_application = (ApplicationConnector) Class.forName(implementation).getDeclaredConstructor().newInstance();
        m_application.open(this);
        try
        {
            URI gateway = URI.create(getGatewayAddress());
            m_executor = Executors.newCachedThreadPool(r -> new Thread(r, "soap-processor"));
            m_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                gateway.getPort() < 0 ? 80 : gateway.getPort()), 0);
            m_server.createContext(gateway.getPath() == null || gateway.getPath().isEmpty() ? "/" : gateway.getPath(), this::serve);
            m_server.setExecutor(m_executor);
            m_server.start();
        }
        catch (Exception e)
        {
            m_application.close(this);
            m_application = null;
            throw e;
        }
        s_running = this;
        LOGGER.log(Severity.INFO, m_name + " started with " + implementation + " on " + getGatewayAddress());
    }

    /** Stops serving and closes the application connector. */
    public synchronized void stop()
    {
        if (m_application == null)
        {
            return;
        }
        s_running = null;
        m_server.stop(0);
        m_executor.shutdown();
        try
        {
            m_application.close(this);
        }
        catch (RuntimeException e)
        {
            LOGGER.log(Severity.ERROR, "Closing the application connector failed", e);
        }
        m_application = null;
        m_stopped.countDown();
        LOGGER.log(Severity.INFO, m_name + " stopped");
    }

    public Connector getConnector()
    {
        return Connector.getInstance(m_name);
    }

    public Registration getRegistration()
    {
        return m_registration;
    }

    public LDAPDirectory getDirectory()
    {
        return m_directory;
    }

    /** The processor's managed component; connectors make theirs below it. */
    public IManagedComponent getManagedComponent()
    {
        return m_component;
    }

    /** The <configuration> element of the connector. */
    int getConfiguration()
    {
        return m_configuration;
    }

    private void serve(HttpExchange exchange)
    {
        int request = 0;
        int response = 0;
        int status = 200;
        try
        {
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                status = 405;
                response = faultEnvelope("SOAP:Client", "POST a SOAP envelope");
            }
            else
            {
                try
                {
                    request = m_document.load(exchange.getRequestBody().readAllBytes());
                }
                catch (Exception e)
                {
                    response = faultEnvelope("SOAP:Client", "Not an XML document: " + e.getMessage());
                }
                if (request != 0 && SOAPMessage.getBodyNode(request) == 0)
                {
                    response = faultEnvelope("SOAP:Client", "Not a SOAP 1.1 envelope");
                }
                if (response == 0)
                {
                    response = handle(request);
                }
            }
            if (status == 200 && Find.firstMatch(SOAPMessage.getBodyNode(response), "fChild<SOAP:Fault>") != 0)
            {
                status = 500;
            }
            byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Node.writeToString(response, false))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        }
        catch (Throwable t)
        {
            LOGGER.log(Severity.ERROR, "Cannot answer an HTTP request", t);
        }
        finally
        {
            Node.delete(request);
            Node.delete(response);
            exchange.close();
        }
    }

    private int faultEnvelope(String code, String text)
    {
        int envelope = SOAPMessage.createEnvelope(m_document);
        SOAPMessage.createFault(SOAPMessage.getBodyNode(envelope), code, text);
        return envelope;
    }

    /**
     * Handles one envelope on the calling thread and returns the response envelope (a new tree with
     * one Body element per request method). The request is not deleted.
     */
    public int handle(int envelope)
    {
        String user = Node.getData(Find.firstMatch(SOAPMessage.getHeaderNode(envelope), "?<user>"));
        if (user == null || user.trim().isEmpty())
        {
            user = m_defaultUser;
        }
        SOAPTransaction transaction = new SOAPTransaction(user == null ? null : new AccessControlObject(user.trim()),
            EIBProperties.get_SystemDefaultLocale());
        int response = SOAPMessage.createEnvelope(m_document);
        List<Integer> scratch = new ArrayList<>();
        List<Integer> implementations = new ArrayList<>();
        SOAPTransaction.setCurrentSOAPTransaction(transaction);
        try
        {
            ApplicationTransaction application = m_application.createTransaction(transaction);
            boolean ok = true;
            BodyBlock last = null;
            List<Integer> methods = new ArrayList<>();
            for (int m = Node.getFirstElement(SOAPMessage.getBodyNode(envelope)); m != 0; m = Node.getNextElement(m))
            {
                methods.add(m);
            }
            for (int method : methods)
            {
                String namespace = Node.getNamespaceURI(method);
                String name = Node.getLocalName(method);
                int scratchEnvelope = SOAPMessage.createEnvelope(m_document);
                scratch.add(scratchEnvelope);
                int scratchBody = SOAPMessage.getBodyNode(scratchEnvelope);
                BodyBlock block = new BodyBlock(namespace == null ? m_document.createElement(name + "Response", scratchBody)
                    : m_document.createElementNS(name + "Response", null, "", namespace, scratchBody), transaction);
                last = block;
                try
                {
                    MethodDefinition definition = findMethod(namespace, name, user);
                    if (definition == null)
                    {
                        block.createSOAPFault("SOAP:Server", "No method " + name + " in namespace " + namespace);
                        ok = false;
                        continue;
                    }
                    implementations.add(definition.getImplementation());
                    if (!application.canProcess(definition.getType()))
                    {
                        block.createSOAPFault("SOAP:Server", "No application connector can process " + namespace + ":"
                            + name + " (implementation type " + definition.getType() + ")");
                        ok = false;
                        continue;
                    }
                    ok &= application.process(new BodyBlock(method, definition, transaction, block), block);
                }
                catch (Throwable t)
                {
                    LOGGER.log(Severity.ERROR, "Processing " + namespace + ":" + name + " failed", t);
                    block.createSOAPFault("SOAP:Server", t.toString());
                    ok = false;
                }
            }
            try
            {
                if (ok)
                {
                    application.commit();
                }
                else
                {
                    application.abort();
                }
            }
            catch (Throwable t)
            {
                LOGGER.log(Severity.ERROR, (ok ? "Commit" : "Abort") + " failed", t);
                if (last != null)
                {
                    last.createSOAPFault("SOAP:Server", (ok ? "Commit" : "Abort") + " failed: " + t);
                }
            }
            int body = SOAPMessage.getBodyNode(response);
            for (int s : scratch)
            {
                Node.appendToChildren(Node.getFirstChild(SOAPMessage.getBodyNode(s)), 0, body);
            }
        }
        catch (Throwable t)
        {
            LOGGER.log(Severity.ERROR, "Handling a SOAP envelope failed", t);
            int body = SOAPMessage.getBodyNode(response);
            Node.delete(Node.getFirstChild(body), 0);
            SOAPMessage.createFault(body, "SOAP:Server", t.toString());
        }
        finally
        {
            SOAPTransaction.setCurrentSOAPTransaction(null);
            scratch.forEach(Node::delete);
            implementations.forEach(Node::delete);
        }
        return response;
    }

    /**
     * The method definition of namespace:name from the directory: a method set whose labeleduri is the
     * namespace (the caller's organization's first), and in it the method whose cn is the name.
     */
    private MethodDefinition findMethod(String namespace, String name, String user) throws Exception
    {
        if (namespace == null || name == null)
        {
            return null;
        }
        LDAPEntry[] sets = m_directory.search("", 2, "(&(objectclass=busmethodset)(labeleduri=" + namespace + "))",
            null, false);
        String organization = user == null || user.indexOf(",o=") < 0 ? ""
            : LDAPDirectory.normalize(user.substring(user.indexOf(",o=") + 1));
        List<LDAPEntry> ordered = new ArrayList<>();
        for (LDAPEntry set : sets)
        {
            boolean own = !organization.isEmpty() && LDAPDirectory.normalize(set.getDN()).endsWith("," + organization);
            ordered.add(own ? 0 : ordered.size(), set);
        }
        for (LDAPEntry set : ordered)
        {
            for (LDAPEntry method : m_directory.search(set.getDN(), 1, "(cn=" + name + ")", null, false))
            {
                String implementation = LDAPUtil.getStringValue(method, "busmethodimplementation", null);
                if (implementation != null)
                {
                    return new MethodDefinition(namespace, m_document.parseString(implementation));
                }
            }
        }
        return null;
    }
}
