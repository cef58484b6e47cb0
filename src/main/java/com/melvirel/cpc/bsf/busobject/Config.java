package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.breclient.RuleEngineManager;
import com.melvirel.cpc.bsf.busobject.exception.ConfigurationException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.connector.ConnectorFrameworks;
import com.melvirel.cpc.bsf.event.ITransactionConstraintListener;
import com.melvirel.cpc.bsf.management.BSFPerformanceCounterManager;
import com.melvirel.cpc.bsf.management.BSFProcessorSettings;
import com.melvirel.cpc.bsf.query.xqy.XqyConnection;
import com.melvirel.cpc.bsf.util.BSFAlertDefinitions;
import com.melvirel.cpc.bsf.util.WSAppSProperties;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.management.IManagedComponent;
import com.eibus.management.ISettingsCollection;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;
import com.eibus.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import java.util.Base64;

/**
 * This class is used to read all the configration properties and retrieve them
 * as and when needed
 */
public class Config {

  private static final String FALSE = "false";
  private static final String TRUE = "true";
  private static final String BSF_USER = "bsf.user";
  private static final String INITIALIZE_E_I_S = "initializeEIS";
  private static final String INITIALIZE_D_B = "initializeDB";
  private static final String BSF_AUDIT = "bsf.audit";
  private static final String RULE_ENABLED = "ruleEnabled";
  private static final String PROP_KEY_PATTERN = "<property><key>";
  private static final String PROP_VALUE_PATTERN = "<property><value>";
  /**
   * Any match of this path marks the configuration as JMX format. The same path lists the
   * components searched for the pool.
   */
  private static final String JMX_ENABLES_FORMAT = "?<configuration><component>";
  /**
   * Static ref to our (singleton) XML Document.
   */
  private static Document DOC = new Document();

  /**
   * The standard melvirel logger
   */
  private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(Config.class);

  /**
   * The configuration string this product should used to create its data
   * source object
   */
  private String m_dso;

  /**
   * The user that BSF needs put on the ramp when no authenticated user is
   * present
   */
  private String m_defaultUser;

  /**
   * The name of the connection pool that the databases need to be created with.
   */
  private String m_connectionPoolName;

  /**
   * The list of transaction constraint listeners.
   */
  private Vector<ITransactionConstraintListener> m_transactionConstraintListeners = new Vector<ITransactionConstraintListener>();

  /**
   * The audit setting ("off" by default)
   */
  private String m_useAudit = "off";

  /**
   * Indicates whether JMX configuration is enabled or not.
   */
  private boolean isJMXEnabledFormat = false;

  /**
   * The IManagedComponent object
   */
  private static IManagedComponent WSAppServerManagedComponent = null;

  /**
   * The IManagedComponent object for application connector
   */
  private static IManagedComponent ApplicationManagedComponent = null;

  /**
   * This guards the one-time setup of the static managed components.
   */
  private static Object lock = new Object();

  /**
   * The initDB values of the configuration
   */
  private boolean initDB = false;

  /**
   * The EIS enabled value of the configuration
   */
  private boolean eis = false;

  /**
   * The RULE enabled value of the configuration
   */
  private boolean ruleEnabled = false;

  /**
   * This wraps the DSO node built by setDSO, and is null until then.
   */
  private NodeObject nodeObject;

  private NodeObject configNodeObject;

  /**
   * The default configuration.
   */
  private static Config s_defaultConfig;
  
  /**
   * Create a new, basic configuration.
   */
  public Config() {
    // No default file is loaded, so all fields keep their initial values.
    this(false, null);
  }

  /**
   * Create a new configuration object.
   * 
   * @param setDefaultValues
   *            Set to true to assign the default values to all its properties.
   */
  public Config(boolean setDefaultValues, Document document) {
    // Loading the defaults reads the configured file and throws ConfigurationException when it is
    // missing or unparsable.
    if (setDefaultValues) {
      sys_setDefaultValues(document);
    }
  }

  /**
   * Creates an instance of Config class.
   * 
   * @param wSAppServerManagedComponent
   * @param connectionPoolName
   * @param configuration
   * @param setProperties
   */
  public Config(IManagedComponent wSAppServerManagedComponent, String connectionPoolName, int configuration, boolean setProperties) {
    this(false, null);
    if (connectionPoolName == null) {
      // The pool name must be set before setConfig, because the JMX format looks up its connection
      // pool component by this name.
      m_connectionPoolName = "WS-AppServerConnectionPool";
    } else {
      m_connectionPoolName = connectionPoolName;
    }
    // The managed component must be set before setConfig, because _handleConfiguration passes it
    // to the rule engine initializer.
    _initializeWsAppServerManagedComponent(wSAppServerManagedComponent, setProperties);
    // setConfig decides initDB and builds the DSO node, so it must run before the check below.
    setConfig(configuration);
    try {
      if (initDB) // if BSF config is initialized for DB
      {
        _initializeConnectionPool(configuration, _getDSONode(), setProperties);
      }
    } catch (Exception oException) {
        // Every failure, including the IllegalStateException from _initializeConnectionPool,
        // surfaces as WSAppServerRunTimeException.
        WSAppServerRunTimeException exception = new WSAppServerRunTimeException(
            "Failed to initialize connection pool : " + oException);
        exception.setLocalizableMessage(WsAppServerAlertMessages.CONNECTION_POOL_INITIALIZATION_FAILED, oException.toString());
        throw exception;
    }
  }

