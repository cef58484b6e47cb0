package com.melvirel.cpc.bsf.installer.upgrade;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import java.util.Base64;

/**
 * Upgrades an old bsf/coboc configuration into the JMX component configuration.
 */
public class ConfigurationHandler
{

    /**
     * JMX component name for WSAppServer connection component.
     */
    private final static String WSAPP_SERVER_JMX_COMPONENT_NAME = "WS-AppServerConnectionPool";
    /**
     * JMX component name for Rulerepository connection component.
     */
    private final static String RULE_CONNECTION_POOL_JMX_COMPONENT = "Rule Repository ConnectionPool";

    /**
     * JMX component name for Rule Engine/Publish Audit component.
     */
    private final static String RULE_ENGINE_AUDIT_JMX_COMPONENT = "Rule Engine";

    /**
     * HashTable with all db attributes values in the old configuration file.
     */
    private static Hashtable<String, String> processorDBProperties = new Hashtable<String, String>();

    /**
     * HashTable with all non-db attributes values in the old configuration file.
     */
    private static Hashtable<String, String> processorOtherProperties = new Hashtable<String, String>();

    /**
     * Document reference.
     */
    private static Document doc = null;

    /**
     * static block to create all attribute values in the old configuration file..
     */
    static
    {
        // ~ Rule Repository ~//
        processorDBProperties.put("coboc.dbuser", "userName");
        processorDBProperties.put("coboc.dbpassword", "password");
        processorDBProperties.put("coboc.defaultDB", "defaultDatabase");
        processorDBProperties.put("coboc.XQYDBdriver", "driverName");
        processorDBProperties.put("coboc.jdbcDriver", "jdbcDriver");
        processorDBProperties.put("coboc.connectionString", "connectionString");
        processorDBProperties.put("coboc.dbdatasource", "server");
        processorDBProperties.put("coboc.dbprovider", "provider");
        processorDBProperties.put("coboc.querycachesize", "queryCacheSize");
        processorDBProperties.put("coboc.querycacheRefInterval", "queryCacheRefreshInterval");
        processorDBProperties.put("coboc.cursorcachesize", "cursorCacheSize");
        processorDBProperties.put("coboc.cursorcacheRefInterval", "cursorCacheRefreshInterval");
        processorDBProperties.put("coboc.updateconnections", "maximumWriteConnections");
        processorDBProperties.put("coboc.readconnections", "maximumReadConnections");
        processorDBProperties.put("coboc.os", "operatingsystem");
        processorDBProperties.put("coboc.multibyte", "multibyte");
        processorDBProperties.put("coboc.xmlencoding", "xmlEncoding");

        // ~WSAppServer connection component.~//
        processorDBProperties.put("bsf.dbuser", "userName");
        processorDBProperties.put("bsf.dbpassword", "password");
        processorDBProperties.put("bsf.defaultDB", "defaultDatabase");
        processorDBProperties.put("bsf.XQYDBdriver", "driverName");
        processorDBProperties.put("bsf.jdbcDriver", "jdbcDriver");
        processorDBProperties.put("bsf.connectionString", "connectionString");
        processorDBProperties.put("bsf.dbdatasource", "server");
        processorDBProperties.put("bsf.dbprovider", "provider");
        processorDBProperties.put("bsf.querycachesize", "queryCacheSize");
        processorDBProperties.put("bsf.querycacheRefInterval", "queryCacheRefreshInterval");
        processorDBProperties.put("bsf.cursorcachesize", "cursorCacheSize");
        processorDBProperties.put("bsf.cursorcacheRefInterval", "cursorCacheRefreshInterval");
        processorDBProperties.put("bsf.updateconnections", "maximumWriteConnections");
        processorDBProperties.put("bsf.readconnections", "maximumReadConnections");
        processorDBProperties.put("bsf.multibyte", "multibyte");
        processorDBProperties.put("bsf.xmlencoding", "xmlEncoding");
        processorDBProperties.put("bsf.os", "operatingsystem");

        // ~attributes for other nodes in bsfconfig.xml file.~//
        processorOtherProperties.put("bsf.coboc", "ruleEnabled");
        // These keys are not connection settings; createWSAppSComponent writes them directly under
        // the configuration node instead of inside the component.
        processorOtherProperties.put("bsf.audit", "auditEnabled");
        processorOtherProperties.put("bsf.onbsfconnector", "customInitializer");
        processorOtherProperties.put("bsf.user", "bsfuser");

    }

