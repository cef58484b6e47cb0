package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerException;
import com.melvirel.cpc.bsf.cache.CachedReflection;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.util.BSFAlertDefinitions;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.wrac.BsfClassLoader;
import com.eibus.connector.nom.Connector;
import com.eibus.localization.ILocalizableString;
import com.eibus.management.IManagedComponent;
import com.eibus.soap.ApplicationConnector;
import com.eibus.soap.ApplicationTransaction;
import com.eibus.soap.Processor;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;

/**
 * Application connector responsible for the life cycle management of the
 * JVM. CPC receives all the SOAP messages and invokes the BSF methods.
 *
 *
 */
public class BsfConnector extends ApplicationConnector
{

    /////////////////////////////////////////////////////////
    // Data members
    /////////////////////////////////////////////////////////

    private static com.eibus.util.logger.MelvirelLogger Logger = com.eibus.util.logger.MelvirelLogger.getMelvirelLogger(BsfConnector.class);


    /** The name of the SOAP processor this connector is attached to. */
    public String stSOAPPocessorName = null;

    /**
     * These static fields are overwritten by every open. If several connectors share one class
     * loader, the fields hold the values of the last processor opened.
     */
    public static Document SUPER_DOC;

    /** Connector that this object uses */
    public static Connector oConnector;

    /** this managed component is the Worker Connector Manageable object */
    private IManagedComponent WSAppSManagedComponent;

    /** onBsfConnector handler **/
    private IOnBsfConnector m_onBsfConnector = null;

    /** BSF property holding the class name of the onBsfConnector handler. */
    private static final String ON_BSF_CONNECTOR = "bsf.onbsfconnector";

    public static com.eibus.soap.Processor PROCESSOR ;

    /** class name for EIS process class */
    private static final String CCF_PROCESS = "com.melvirel.ccf.Process";
    
    /** EIS process object serving target EIS server id */
    private IProcess ccfProcess = null;
    
    /** Class loader to be used while initializing BSF Objects. */
    private static BsfClassLoader currentClassLoader;
   
    
    /**
     * BSF Configuration Object
     */
    private Config _configuration;


    /////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////

    public void open( com.eibus.soap.Processor processor )
    {
      try
      {
        super.open(processor);
        PROCESSOR = processor;
        oConnector = processor.getConnector();
        stSOAPPocessorName = oConnector.getMiddleware().getName();
        // SUPER_DOC must be assigned before Config.getDefaultConfig(SUPER_DOC) is called below.
        SUPER_DOC = Connector.getInstance(stSOAPPocessorName ).getDocument();    
        // Get a new ClassLoaded to be used with BSF objects.
        // On a reload a new class loader will be 
        // created to reset all static variables.
        initializeClassLoader();
        //  Create managedObject for the WSAppS connector.
        WSAppSManagedComponent = getManagedComponent();
        
        // initialize BSF's configuration parameters
        _configuration = Config._createInstance( WSAppSManagedComponent
            						,"WS-AppServerConnectionPool" 
            						, getConfiguration()
            						, true 
            						);
        // The handler runs after _configuration is created, so its onOpenConnector can already
        // call getConfigObject.
        handleOnOpenProcessor(getConfiguration());
        
        if (Config.getDefaultConfig(SUPER_DOC)._eisEnabled())
        {
          // The EIS process class is loaded by name only when EIS is enabled, so otherwise it does
          // not need to be present. A load failure ends in the IllegalStateException below.
          ccfProcess = (IProcess)Class.forName(CCF_PROCESS).newInstance();
        }               
      }
      catch(IllegalStateException ise)
      {
          if (Logger.isEnabled(Severity.ERROR))
          {
          	Logger.log(Severity.ERROR, ise);
          }
          // This is rethrown unchanged so that the generic Exception catch does not wrap it again.
          throw ise;
      }
      catch(Exception e)
      {
          if (Logger.isEnabled(Severity.ERROR))
          {
          	Logger.log(Severity.ERROR, e);
          }          
          if (BSF.debug())
          {
            e.printStackTrace();
          }
          // Only the text of e goes into the message, and e is not attached as the cause.
          throw new IllegalStateException("Exception occured during BSF service boot: " + e);
      }
    }