  /**
   * 
   * @param wSAppServerManagedComponent
   * @param connectionPoolName
   * @param configuration
   * @param setProperties
   * @return the config instance.
   */
  public static Config _createInstance(IManagedComponent wSAppServerManagedComponent,
      String connectionPoolName, int configuration, boolean setProperties) {
    return new Config(wSAppServerManagedComponent, connectionPoolName, configuration, setProperties);
  }

  /**
   * @return ApplicationManagedComponent
   */
  public static IManagedComponent _getApplicationManagedComponent() {
    return ApplicationManagedComponent;
  }

  /**
   * @return WSAppServerManagedComponent
   */
  public static IManagedComponent _getWSAppServerManagedComponent() {
    return WSAppServerManagedComponent;
  }

  /**
   * Initialize the BSF connector of the WS App Server property pages
   * 
   * @param oManagedComponent
   * @param setProperties
   *          (Set / Modify property accrodingly)
   */
  private static void _initializeWsAppServerManagedComponent(
      IManagedComponent oManagedComponent, boolean setProperties) {

    // The outer check skips locking once a component is set. The inner check under the lock lets
    // only the first caller register counters and alerts. A different component passed later is
    // ignored.
    if (WSAppServerManagedComponent == null && oManagedComponent != null) {
      synchronized (lock) {
        if (WSAppServerManagedComponent != null) {
          return;
        }
        WSAppServerManagedComponent = oManagedComponent;
        new BSFPerformanceCounterManager(WSAppServerManagedComponent).registerPerformanceCounters();
        BSFAlertDefinitions.setAlerts(WSAppServerManagedComponent);
        if (setProperties) {
          // Define the cold settings and create the "Applications" sub component.
          BSFProcessorSettings bsfProcessorSettings = new BSFProcessorSettings();
          ISettingsCollection settingCollection = WSAppServerManagedComponent
              .getSettingsCollection();
          // The prefix and suffix wrap a property key into a path that finds the <property> with
          // that key and reaches its <value>. For ruleEnabled the full path is
          // SPConf:<configurations><configuration><bsf><property><key>"ruleEnabled".parent.parent.fChild.<value>.
          String prefix = "SPConf:<configurations><configuration><bsf><property><key>\"";
          String suffix = "\".parent.parent.fChild.<value>";
          settingCollection.defineColdSetting(RULE_ENABLED,
              WsAppServerAlertMessages.RULE_ENABLED_DESCRIPTION, prefix + RULE_ENABLED + suffix,
              Boolean.class);
          settingCollection.defineColdSetting("auditEnabled",
              WsAppServerAlertMessages.AUDIT_ENABLED_DESCRIPTION, prefix + BSF_AUDIT + suffix,
              String.class);
          settingCollection.defineColdSetting("customInitializer",
              WsAppServerAlertMessages.CUSTOM_INITIALIZER_DESCRIPTION, prefix
                  + "bsf.onbsfconnector" + suffix, String.class);
          settingCollection.defineColdSetting(INITIALIZE_D_B,
              WsAppServerAlertMessages.INITIALIZE_DBDESCRIPTION, prefix + "" + suffix,
              Boolean.class);
          settingCollection.defineColdSetting(INITIALIZE_E_I_S,
              WsAppServerAlertMessages.INITIALIZE_EISDESCRIPTION, prefix + "" + suffix,
              Boolean.class);
          // ApplicationManagedComponent is created only when setProperties is true, and otherwise
          // stays null.
          ApplicationManagedComponent = WSAppServerManagedComponent.createSubComponent(
              "Applications", "Applications",
              WsAppServerAlertMessages.GENERAL_CONNECTOR_DESCRIPTION, bsfProcessorSettings);
        }
      }

    }
  }

