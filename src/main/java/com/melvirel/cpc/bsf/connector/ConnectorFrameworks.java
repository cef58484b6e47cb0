package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.ccf.CCFException;
import com.melvirel.cpc.bsf.ccf.ICCF;
import com.eibus.management.IManagedComponent;
import com.eibus.xml.nom.Node;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An abstract representation of different types of EIS (MELVIREL system, SAP etc.)
 *
 */
public class ConnectorFrameworks
{
    /**
     * One connector instance per implementation class name, shared by all callers. closeCCF
     * replaces the whole map.
     */
    private static Hashtable ccfs = new Hashtable();
    private final static String EIS = "com.melvirel.ccf.CCF";

    /**
     * Singleton creation of the connector
     * @param className class name of the CCF implementation
     * @throws CCFException exception
     */
    private synchronized static void registerCCF(String className) throws CCFException
    {
        // Stays 0 unless the configuration was cloned below.
        int configurationXML = 0;
        try
        {
            // Rechecked under the class lock, so concurrent getCCF calls that all saw no entry
            // create only one instance.
            if (!ccfs.containsKey(className))
            {
                ICCF ccf = (ICCF) Class.forName(className).newInstance();
                // Falls back to the default configuration. With neither available, registration
                // fails.
                Config conf = ((BSF.getObjectManager()).getConfiguration());
                if (conf == null)
                {
                    conf = Config._getExistingDefaultConfig();
                }

                if (conf == null)
                {
                    throw new WSAppServerRunTimeException("Cannot initialize CCF as Config is null");
                }
                Config config = conf;
                // Prefer the managed component; fall back to a clone of the configuration
                IManagedComponent wsAppServerComponent = Config._getWSAppServerManagedComponent();
                if (wsAppServerComponent != null)
                {
                    ccf.initialize(wsAppServerComponent);
                }
                else
                {
                    // This will clone the configuration
                    configurationXML = Node.clone(conf._getConfiguration(), true);
                    ccf.initialize(configurationXML);
                }
                // Cached only after initialize succeeds. A failure leaves nothing cached, so the
                // next call tries again.
                ccfs.put(className, ccf);
            }
        }
        catch (Exception e)
        {
            // Every failure, including the runtime exception above, surfaces as CCFException. Only
            // the cause's text is kept, not the cause itself.
            throw new CCFException("Failed to register CCF " + e);
        }
        finally
        {
            // The cloned configuration is deleted once the CCF has been initialized
            Node.delete(configurationXML);
        }
    }

    /**
     * register the CCF instance
     * @throws CCFException CCFEXCeption
     */
    public static void registerEIS() throws CCFException
    {
        getEIS(true);
    }

    /**
     * @param className class name of the CCF implementation
     * @param create
     * @return
     * @throws CCFException
     */
    public static ICCF getCCF(String className, boolean create) throws CCFException
    {
        // With create false this returns null for a class that was never registered.
        if (ccfs.get(className) == null && create)
        {
            registerCCF(className);
            return (ICCF) ccfs.get(className);
        }
        return (ICCF) ccfs.get(className);
    }

    /**
     * Get default CCF
     * @param create
     * @return
     * @throws CCFException
     */
    public static ICCF getEIS(boolean create) throws CCFException
    {
        return getCCF(EIS, create);
    }

    /**
     * Close CCF
     */
    public synchronized static void closeCCF()
    {
        Enumeration ccfsEnum = ccfs.elements();
        while (ccfsEnum.hasMoreElements())
        {
            ICCF ccf = (ICCF) ccfsEnum.nextElement();
            ccf.close();
        }
        // If a close throws, the loop stops and the old map, with its already closed entries, is
        // kept.
        ccfs = new Hashtable();
    }
}
