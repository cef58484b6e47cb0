// Stand-in for the host platform's bus connector. Named singletons build SOAP envelopes and send
// them. sendAndWait routes each method element of the Body by namespace: the XMLStore
// (files under <install dir>/xmlstore/<isv | organization/<org> | user/<user>>/<key>) and the LDAP
// service (over the directory) are served here; the rules repository's CopyRules is answered
// without a fault; every other method goes to the SOAP processor: in process, on another thread,
// when one runs in this JVM, else over HTTP to the gateway (system property bus.gateway). Unknown
// methods give a SOAP:Fault in the response; only transport failures and timeouts throw.
package com.eibus.connector.nom;

import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.soap.Processor;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Connector
{
    /** Namespace of the header that carries the sender (user, organization) and the receiver. */
    private static final String HEADER_NS = "http://schemas.melvirel.com/General/1.0/";
    private static final String XMLSTORE_NS = "http://schemas.melvirel.com/1.0/xmlstore";
    private static final String LDAP_NS = "http://schemas.melvirel.com/1.0/ldap";
    private static final String RULES_NS = "http://schemas.melvirel.com/ruleengine/4.2";

    private static final Map<String, Connector> INSTANCES = new HashMap<>();
    private static final ExecutorService DISPATCHER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bus-dispatch");
        t.setDaemon(true);
        return t;
    });
    private static final Object XMLSTORE_LOCK = new Object();

    private final Middleware m_middleware;
    private final Document m_document = new Document();
    private volatile boolean m_open;

    private Connector(String name)
    {
        m_middleware = new Middleware(name);
    }

    /** The connector with this name; one per name in the JVM. */
    public static Connector getInstance(String name)
    {
        synchronized (INSTANCES)
        {
            return INSTANCES.computeIfAbsent(name, Connector::new);
        }
    }

    /** Attaches to the bus: makes the directory connection. */
    public void open() throws DirectoryException
    {
        new LDAPDirectory();
        m_middleware.getDirectory();
        m_open = true;
    }

    public boolean isOpen()
    {
        return m_open;
    }

    public Middleware getMiddleware()
    {
        return m_middleware;
    }

    public Document getDocument()
    {
        return m_document;
    }

    /** A new envelope with an empty method element, sent as the connector's own user; returns the method. */
    public int createSOAPMethod(String namespace, String method)
    {
        return createSOAPMethodEx(namespace, method, null, null, null, null);
    }

    /**
     * A new envelope (SOAP:Envelope/SOAP:Header/SOAP:Body/method) with the sender and receiver in
     * the header; returns the method element. A null user is the connector's own user (in the given
     * organization, if any); a null organization is the user's.
     */
    public int createSOAPMethodEx(String namespace, String method, String organization, String user,
        String receiver, String unused)
    {
        if (user == null)
        {
            user = m_middleware.getDirectory().getOrganizationalUser();
            int o = user.indexOf(",o=");
            if (organization != null && o >= 0)
            {
                user = user.substring(0, o + 1) + organization;
            }
        }
        if (organization == null)
        {
            organization = organizationOf(user);
        }
        int envelope = SOAPMessage.createEnvelope(m_document);
        int body = SOAPMessage.getBodyNode(envelope);
        int header = m_document.createElementNS("Header", null, "SOAP", SOAPMessage.ENVELOPE_NS, envelope);
        Node.insert(header, body);
        int melvirelHeader = m_document.createElementNS("header", null, "", HEADER_NS, header);
        int sender = m_document.createElement("sender", melvirelHeader);
        m_document.createTextElement("user", user, sender);
        m_document.createTextElement("organization", organization, sender);
        if (receiver != null)
        {
            m_document.createTextElement("receiver", receiver, melvirelHeader);
        }
        return m_document.createElementNS(method, null, "", namespace, body);
    }

    public int sendAndWait(int envelope)
    {
        return sendAndWait(envelope, 0L);
    }

    /**
     * Sends the envelope and returns the response envelope (a new tree, one Body element per
     * request method, in order). The request is left as it is. timeout 0 = no limit.
     */
    public int sendAndWait(int envelope, long timeoutMillis)
    {
        int request = Node.getRoot(envelope);
        int header = SOAPMessage.getHeaderNode(request);
        String user = Node.getData(findDescendant(header, "user"));
        String organization = Node.getData(findDescendant(header, "organization"));
        if (organization == null)
        {
            organization = organizationOf(user);
        }
        List<Integer> methods = elements(SOAPMessage.getBodyNode(request), null);
        List<Integer> remoteIndexes = new ArrayList<>();
        for (int i = 0; i < methods.size(); i++)
        {
            if (!isLocal(Node.getNamespaceURI(methods.get(i))))
            {
                remoteIndexes.add(i);
            }
        }
        int remoteResponse = remoteIndexes.isEmpty() ? 0 : sendToProcessor(request, methods.size(), remoteIndexes, timeoutMillis);
        int nextRemote = Node.getFirstElement(SOAPMessage.getBodyNode(remoteResponse));

        int response = SOAPMessage.createEnvelope(m_document);
        int body = SOAPMessage.getBodyNode(response);
        for (int i = 0; i < methods.size(); i++)
        {
            int method = methods.get(i);
            if (!remoteIndexes.contains(i))
            {
                serveLocal(method, user, organization, body);
            }
            else if (nextRemote != 0)
            {
                int next = Node.getNextElement(nextRemote);
                Node.appendToChildren(nextRemote, body);
                nextRemote = next;
            }
            else
            {
                SOAPMessage.createFault(body, "SOAP:Server", "No response from the SOAP processor for "
                    + Node.getNamespaceURI(method) + ":" + Node.getLocalName(method));
            }
        }
        Node.delete(remoteResponse);
        return response;
    }

    private static boolean isLocal(String namespace)
    {
        return XMLSTORE_NS.equals(namespace) || LDAP_NS.equals(namespace) || RULES_NS.equals(namespace);
    }

    /** Sends a copy of the envelope holding only the remote methods; returns the response envelope. */
    private int sendToProcessor(int request, int methodCount, List<Integer> remoteIndexes, long timeoutMillis)
    {
        int copy = Node.duplicate(request);
        List<Integer> copied = elements(SOAPMessage.getBodyNode(copy), null);
        for (int i = 0; i < methodCount; i++)
        {
            if (!remoteIndexes.contains(i))
            {
                Node.delete(copied.get(i));
            }
        }
        Processor processor = Processor.getRunning();
        if (processor != null)
        {
            // BSF keys its context by thread: never run the processor on the caller's thread.
            Future<Integer> result = DISPATCHER.submit(() -> processor.handle(copy));
            try
            {
                int response = timeoutMillis > 0 ? result.get(timeoutMillis, TimeUnit.MILLISECONDS) : result.get();
                Node.delete(copy);
                return response;
            }
            catch (TimeoutException e)
            {
                throw new IllegalStateException("No response from the SOAP processor within " + timeoutMillis + " ms", e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the SOAP processor", e);
            }
            catch (java.util.concurrent.ExecutionException e)
            {
                Node.delete(copy);
                throw new IllegalStateException("The SOAP processor failed: " + e.getCause(), e.getCause());
            }
        }
        String gateway = Processor.getGatewayAddress();
        try
        {
            byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + Node.writeToString(copy, false))
                .getBytes(StandardCharsets.UTF_8);
            Node.delete(copy);
            HttpURLConnection http = (HttpURLConnection) new URL(gateway).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setConnectTimeout((int) Math.min(Integer.MAX_VALUE, timeoutMillis > 0 ? timeoutMillis : 30000));
            http.setReadTimeout((int) Math.min(Integer.MAX_VALUE, timeoutMillis));
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = http.getOutputStream())
            {
                out.write(bytes);
            }
            InputStream in = http.getResponseCode() >= 400 ? http.getErrorStream() : http.getInputStream();
            if (in == null)
            {
                throw new IOException("HTTP " + http.getResponseCode() + " without a response body");
            }
            try (InputStream stream = in)
            {
                return m_document.load(stream.readAllBytes());
            }
        }
        catch (Exception e)
        {
            Node.delete(copy);
            throw new IllegalStateException("Cannot reach the SOAP processor at " + gateway + ": " + e, e);
        }
    }

    /** Serves an XMLStore, LDAP or rules repository method; appends its response (or a fault) to body. */
    private void serveLocal(int method, String user, String organization, int body)
    {
        String namespace = Node.getNamespaceURI(method);
        String name = Node.getLocalName(method);
        int response = m_document.createElementNS(name + "Response", null, "", namespace, 0);
        try
        {
            boolean known;
            if (XMLSTORE_NS.equals(namespace))
            {
                known = serveXMLStore(name, method, user, organization, response);
            }
            else if (LDAP_NS.equals(namespace))
            {
                known = serveLDAP(name, method, response);
            }
            else
            {
                known = "CopyRules".equals(name);
            }
            if (!known)
            {
                throw new IllegalArgumentException("no service for " + namespace + ":" + name);
            }
            Node.appendToChildren(response, body);
        }
        catch (Exception e)
        {
            Node.delete(response);
            SOAPMessage.createFault(body, "SOAP:Server", e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    // ------------------------------------------------------------------------------------------
    // XMLStore

    private boolean serveXMLStore(String name, int method, String user, String organization, int response)
        throws Exception
    {
        synchronized (XMLSTORE_LOCK)
        {
            switch (name)
            {
            case "GetXMLObject":
                for (int key : elements(method, "key"))
                {
                    String path = Node.getData(key);
                    File file = storeFile(Node.getAttribute(key, "version"), path, user, organization);
                    if (file.isFile())
                    {
                        int tuple = storeTuple(response, path, file);
                        int content = m_document.load(file.getPath());
                        Node.appendToChildren(content, m_document.createElement("old", tuple));
                    }
                }
                return true;
            case "GetCollection":
                for (int folder : elements(method, "folder"))
                {
                    String path = Node.getData(folder);
                    File dir = storeFile(Node.getAttribute(folder, "version"), path, user, organization);
                    listFolder(response, path, dir, "true".equals(Node.getAttribute(folder, "recursive")));
                }
                return true;
            case "UpdateXMLObject":
                for (int tuple : elements(method, "tuple"))
                {
                    String path = Node.getAttribute(tuple, "key");
                    File file = storeFile(Node.getAttribute(tuple, "version"), path, user, organization);
                    int content = Node.getFirstElement(elements(tuple, "new").stream().findFirst().orElse(0));
                    if (content != 0)
                    {
                        long previous = file.lastModified();
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                            + Node.writeToString(content, false)).getBytes(StandardCharsets.UTF_8));
                        // lastModified is the change token: make it differ from the previous one
                        file.setLastModified(Math.max(System.currentTimeMillis(), previous + 1));
                        storeTuple(response, path, file);
                    }
                    else
                    {
                        deleteTree(file);
                    }
                }
                return true;
            default:
                return false;
            }
        }
    }

    /** The file of an XMLStore key: <install dir>/xmlstore/<scope>/<key>. */
    private static File storeFile(String version, String key, String user, String organization)
    {
        String scope;
        if ("isv".equals(version))
        {
            scope = "isv";
        }
        else if ("organization".equals(version) && organization != null)
        {
            scope = "organization/" + fileName(LDAPDirectory.normalize(organization));
        }
        else if ("user".equals(version) && user != null)
        {
            scope = "user/" + fileName(LDAPDirectory.normalize(user));
        }
        else
        {
            throw new IllegalArgumentException("XMLStore: version '" + version + "' cannot be used by user '" + user + "'");
        }
        File file = new File(new File(EIBProperties.getInstallDir(), "xmlstore"), scope);
        for (String part : (key == null ? "" : key).split("/"))
        {
            if (part.equals("..") || part.equals("."))
            {
                throw new IllegalArgumentException("XMLStore: bad key " + key);
            }
            if (!part.isEmpty())
            {
                file = new File(file, part);
            }
        }
        return file;
    }

    private static String fileName(String s)
    {
        return s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private int storeTuple(int parent, String key, File file)
    {
        int tuple = m_document.createElement("tuple", parent);
        Node.setAttribute(tuple, "key", key);
        Node.setAttribute(tuple, "name", file.getName());
        Node.setAttribute(tuple, "isFolder", String.valueOf(file.isDirectory()));
        Node.setAttribute(tuple, "lastModified", String.valueOf(file.lastModified()));
        return tuple;
    }

    private void listFolder(int response, String path, File dir, boolean recursive)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        Arrays.sort(children, Comparator.comparing(File::getName));
        String prefix = path.endsWith("/") ? path : path + "/";
        for (File child : children)
        {
            storeTuple(response, prefix + child.getName(), child);
            if (recursive && child.isDirectory())
            {
                listFolder(response, prefix + child.getName(), child, true);
            }
        }
    }

    private static void deleteTree(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteTree(child);
            }
        }
        file.delete();
    }

    // ------------------------------------------------------------------------------------------
    // LDAP

    private boolean serveLDAP(String name, int method, int response) throws DirectoryException
    {
        LDAPDirectory directory = m_middleware.getDirectory();
        switch (name)
        {
        case "GetOrganizations":
            String root = Node.getData(findDescendant(method, "dn"));
            LDAPEntry[] organizations = directory.search(root == null ? EIBProperties.getProperty("ldap.root") : root,
                1, "(objectclass=organization)", null, false);
            Arrays.sort(organizations, Comparator.comparing(LDAPEntry::getDN, String.CASE_INSENSITIVE_ORDER));
            boolean descending = "descending".equals(Node.getData(findDescendant(method, "sort")));
            for (int i = 0; i < organizations.length; i++)
            {
                appendEntry(response, organizations[descending ? organizations.length - 1 - i : i]);
            }
            return true;
        case "GetLDAPObject":
            LDAPEntry entry = directory.read(Node.getData(findDescendant(method, "dn")));
            if (entry != null)
            {
                appendEntry(response, entry);
            }
            return true;
        case "Update":
            for (int tuple : elements(method, "tuple"))
            {
                LDAPEntry oldEntry = toEntry(findDescendant(elements(tuple, "old").stream().findFirst().orElse(0), "entry"));
                LDAPEntry newEntry = toEntry(findDescendant(elements(tuple, "new").stream().findFirst().orElse(0), "entry"));
                directory.update(oldEntry, newEntry);
                Node.appendToChildren(Node.duplicate(tuple), response);
            }
            return true;
        default:
            return false;
        }
    }

    /** Appends <tuple><old><entry dn><attribute><string>value</string>...</attribute>...</entry></old></tuple>. */
    private void appendEntry(int response, LDAPEntry entry)
    {
        int old = m_document.createElement("old", m_document.createElement("tuple", response));
        int element = m_document.createElement("entry", old);
        Node.setAttribute(element, "dn", entry.getDN());
        for (Object o : entry.getAttributeSet())
        {
            LDAPAttribute attribute = (LDAPAttribute) o;
            int attributeElement = m_document.createElement(attribute.getName(), element);
            for (String value : attribute.getStringValueArray())
            {
                m_document.createTextElement("string", value, attributeElement);
            }
        }
    }

    /** The jldap entry for an <entry dn> element (values: its <string> children, else its text); null for 0. */
    private static LDAPEntry toEntry(int element)
    {
        if (element == 0)
        {
            return null;
        }
        LDAPAttributeSet attributes = new LDAPAttributeSet();
        for (int a : elements(element, null))
        {
            List<String> values = new ArrayList<>();
            for (int s : elements(a, "string"))
            {
                values.add(Node.getDataWithDefault(s, ""));
            }
            if (values.isEmpty() && Node.getData(a) != null)
            {
                values.add(Node.getData(a));
            }
            values.removeIf(String::isEmpty); // a directory keeps no empty values
            if (!values.isEmpty())
            {
                attributes.add(new LDAPAttribute(Node.getLocalName(a), values.toArray(new String[0])));
            }
        }
        return new LDAPEntry(Node.getAttribute(element, "dn"), attributes);
    }

    // ------------------------------------------------------------------------------------------
    // helpers

    /** Child elements of node with this local name (any name when null). */
    private static List<Integer> elements(int node, String localName)
    {
        List<Integer> result = new ArrayList<>();
        for (int child = Node.getFirstElement(node); child != 0; child = Node.getNextElement(child))
        {
            if (localName == null || localName.equals(Node.getLocalName(child)))
            {
                result.add(child);
            }
        }
        return result;
    }

    /** The first element with this local name in the subtree of node (node itself included), or 0. */
    private static int findDescendant(int node, String localName)
    {
        if (node == 0 || localName.equals(Node.getLocalName(node)))
        {
            return node;
        }
        for (int child = Node.getFirstElement(node); child != 0; child = Node.getNextElement(child))
        {
            int found = findDescendant(child, localName);
            if (found != 0)
            {
                return found;
            }
        }
        return 0;
    }

    private static String organizationOf(String user)
    {
        int o = user == null ? -1 : user.indexOf(",o=");
        return o < 0 ? null : user.substring(o + 1);
    }
}