  /**
   * initialize the XqyConnection with external db configuration.
   * 
   * @param configuration
   * @param dso
   *          node
   * @param setProperties
   *          (Set / Modify property accrodingly)
   */
  private void _initializeConnectionPool(int configuration, int dso, boolean setProperties) {
    try {
      // With a managed component, the pool is registered under getConnectionPoolName(); otherwise
      // only the DSO node is used.
      if (WSAppServerManagedComponent != null) {
        new XqyConnection(dso, WSAppServerManagedComponent, getConnectionPoolName(),
            setProperties);
      } else {
        new XqyConnection(dso);
      }
    } catch (IllegalStateException ise) {
      // This is rethrown unchanged so its message is not replaced by the generic one below.
      throw ise;
    } catch (Exception e) {
      if (Logger.isEnabled(Severity.ERROR)) {
        Logger.log(Severity.ERROR, "Failed to Initialize Connection pool ", e);
      }
      throw new IllegalStateException("Failed to initialize connection pool");
    } 

  }

  /**
   * Sets the default configuration for the class.
   * 
   * @param config
   */
  public static synchronized void setDefaultConfig(Config config) {
    setDefaultConfig(config, true);
  }

  /**
   * Sets the default configuration for the class.
   * 
   * @param config
   */
  private static synchronized void setDefaultConfig(Config config, boolean override) {
    // With override false, only an empty slot is filled, so the first Config to get here stays the
    // default.
    if (override || s_defaultConfig == null) {
      s_defaultConfig = config;
    }
  }
  
  /**
   * Checks if the default configuration has been set. If not, creates it.
   */
  private static synchronized void _createDefaultConfig(Document doc) {
    // This re-check under the class lock ensures that concurrent first callers create only one
    // default.
    if (s_defaultConfig == null) {
      s_defaultConfig = new Config(true, doc);
    }
  }

  /**
   * Get the default configuration for the virtual machine. If it has not been
   * set, creates one using the default configuration file.
   * 
   * @return Returns the default configuration.
   */
  public static Config getDefaultConfig(Document document) {
    // The document is used only when no default exists yet, and it is ignored afterwards.
    if (s_defaultConfig == null) {
      _createDefaultConfig(document);
    }
    return s_defaultConfig;
  }

  /**
   * Gets the existing default BSF configuration if any.
   */

  public static Config _getExistingDefaultConfig() {
    return s_defaultConfig;
  }

  /**
   * Sets the configuration string this product should used to create its data
   * source object
   * 
   * @param dso
   *          The configuration string this product should used to create its
   *          data source object
   * @throws XMLException
   * @throws UnsupportedEncodingException
   */
  public void setDSO(String dso) throws UnsupportedEncodingException, XMLException {
    m_dso = dso;
    // Transform dataSource to connectionID.
    int dsoNode = DOC.parseString(m_dso);
    // The ID joins four <dso> attributes with ':', and only dataSource is lower-cased.
    // dataSource="MyDS", defaultDB="db1", driver="X" and no provider give "myds:db1:X:".
    String connectionID = _getConnectionID(dsoNode);
    DOC.createTextElement("connectionID", connectionID, dsoNode);
    nodeObject = new NodeObject(dsoNode);
    // This is set even when setDSO is called from outside, so the constructor will then try to
    // build the connection pool.
    initDB = true;
  }

  private static String _getConnectionID(int configuration) {
    int node = Find.firstMatch(configuration, "<configuration><dso>");
    if (node == 0) {
      throw new IllegalStateException(
          "Missing Data Source Object (<dso> node) in configuration information");
    }
    return Node.getAttribute(node, "dataSource", "").toLowerCase() + ':'
        + Node.getAttribute(node, "defaultDB", "") + ':' + Node.getAttribute(node, "driver", "")
        + ':' + Node.getAttribute(node, "provider", "");
  }

  public int _getDSONode() {
    if (nodeObject != null) {
      // This returns 0 until setDSO has run.
      return nodeObject.getNode();
    } else {
      return 0;
    }
  }

  /**
   * Returns the configuration defined by this object.
   * 
   * @return configuration as abstract document.
   */
  public int _getConfiguration() {
    if (configNodeObject != null) {
      // This returns 0 unless EIS was enabled for this configuration.
      return Node.getFirstElement(configNodeObject.getNode());
    } else {
      return 0;
    }
  }

  /**
   * Returns the configuration string this product should used to create its
   * data source object
   * 
   * @return The configuration string this product should used to create its
   *         data source object
   */
  public String getDSO() {
    return m_dso;
  }

  /**
   * 
   * @param configuration
   */
  public void setConfig(int configuration) {
  
      _handleConfiguration(configuration);
      
      // The first configured instance becomes the default unless one was set explicitly.
      if (s_defaultConfig == null) {
        setDefaultConfig(this, false);
      }
  }

  /**
   * Sets the user that BSF needs put on the ramp when no authenticated user is
   * present
   * 
   * @param defaultUser
   *          The user that BSF needs put on the ramp when no authenticated user
   *          is present
   */
  public void setDefaultUser(String defaultUser) {
    m_defaultUser = defaultUser;
  }