    /**
     * Decides whether configuration file needs upgradation, if yes, then updates accordingly into
     * wsappserver's JMX component and returns true. Else returns false.
     * 
     * @param iConfiguration
     * @return boolean
     */
    public static boolean updateConfiguration(int iConfiguration)
    {

        // Find.firstMatch gives 0 when nothing matches, which the checks below treat as "section
        // absent".
        int bsfConfigNode = Find.firstMatch(iConfiguration, "?<bsf>");
        int cobocConfigNode = Find.firstMatch(iConfiguration, "?<coboc>");

        // Neither old section present means there is nothing to upgrade; the configuration is left
        // untouched.
        if (bsfConfigNode <= 0 && cobocConfigNode <= 0)
        {
            return false;
        }

        if (bsfConfigNode > 0)
        {
            // The component is built before the classpath handling, and both read the old bsf
            // section, which is deleted only at the end.
            createWSAppSComponent(bsfConfigNode, iConfiguration);
            handleWsAppSspecificProperties(bsfConfigNode, iConfiguration);
        }
        else
        {
            // Without a bsf section, an existing cobocEnabled element is renamed to ruleEnabled in
            // place, keeping its value.
            int icobocEnabled = Find.firstMatch(iConfiguration, "?<cobocEnabled>");
            if (icobocEnabled > 0)
            {
                Node.setName(icobocEnabled,"ruleEnabled");
            }
        }

        if (cobocConfigNode > 0)
        {
            createRuleEngineComponent(cobocConfigNode, iConfiguration);
            // The audit component is added whenever a coboc section exists, even when
            // createRuleEngineComponent returns early for lack of properties.
            createRuleEngineAuditComponent(iConfiguration);
        }

        // Replace the classpath location paths for wsappserver.
        int ioldclasspath = Find.firstMatch(iConfiguration, "?<classpath>");
        // The old classpath is replaced by a fixed list, not merged, so any other locations it
        // held are dropped.
        if (ioldclasspath > 0)
        {
            // Delete existing classpath config.
            Node.delete(ioldclasspath);

            // Create node with latest location paths for wsappserver.
            int inewclasspath = getNewWSAppSClassPathNode();

            // Append the new location paths into configuration node.
            Node.appendToChildren(inewclasspath, inewclasspath, iConfiguration);
        }

        // The old sections are deleted only after every step that reads them; deleting earlier
        // would lose their properties and classpath.
        if (cobocConfigNode > 0)
        {
            Node.delete(cobocConfigNode);
        }

        if (bsfConfigNode > 0)
        {
            Node.delete(bsfConfigNode);
        }

        return true;
    }

    /**
     * Handle the properties those are specific to wsappserver.
     * 
     * @param bsfConfigNode
     * @param iConfiguration
     */
    private static void handleWsAppSspecificProperties(int bsfConfigNode, int iConfiguration)
    {
        // create initializeDB and initializeEIS attributes in configuration node
        addCCFConfigurationAttributes(iConfiguration);
        // update the classpath entries in jreconfig section
        checkClasspath(iConfiguration);
    }

    /**
     * Creates component (RuleEngineAudit) in jmx configuration file
     * 
     * @param iconfiguration
     */
    private static void createRuleEngineAuditComponent(int iconfiguration)
    {
        int ruleComponent = Node.createElement("component", iconfiguration); // <component>
        // ~ Set the name
        // attribute~//
        Node.setAttribute(ruleComponent, "name", RULE_ENGINE_AUDIT_JMX_COMPONENT); // <component
        // name=""> //
        // publishaudit and
        // ruleaudit are
        // disabled by
        // default.
        Node.createTextElement("ruleAudit", "false", ruleComponent);
        Node.createTextElement("publishAudit", "false", ruleComponent);

    }