    public Config getConfigObject()
    {
      return _configuration;
    }
    
    /**
     * This method returns the EIS process object
     * @return
     */
    public IProcess _getEISProcessObject()
    {
      return ccfProcess;
    }
        
    /**
     * Create a new application transaction.
     *
     * @param   sTransaction  The SOAP transaction.
     * @return  The application transaction derived from the SOAP transaction.
     */
    public ApplicationTransaction createTransaction(SOAPTransaction sTransaction)
    {
        // Each transaction takes the class loader that is current when it is created. After
        // reloadCurrentClassLoader, new transactions use the new loader while running ones keep
        // the old one.
        return new WSAppServerTransaction(this, getCurrentClassLoader());
    }

    public void close( com.eibus.soap.Processor processor )
    {
        // first call close on the onBsfConnector handler, then let the superclass do whatever cleanup needs to happen
      handleOnCloseProcessor(getConfiguration());
      ConnectorFrameworks.closeCCF();
      super.close(processor);
    }

    /**
     * This connector always accepts a document per thread.
     */
    public boolean readyForDocPerThread()
    {
        return true;

    }

    private void handleOnOpenProcessor(int configuration
                                      ) throws
                                        ClassNotFoundException ,
                                        InstantiationException ,
                                        IllegalAccessException ,
                                        ClassCastException ,
                                        com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException
    {
        String handlerClass = null;
        handlerClass = Config.getBsfProperty(configuration,ON_BSF_CONNECTOR);

        if( Logger.isEnabled(Severity.INFO) )
        {
          Logger.log(Severity.INFO, "handlerClass : " + handlerClass);
        } 
        // A missing or empty property means no handler. m_onBsfConnector then stays null, and
        // close skips it.
        if (  handlerClass != null && handlerClass.length() > 0)
        { 
            try
            {
                CachedReflection cachedReflection = CachedReflection.getInstance();
                // set proper alert definition - alerts are thrown in getClassObject when class is not
                // found for some reason
                cachedReflection.setAlertDefinition(BSFAlertDefinitions.MELVIREL_ORC_2003);

                // create instance
                Class clazz = cachedReflection.getClassObject(handlerClass).getKlas();
                // This needs an accessible no-argument constructor. A class that does not
                // implement IOnBsfConnector fails the cast and goes to the ClassCastException
                // branch.
                this.m_onBsfConnector  = (IOnBsfConnector)clazz.newInstance();

                // The field is assigned before this call. If onOpenConnector fails, close will
                // still call onCloseConnector on the same handler.
                this.m_onBsfConnector.onOpenConnector(this);
            }
            catch(WSAppServerException e)
            {
              // Exceptions thrown inside these catch blocks are not caught by the later sibling
              // catches. They reach open, where they are wrapped in an IllegalStateException.
              throw new ClassNotFoundException("Could not find class '" + handlerClass + "' for action onOpenProcessor.");
            }
            catch(InstantiationException e)
            {
              throw new InstantiationException("Could not create instance of class '" + handlerClass + "' for action onOpenProcessor.");
            }
            catch( IllegalAccessException e)
            {
              throw new IllegalAccessException("Could not create instance of class '" + handlerClass + "' for action onOpenProcessor.");
            }
            catch(ClassCastException e)
            {
              throw new ClassCastException("Class '" + handlerClass + "' does not implement interface.");
            }
            catch( Throwable t )
            {
              // This must stay last, or it would shadow the specific catches. It also catches
              // failures thrown by onOpenConnector.
              if (Logger.isEnabled(Severity.ERROR))
              {
            	  Logger.log(Severity.ERROR, t.getMessage());
              }
              throw new com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException("Exception occurred during action onOpenProcessor in class '" + handlerClass + "'",t);
            }
        }
    }
     private void handleOnCloseProcessor(int configuration)
     {
        // Failures in the handler are only logged, so close still goes on to close CCF and then
        // the superclass.
        if ( m_onBsfConnector != null )
        {
            try
            {
                this.m_onBsfConnector.onCloseConnector(this);
            }
            catch( Throwable t )
            {
              if (Logger.isEnabled(Severity.ERROR))
              {
                  Logger.log(Severity.ERROR, t.getMessage());
            	  Logger.log(Severity.ERROR,"Exception occurred during action onCloseProcessor");
              }
            }
        }
     }