  /**
   * Returns the user that BSF needs put on the ramp when no authenticated user
   * is present
   * 
   * @return The user that BSF needs put on the ramp when no authenticated user
   *         is present
   */
  public String getDefaultUser() {
    return m_defaultUser;
  }

  /**
   * This method retrieves the connections pool name.
   * 
   * @return
   */
  public String getConnectionPoolName() {
    return m_connectionPoolName;
  }

  /**
   * Initialise the configuration with the default settings.
   */
  private void sys_setDefaultValues(Document document) {

    String file = WSAppSProperties.getConfigFilePath();
    // A null or empty path fails with CONFIGURATION_FILE_NOT_FOUND, and a parse failure fails with
    // PARSING_CONFIG_FILE_FAILED.
    if ((file != null) && !"".equalsIgnoreCase(file)) {
      int config = 0;
      try {
        config = document.load(file);
      } catch (XMLException xe) {
        if (Logger.isEnabled(Severity.ERROR)) {
          Logger.log(Severity.ERROR, xe);
        }
        ConfigurationException exception = new ConfigurationException(
            "Reading/Parsing of bsfconfig failed (file=" + file + ")", xe);
        exception.setLocalizableMessage(WsAppServerAlertMessages.PARSING_CONFIG_FILE_FAILED, file,
            xe.toString());
        throw exception;
      }
      setConfig(config);
    } else {
      ConfigurationException exception = new ConfigurationException(
          "Default configuration file location is not available in wsapps.properties file.");
      exception.setLocalizableMessage(WsAppServerAlertMessages.CONFIGURATION_FILE_NOT_FOUND);
      throw exception;
    }
  }

  /**
   * 
   * @param configuration
   */
  private void _handleConfiguration(int configuration) {
    try {
      Hashtable bsfProperties = new Hashtable();
      populateBsfproperties(configuration, bsfProperties);
      setDefaultUser((String) bsfProperties.get(BSF_USER));

      // populateBsfproperties always stores INITIALIZE_E_I_S and INITIALIZE_D_B, so these lookups
      // are never null. The match is exact "true", while the initializeDB check there ignores
      // case.
      boolean eis = (bsfProperties.get(INITIALIZE_E_I_S).equals(TRUE));
      if (eis) {
        ConnectorFrameworks.registerEIS();
        this.eis = true;
        int root = DOC.createElement("root");
        // The configuration is copied under a new "root" element in the shared DOC.
        // _getConfiguration returns its first element.
        Node.duplicateAndAppendToChildren(configuration, configuration, root);
        // Create a configuration node object.
        configNodeObject = new NodeObject(root);
      }

      String stRulesEnabled = (String) bsfProperties.get(RULE_ENABLED);
      if (stRulesEnabled != null && stRulesEnabled.equals(TRUE)) {
        ruleEnabled = true;
        // The rule engine is initialized once, however many Config instances enable rules.
        if (!RuleEngineManager.isRuleEngineInitialized()) {
          RuleEngineManager.initializeRuleEngine(WSAppServerManagedComponent, configuration);
        }
      } else {
        if (Logger.isEnabled(Severity.INFO)) {
          Logger.log(Severity.INFO, "Rules are not enabled");
        }
      }

      boolean initDB = (bsfProperties.get(INITIALIZE_D_B).equals(TRUE));
      // if bsf config is not initialized for db, exit
      if (!initDB) {
        // Without initDB no DSO is built, so the constructor skips the connection pool.
        return;
      }

      this.initDB = true;

      // Determine the DSO.

      String dso = makeDSO((String) bsfProperties.get("bsf.updateconnections"),
          (String) bsfProperties.get("bsf.readconnections"),
          (String) bsfProperties.get("bsf.querycacheRefInterval"),
          (String) bsfProperties.get("bsf.cursorcacheRefInterval"),
          (String) bsfProperties.get("bsf.dbdatasource"), (String) bsfProperties.get("bsf.defaultDB"),
          (String) bsfProperties.get("bsf.XQYDBdriver"), (String) bsfProperties.get("bsf.dbpassword"),
          (String) bsfProperties.get("bsf.dbprovider"), (String) bsfProperties.get("bsf.dbuser"),
          (String) bsfProperties.get("bsf.querycachesize"),
          (String) bsfProperties.get("bsf.cursorcachesize"), (String) bsfProperties.get("bsf.jdbcDriver"),
          (String) bsfProperties.get("bsf.connectionString"),
          (String) bsfProperties.get("bsf.xmlencoding"), (String) bsfProperties.get(BSF_AUDIT),
          (String) bsfProperties.get("bsf.auditinfo"),(String) bsfProperties.get("bsf.multibyte"));
      setDSO(dso);

      if (Logger.isEnabled(Severity.INFO)) {
        // Keep the database password out of the log.
        Hashtable loggedProperties = (Hashtable) bsfProperties.clone();
        loggedProperties.remove("bsf.dbpassword");
        Logger.log(Severity.INFO, "Config" + loggedProperties.toString());
      }
    } catch (ConfigurationException e1) {
      throw e1;
    } catch (Exception e) {
      if (Logger.isEnabled(Severity.INFO)) {
        Logger.log(Severity.INFO, "Config" + e);
      }
      if (e instanceof ConfigurationException
          && ((ConfigurationException) e).getLocalizableMessageID() != null) {
        throw (ConfigurationException) e;
      }
      ConfigurationException exception = new ConfigurationException("Configuration Failure", e);
      exception.setLocalizableMessage(WsAppServerAlertMessages.CONFIGURATION_FAILURE, e.toString());
      throw exception;
    }

  }