    /**
     * Creates component(Rule Repository ConnectionPool) in jmx configuration file
     * 
     * @param cobocConfigNode
     * @param iConfiguration
     */
    private static void createRuleEngineComponent(int cobocConfigNode, int iConfiguration)
    {
        int[] properties = Find.match(cobocConfigNode, "?<coboc><property>");
        // No properties means no component is created at all, rather than an empty one.
        if (properties == null)
        {
            return;
        }

        if (properties.length == 0)
        {
            return;
        }

        int iComponent = Node.createElement("component", iConfiguration); // <component>
        // ~ Set the name
        // attribute~//
        Node.setAttribute(iComponent, "name", RULE_CONNECTION_POOL_JMX_COMPONENT); // <component
        // name=

        for (int i = 0; i < properties.length; i++)
        {
            String key = Node.getData(Find.firstMatch(properties[i], "?<property><key>"));
            String value = Node.getData(Find.firstMatch(properties[i], "?<property><value>"));

            // A property with only one of key and value is still processed: a missing value
            // becomes "", and a missing key maps to nothing and is skipped.
            if ((key == null) && (value == null))
            {
                // Skip this record if both key and value are null
                continue;
            }

            value = (value != null ? value.trim() : "");
            // The table holds both coboc and bsf keys; keys it does not contain are dropped
            // without error.
            String newKey = processorDBProperties.get(key);
            if (newKey != null)
            {
                getDocument().createTextElement(newKey, value, iComponent);
            }
        }

        // ~file has the password encoded or not.~//
        String keyPattern = "?<coboc><property><key>\"coboc.encodedPassword\".parent.parent";
        // This finds the property whose key is coboc.encodedPassword, so the value read next
        // belongs to that property.
        int iencodePassword = Find.firstMatch(cobocConfigNode, keyPattern);

        // ~if false then we need to encode the password.~//
        String value = Node.getDataElement(iencodePassword, "value", "false");

        // Only a flag value other than "false" skips the encoding; the default passed above is
        // "false".
        if ("false".equals(value))
        {
            encodePassword(iComponent);
        }

    }

    /**
     * Creates component(WSAppServerConnectionPool) in jmx configuration file
     * 
     * @param bsfConfigNode
     * @param iConfiguration
     */
    private static void createWSAppSComponent(int bsfConfigNode, int iConfiguration)
    {
        int[] properties = Find.match(bsfConfigNode, "?<bsf><property>");
        if (null == properties)
        {
            return;
        }

        if (properties.length == 0)
        {
            return;
        }

        int iComponent = Node.createElement("component", iConfiguration); // <component>
        // ~ Set the name
        // attribute~//
        Node.setAttribute(iComponent, "name", WSAPP_SERVER_JMX_COMPONENT_NAME); // <component

        for (int i = 0; i < properties.length; i++)
        {
            String key = Node.getData(Find.firstMatch(properties[i], "?<property><key>"));
            String value = Node.getData(Find.firstMatch(properties[i], "?<property><value>"));

            if ((key == null) && (value == null))
            {
                // Skip this record if both key and value are null
                continue;
            }

            value = (value != null ? value.trim() : "");
            String newKey = processorDBProperties.get(key);
            if (newKey != null)
            {
                getDocument().createTextElement(newKey, value, iComponent);
            }
            else
            {
                // This table is consulted only for keys not in the database table, so a key
                // present in both would go into the component.
                newKey = processorOtherProperties.get(key);
                if (newKey != null)
                {
                    // these become children of the configuration node in the jmx file.
                    getDocument().createTextElement(newKey, value, iConfiguration);
                }

            }
        }

        // Unlike the rule repository component, the bsf password is always encoded; the bsf
        // section has no flag for it.
        encodePassword(iComponent);
    }

    /**
     * add the CCF configuration attributes initializeDB and initializeEIS in ccf configuration node
     * 
     * @param iConfiguration
     */
    private static void addCCFConfigurationAttributes(int iConfiguration)
    {
        // Check if the initializeDB exists or not.
        int initializeDB = Find.firstMatch(iConfiguration, "?<initializeDB>");
        // Existing elements are kept with their values; defaults are added only when no match is
        // found.
        int initializeEIS = Find.firstMatch(iConfiguration, "?<initializeEIS>");

        // If does not exist then add the element with value true.
        if (initializeDB == 0)
        {
            Node.createTextElement("initializeDB", "true", iConfiguration);
        }

        // If does not exist then add the element with value false.
        if (initializeEIS == 0)
        {
            Node.createTextElement("initializeEIS", "false", iConfiguration);
        }
    }