  /**
   * Returns the SOAP Processor name
   * @return name of the SOAPProcessor
   */
  public String getSOAPProcessorName() {
    return stSOAPPocessorName;
  }

  /**
   * Returns the onBsfConnector handler
   * @return the handler, or null if none is configured
   */
  public IOnBsfConnector getOnBsfConnector(){
    return m_onBsfConnector;
  }
  
  /**
   * This method is used by all the sub-components of the connector to create ApplicationComponents and
   * add them below the device component. Subclasses should use this method to correctly create
   * components below the device component. The mBeans are created with the local manageable object
   * as a parent. The mbeans are then added to the local managegd object.
   *
   * @param mbnName
   *          The name of the mbean.
   * @param mbnDescription
   *          The description of the mbean.
   * @param mbean
   *          The MBean itself that should be registered.
   * @return A component that can be used to register the mbean with the WCM.
   */
  public IManagedComponent createManagedApplicationComponent(String mbnName,
      ILocalizableString mbnDescription, Object mbean) {
    Config config = _configuration ;
    return Config._getApplicationManagedComponent().createSubComponent(mbnName, 
                                                              mbnName, mbnDescription, mbean);
  }

  /**
   *
   * @return The name of the managed component.
   */
  protected String getManagementName()
  {
    return "WS-AppServer";
  }

  /**
   *
   * @return The description of the managed component.
   */
  protected ILocalizableString getManagementDescription()
  {
    return WsAppServerAlertMessages.WSAPPS_CONNECTOR_DESCRIPTION;
  }
  
  /**
   *  Create the object of the BSF class loader.
   */  
  private synchronized void initializeClassLoader()
  {
    try
    {
      // The parent is the context class loader of the thread calling open. A failure is only
      // logged, which leaves the previous loader, or null on the first open, for
      // createTransaction.
      currentClassLoader = new BsfClassLoader(Thread.currentThread().getContextClassLoader());
    }
    catch(Exception ex)
    {
      if (Logger.isEnabled(Severity.ERROR)) 
      	Logger.log(Severity.ERROR, ex);
    }
  }
  
  /**
   *  Retrieves the current class loader for this connector
   */
  private synchronized BsfClassLoader getCurrentClassLoader()
  { 
    // This is synchronized with reloadCurrentClassLoader, so readers see the replaced loader.
    return currentClassLoader;
  }
  
  
  /**
   * This method is used to reload the BSF interpreter. All static variables
   * have to be reset and the JRE's class cache has to be cleared. To do
   * this, we create a new BsfClassLoader with the parent of this connector 
   * container and use this new class loader to create all new objects. 
   * BSF should not contain any static variables, because these values can 
   * not be reseted. 
   */
  public synchronized void reloadCurrentClassLoader()
  {
      // create a new class loader
      currentClassLoader = new BsfClassLoader(currentClassLoader.getParent());
      
      // remove all class files from cache
      ClassRegistry.reload();
      // The reflection cache is cleared as well, so later lookups resolve classes again instead of
      // reusing ones found before the reload.
      CachedReflection cachedReflection = CachedReflection.getInstance();
      // clear class cache from cachedReflection
      cachedReflection.clearClassCache();
  }
  


}