  /**
   * 
   * @return eis
   */
  public boolean _eisEnabled() {
    return eis;
  }

  /**
   * 
   * @return initDB
   */
  public boolean _initDBEnabled() {
    return initDB;
  }

  /**
   * This method creates the dso string from the individual properties, which
   * was earlier available from the property page (config XML).
   * 
   * @param stUpdateConn
   * @param stReadConnections
   * @param stQCRI
   * @param stCCRI
   * @param stDataSource
   * @param defaultDB
   * @param stDBDriver
   * @param stPassWord
   * @param stDBProvider
   * @param stDBUser
   * @param stQCS
   * @param stCCS
   * @param jdbcDriver
   * @param connString
   * @param xmlEncoding
   * @param audit
   * @param auditInfo
   * @param multibyte 
   * @return dso String
   */
  private String makeDSO(String stUpdateConn, String stReadConnections, String stQCRI,
      String stCCRI, String stDataSource, String defaultDB, String stDBDriver, String stPassWord,
      String stDBProvider, String stDBUser, String stQCS, String stCCS, String jdbcDriver,
      String connString, String xmlEncoding, String audit, String auditInfo, String multibyte ) {

    // This relies on populateBsfproperties having already run for this configuration, because that
    // is where isJMXEnabledFormat is set. Only the non-JMX format has its password Base64-encoded
    // here.
    if (!isJMXEnabledFormat) {
      stPassWord = getEncodedString(stPassWord);
    }
    StringBuffer sbDso = new StringBuffer();
    sbDso.append("<configuration>");

    sbDso.append("<update-connections>");
    sbDso.append(stUpdateConn);
    sbDso.append("</update-connections>");

    sbDso.append("<read-connections>");
    sbDso.append(stReadConnections);
    sbDso.append("</read-connections>");

    sbDso.append("<dso");
    sbDso.append(addAttribute("update", "false"));
    sbDso.append(addAttribute("dataSource", stDataSource));
    sbDso.append(addAttribute("defaultDB", defaultDB));
    sbDso.append(addAttribute("driver", stDBDriver));
    sbDso.append(addAttribute("userId", stDBUser));
    sbDso.append(addAttribute("password", stPassWord));
    sbDso.append(addAttribute("provider", stDBProvider));
    sbDso.append(addAttribute("jdbcDriver", jdbcDriver));
    sbDso.append(addAttribute("connectionString", connString));
    sbDso.append(addAttribute("xmlencoding", xmlEncoding));
    sbDso.append(addAttribute("multibyte", multibyte));
    sbDso.append(">");

    sbDso.append("<query-cache>");
    sbDso.append("<size>");
    sbDso.append(stQCS);
    sbDso.append("</size>");
    sbDso.append("<refresh-interval>");
    sbDso.append(stQCRI);
    sbDso.append("</refresh-interval>");
    sbDso.append("</query-cache>");

    sbDso.append("<cursor-cache>");
    sbDso.append("<size>");
    sbDso.append(stCCS);
    sbDso.append("</size>");
    sbDso.append("<refresh-interval>");
    sbDso.append(stCCRI);
    sbDso.append("</refresh-interval>");
    sbDso.append("</cursor-cache>");

    // Auditing enabled, append audit information
    if ("on".equalsIgnoreCase(audit)) {
      sbDso.append(auditInfo);
    }

    sbDso.append("</dso>");

    sbDso.append("</configuration>");

    return sbDso.toString();
  }

  /**
   * Adds the attributes and their values in the generation of DSO string
   * 
   * @param name
   * @param value
   * @return attrbute name and attribute value
   */
  private static String addAttribute(String name, String value) {
    // Null values drop the attribute entirely, while empty strings keep it as name="". The value
    // is copied verbatim, so it must already be valid attribute text. For example, ("driver", "X")
    // gives  driver="X".
    return ((value == null) ? "" : (' ' + name + "=\"" + value + '\"'));
  }