    /**
     * Checks if the bsfclasspath is set for runtime classes(packages). If yes makes these entries
     * in jreconfig section of jmx configuration file.
     * 
     * @param configNode
     *            as EIBNode position.
     */
    public static void checkClasspath(int configNode)
    {

        boolean isClasspathSet = false;

        // This reads the old bsf section, so it must run before that section is deleted.
        int classpathNode = Find.firstMatch(configNode, "?<bsf><classpath>");

        if (classpathNode == 0)
        {
            return;
        }

        String value = Node.getData(classpathNode);

        if (value == null)
        {
            return;
        }

        if (value.trim().length() == 0)
        {
            return;
        }

        // Get all the <param> nodes.
        int jreParams[] = Find.match(Node.getParent(configNode), "?<jreconfig><param>");

        // if not empty
        if (jreParams.length != 0)
        {

            // The jreconfig params are searched under the parent of the configuration node, not
            // inside it.
            for (int j = 0; j < jreParams.length; j++)
            {

                String paramValue = Node.getAttribute(jreParams[j], "value");
                if (paramValue == null)
                {
                    // Go for the next loop.
                    continue;
                }

                // Only the first param containing "-cp" is extended. On Linux, "-cp a.jar" with
                // classpath "b.jar" becomes "-cp a.jar:b.jar".
                if (paramValue.indexOf("-cp") != -1)
                {
                    // The separator follows the operating system of the JVM running this code.
                    String os = System.getProperty("os.name").indexOf("Windows") >= 0
                            ? "windows"
                            : "linux";
                    if ("Windows".equalsIgnoreCase(os))
                    {
                        paramValue = paramValue + ";" + value;
                    }
                    else
                    {
                        paramValue = paramValue + ":" + value;
                    }
                    Node.setAttribute(jreParams[j], "value", paramValue);
                    isClasspathSet = true;
                    break;
                }
            }
        }
        else
        {
            setClasspath(Node.getParent(configNode), value);
            isClasspathSet = true;
        }

        // Params exist but none contains "-cp": a new param carrying "-cp" and the classpath is
        // added instead.
        if (!isClasspathSet)
        {
            setClasspath(Node.getParent(configNode), value);
        }
    }

    /**
     * creates the jreconfig and sets the classpath string
     * 
     * @param configurations
     * @param value
     */
    public static void setClasspath(int configurations, String value)
    {
        // Create <jreconfig> node
        int jreConfigNode = Find.firstMatch(configurations, "?<jreconfig>");

        // An existing jreconfig is reused, but a new param is always appended, so each call adds
        // another one.
        if (jreConfigNode == 0)
        {
            jreConfigNode = getDocument().createElement("jreconfig", configurations);
        }

        // Create <param> node
        int paramNode = getDocument().createElement("param", jreConfigNode);

        Node.setAttribute(paramNode, "value", "-cp " + value);

    }

    /**
     * Creates a node with latest location path for wsappserver.
     * 
     * @return int
     */
    private static int getNewWSAppSClassPathNode()
    {
        int classpathNode = 0;
        String strClasspath = "<classpath>"
                + "<location>components/wsappserver/wsappserver.jar</location>"
                + "<location>components/ruleengine/ruleengine.jar</location>"
                + "<location>components/dbconnection/dbconnection.jar</location>"
                + "<location>components/wsdltoolkit/wsdltoolkit.jar</location>"
                + "<location>components/audit/auditartifactapi.jar</location>"
                + "<location>components/audit/auditartifact.jar</location>"
                + "</classpath>";
        try
        {
            // This uses the static document directly, not getDocument(), so setDocument must be
            // called first; a parse failure leaves 0.
            classpathNode = doc.parseString(strClasspath);
        }
        catch (Exception e)
        {
        }
        return classpathNode;
    }

    /**
     * Set the instance of Document.
     * 
     * @param oDoc
     */
    public static void setDocument(Document oDoc)
    {
        // The document is static, so every later call creates its elements in whichever document
        // was set last.
        doc = oDoc;
    }

    /**
     * Encodes the password using base64 encoder.
     * 
     * @param icomponent
     */
    private static void encodePassword(int icomponent)
    {
        // A missing password element reads as "".
        String passwd = Node.getDataWithDefault(Find.firstMatch(icomponent, "?<password>"), "");
        Node.setDataElement(icomponent, "password", getEncodedString(passwd));
    }

    /**
     * Encodes the string using base64 encoder.
     * 
     * @param str
     * 
     * @return encoded String
     */
    private static String getEncodedString(String str)
    {
        if (!str.equals(""))
        {
            // MIME encoding wraps at 76 characters with "\n": 57 bytes encode to exactly 76
            // characters, while 58 bytes spill onto a second line. No separator is added after the
            // last line.
            Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] { '\n' });
            try
            {
                // "UTF8" is the Java alias of UTF-8, a charset every Java runtime must support.
                return encoder.encodeToString(str.getBytes("UTF8"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the instance of Document.
     * 
     * @return Document
     */
    private static Document getDocument()
    {
        // A new document is created only when none was set, and is then kept for later calls.
        if (doc == null)
        {
            doc = new Document();
        }

        return doc;
    }
}