  /**
   * Fetches the Value for the given key from the property array of nodes.
   * 
   * @param iPropertyNodes
   * @param stKey
   * @return Value for the key
   */
  private static String fetchValueForTheKey(int[] iPropertyNodes, String stKey) {
    String stValue = null;
    if (iPropertyNodes != null && iPropertyNodes.length > 0) {
      // There is no break, so when several properties share the key, the last one wins. The result
      // is null when nothing matches or the match has no <value>.
      for (int i = 0; i < iPropertyNodes.length; i++) {
        int iKeyNode = Find.firstMatch(iPropertyNodes[i], "?<key>");
        if (iKeyNode > 0) {
          String stKeyNodeText = Node.getDataWithDefault(iKeyNode, null);
          if (stKeyNodeText != null && stKeyNodeText.equals(stKey)) {
            int iValueNode = Find.firstMatch(iPropertyNodes[i], "?<value>");
            if (iValueNode > 0){
              stValue = Node.getDataWithDefault(iValueNode, null);
            }
          }
        }
      }
    }
    return stValue;
  }

  /**
   * Fetches the config properties from the config doc and populates a hashtable
   * with the properties
   * 
   * @param configNode
   * @param bsfProperties
   * @throws ConfigurationException
   */
  private void populateBsfproperties(int configNode, Hashtable bsfProperties) {
    int configurationNode = Find.firstMatch(configNode, "?<configuration>");
    boolean rVal = false;
    String rule = FALSE;
    String audit = "off";
    String user = null;
    // Defaults are rule "false", audit "off" and no user. Dedicated elements take precedence over
    // bsf properties.
    int iRuleEnabled = Find.firstMatch(configurationNode, "?<ruleEnabled>");
    if (iRuleEnabled > 0) {
      rule = Node.getDataWithDefault(iRuleEnabled, FALSE);
    }
    int iAuditEnabled = Find.firstMatch(configurationNode, "?<auditEnabled>");
    if (iAuditEnabled > 0) {
      audit = Node.getDataWithDefault(iAuditEnabled, "off");
    } else {
      String stValue = fetchValueForTheKey(Find.match(configurationNode, "?<bsf><property>"),
          BSF_AUDIT);
      if (stValue != null) {
        audit = stValue;
      }
    }
    int iBsfUser = Find.firstMatch(configurationNode, "?<bsfuser>");
    if (iBsfUser > 0) {
      user = Node.getDataWithDefault(iBsfUser, null);
    } else {
      user = fetchValueForTheKey(Find.match(configurationNode, "?<bsf><property>"), BSF_USER);
    }
    bsfProperties.put(RULE_ENABLED, rule);
    bsfProperties.put(BSF_AUDIT, audit);
    if (user != null) {
      bsfProperties.put(BSF_USER, user);
    }
    // initializeEIS defaults to false, and initializeDB defaults to true when the element is
    // absent.
    String eis = Node.getDataElement(configurationNode, INITIALIZE_E_I_S, FALSE);
    bsfProperties.put(INITIALIZE_E_I_S, eis);
    String db = Node.getDataElement(configurationNode, INITIALIZE_D_B, TRUE);
    bsfProperties.put(INITIALIZE_D_B, db);
    // When the DB is not initialized, the remaining properties are not read at all.
    if (!db.equalsIgnoreCase(TRUE)) {
      return;
    }
    
    // When any component is present, the connection pool settings come from it, and the
    // <bsf><property> list is ignored.
    if (isJMXEnabledFormat(configNode, bsfProperties)) {
      populateBsfpropertiesFromJMXEnabledFormat(configNode, bsfProperties);
      return;
    }

    int propEntryNodeArr[] = Find.match(configNode, "?<bsf><property>");
    if (propEntryNodeArr != null && propEntryNodeArr.length > 0) {
      for (int i = 0; i < propEntryNodeArr.length; i++) {
        String propKey = Node.getData(Find.firstMatch(propEntryNodeArr[i], PROP_KEY_PATTERN));
        String propValue = null;
        // These keys were already resolved above, possibly from the dedicated
        // <auditEnabled>/<bsfuser> elements, and must not be overwritten.
        if (propKey.equalsIgnoreCase(BSF_AUDIT) || propKey.equalsIgnoreCase(BSF_USER)) {
          // Already handled the case.
          continue;
        }
        if (!propKey.equalsIgnoreCase("bsf.auditinfo")) {
          propValue = Node.getData(Find.firstMatch(propEntryNodeArr[i], PROP_VALUE_PATTERN));
        } else {
          // The audit information is kept as serialized XML so makeDSO can append it inside <dso>.
          String auditStr = Node.writeToString(Find.firstMatch(propEntryNodeArr[i],
              "<property><value><auditinfo>"), true);
          propValue = auditStr;
          if (Spy.active) {
            Spy.send("BSF", "Audit Information : " + auditStr);
          }
        }
        bsfProperties.put(propKey, propValue);
        // Parsing bsf.debug switches BSF debugging immediately as a side effect.
        if (("bsf.debug").equals(propKey)) {
          BSF.debug(Boolean.parseBoolean(propValue));
        }
        rVal = true;
      }
    } else {
      // A configuration that initializes the DB but has no bsf properties is rejected.
      // _handleConfiguration rethrows this exception unchanged.
      rVal = false;
      ConfigurationException exception = new ConfigurationException("Configuration Failure");
      exception.setLocalizableMessage(WsAppServerAlertMessages.CONFIGURATION_FAILURE,
          "Failed to read configuration");
      throw exception;
    }
  }

  /**
   * This method performs the base64 encoding of the given string.
   * 
   * @param contentString
   * @return base64 encoded string
   */
  private static String getEncodedString(String contentString) {
    try {
      // Encoding uses MIME Base64 with 76-character lines split by '\n'. Characters outside
      // ISO-8859-1 become '?' before encoding. For example, "secret" becomes "c2VjcmV0".
      Base64.Encoder enc = Base64.getMimeEncoder(76, new byte[] { '\n' });
      // Base64 encode the contents
      contentString = enc.encodeToString(contentString.getBytes("ISO8859_1"));
    } catch (UnsupportedEncodingException e) {
      // ISO8859_1 is a standard, we don't expect an exception.
    }
    return contentString.trim();
  }

  /**
   * This method returns the property value for a given property name.
   * 
   * @param configuration
   * @param property
   * @return property value
   */
  public static String getBsfProperty(int configuration, String property) {
    String valuePath = "";
    String value = null;
    // value path is differentialted based on the property name.
    if (property.equalsIgnoreCase("bsf.onbsfconnector")) {
      // bsf.onbsfconnector is first taken from <customInitializer>, and falls back to the bsf
      // property list.
      valuePath = "?<customInitializer>";
      value = Node.getDataWithDefault(Find.firstMatch(configuration, valuePath), null);
    }
    if (value == null) {
      // For "bsf.user" the path is ?<bsf><property><key>"bsf.user".parent.parent<property><value>.
      // The result is null when no such property exists.
      valuePath = "?<bsf>" + PROP_KEY_PATTERN + "\"" + property + "\".parent" + ".parent"
          + PROP_VALUE_PATTERN;
      value = Node.getDataWithDefault(Find.firstMatch(configuration, valuePath), null);
    }
    return value;
  }

  /**
   * This method checks whether the configruation is in JMX eabled format.
   * 
   * @param configNode
   * @param bsfProperties
   * @return true, if the configuration is JMX enabled.
   */
  private boolean isJMXEnabledFormat(int configNode, Hashtable bsfProperties) {
    boolean rVal = false;
    int iComponent = Find.firstMatch(configNode, JMX_ENABLES_FORMAT);
    if (iComponent > 0) {
      rVal = true;
      // This flag is only ever set to true here and is never reset for this instance.
      isJMXEnabledFormat = true;
    }
    return rVal;
  }

  /**
   * Indicates whether JMX is enabled or not.
   * 
   * @return true, if JMX is enabled.
   */
  public boolean _isJMXEnabled() {
    return isJMXEnabledFormat;
  }

  /**
   * Populates the properties from the connection pool component of a JMX
   * enabled configuration.
   * 
   * @param configNode
   * @param bsfProperties
   */
  private void populateBsfpropertiesFromJMXEnabledFormat(int configNode, Hashtable bsfProperties) {
    int[] componentNodes = Find.match(configNode, JMX_ENABLES_FORMAT);
    String connectionPoolName = getConnectionPoolName();
    // This uses the same fallback name as the constructor, for a Config built without one.
    if (connectionPoolName == null) {
      connectionPoolName = "WS-AppServerConnectionPool";
    }
    // The result is 0 when no component carries that name.
    int conPoolComponentNode = getComponentNode(connectionPoolName, componentNodes);
    String dbdatasource = Node.getDataElement(conPoolComponentNode, "server", "");
    bsfProperties.put("bsf.dbdatasource", dbdatasource);
    // User, password, driver, JDBC driver and connection string are stored only when present, so
    // makeDSO omits their attributes otherwise.
    String user = Node.getDataElement(conPoolComponentNode, "userName", null);
    if (user != null) {
      bsfProperties.put("bsf.dbuser", user);
    }
    String password = Node.getDataElement(conPoolComponentNode, "password", null);
    if (password != null) {
      bsfProperties.put("bsf.dbpassword", password);
    }
    String defaultDB = Node.getDataElement(conPoolComponentNode, "defaultDatabase", "");
    bsfProperties.put("bsf.defaultDB", defaultDB);
    // Defaults are 3 read and 7 write connections, cache sizes of 50 and refresh intervals of
    // 3600.
    String readconnections = Node.getDataElement(conPoolComponentNode, "maximumReadConnections",
        "3");
    bsfProperties.put("bsf.readconnections", readconnections);
    String updateconnections = Node.getDataElement(conPoolComponentNode,
        "maximumWriteConnections", "7");
    bsfProperties.put("bsf.updateconnections", updateconnections);
    String querycachesize = Node.getDataElement(conPoolComponentNode, "queryCacheSize", "50");
    bsfProperties.put("bsf.querycachesize", querycachesize);
    String querycacheRefInterval = Node.getDataElement(conPoolComponentNode,
        "queryCacheRefreshInterval", "3600");
    bsfProperties.put("bsf.querycacheRefInterval", querycacheRefInterval);
    String cursorcachesize = Node.getDataElement(conPoolComponentNode, "cursorCacheSize", "50");
    bsfProperties.put("bsf.cursorcachesize", cursorcachesize);
    String cursorcacheRefInterval = Node.getDataElement(conPoolComponentNode,
        "cursorCacheRefreshInterval", "3600");
    bsfProperties.put("bsf.cursorcacheRefInterval", cursorcacheRefInterval);
    String XQYDBdriver = Node.getDataElement(conPoolComponentNode, "driverName", null);
    if (XQYDBdriver != null) {
      bsfProperties.put("bsf.XQYDBdriver", XQYDBdriver);
    }
    String provider = Node.getDataElement(conPoolComponentNode, "provider", "");
    if (provider != null) {
      bsfProperties.put("bsf.dbprovider", provider);
    }
    String jdbcDriver = Node.getDataElement(conPoolComponentNode, "jdbcDriver", null);
    if (jdbcDriver != null) {
      bsfProperties.put("bsf.jdbcDriver", jdbcDriver);
    }
    String connectionString = Node.getDataElement(conPoolComponentNode, "connectionString", null);
    if (connectionString != null) {
      bsfProperties.put("bsf.connectionString", connectionString);
    }
    String xmlencoding = Node.getDataElement(conPoolComponentNode, "xmlEncoding", "");
    bsfProperties.put("bsf.xmlencoding", xmlencoding);
	String multibyte = Node.getDataElement(conPoolComponentNode, "multibyte", "true");
    bsfProperties.put("bsf.multibyte", multibyte);
    
    String auditinfo = Node.getDataElement(conPoolComponentNode, "auditInfo", "<auditinfo/>");
    bsfProperties.put("bsf.auditinfo", auditinfo);
  }

  /**
   * 
   * @param componentName
   * @param componentNodes
   * @return componentNode
   */
  private static int getComponentNode(String componentName, int[] componentNodes) {
    for (int i = 0; i < componentNodes.length; i++) {
      // Names are compared exactly, and the first component with that name wins.
      if (Node.getAttribute(componentNodes[i], "name").equals(componentName)) {
        return componentNodes[i];
      }
    }
    return 0;
  }

  /**
   * 
   * @return ruleEnabled
   */
  public boolean _isRuleEnabled() {
    return ruleEnabled;
  }

  /**
   * This method registers the listener.
   * 
   * @param listener
   */
  public void _registerTransactionConstraintListener(ITransactionConstraintListener listener) {
    if (listener != null) {
      // The listener is added only when it is not already in the list. Another instance of the
      // same class is still added, because alreadyRegistered is only consulted when contains is
      // true, and then it is always true.
      if (!m_transactionConstraintListeners.contains(listener)
          || !alreadyRegistered(m_transactionConstraintListeners, listener.getClass()))
        m_transactionConstraintListeners.addElement(listener);
    }
  }

  /**
   * This method checks whether the class type is already registered.
   * 
   * @param listeners
   * @param aClass
   * @return boolean
   */
  private boolean alreadyRegistered(Vector listeners, Class aClass) {
    Enumeration lEnum = listeners.elements();
    Object o;

    if (lEnum != null) {
      while (lEnum.hasMoreElements()) {
        o = lEnum.nextElement();
        // This is true when a registered listener's class is aClass or one of its superclasses.
        if (o.getClass().isAssignableFrom(aClass))
          return true;
      }
    }
    return false;
  }

  /**
   * This method unregisters the listener.
   * 
   * @param listener
   */
  public void _unregisterTransactionConstraintListener(ITransactionConstraintListener listener) {
    // Only the first equal occurrence is removed, and nothing happens when the listener is absent.
    m_transactionConstraintListeners.removeElement(listener);
  }

  /**
   * This method retrieves the transaction constraint listeners.
   * 
   * @return Transactin constraint listeners
   */
  public Enumeration<ITransactionConstraintListener> _getTransactionConstraintListeners() {
    return m_transactionConstraintListeners.elements();
  }

};
