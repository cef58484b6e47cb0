// Stand-in for the host platform's content manager: the base class of the content loaders of an ISV
// package. The host calls load(package, contentItem, logContentItem) on each loader; a loader writes to
// isvpLogger, passes its status on in reusableProperties ("load_status") and reaches the bus through
// the shared connector. main runs one loader from the command line, the way the content manager would.
package com.eibus.contentmanagement;

import com.eibus.connector.nom.Connector;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Properties;

public abstract class ISVContentManager
{
    /** The content manager's bus connector (the same instance that LDAPUtilities uses). */
    protected static Connector connector = Connector.getInstance("ISV Content Manager");

    protected MelvirelLogger isvpLogger = MelvirelLogger.getMelvirelLogger(getClass());

    /** Values passed from loader to loader while one package is loaded, e.g. "load_status". */
    protected Properties reusableProperties = new Properties();

    static
    {
        try
        {
            connector.open();
        }
        catch (Exception e)
        {
            MelvirelLogger.getMelvirelLogger(ISVContentManager.class).log(Severity.ERROR, "Cannot open the bus connector", e);
        }
    }

    public abstract void load(ISVPackage isvPackage, int contentItem, int logContentItem) throws Exception;

    /**
     * Usage: ISVContentManager &lt;loader class&gt; [&lt;content item XML file&gt; [&lt;package name&gt;]].
     * Loads the content item (default: an empty &lt;contentitem/&gt;), calls the loader's load with it and
     * a fresh &lt;log/&gt; element, then prints the log element and "load_status" when they are not empty.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("Usage: java " + ISVContentManager.class.getName()
                + " <loader class> [<content item XML file> [<package name>]]");
            System.exit(2);
        }
        Document document = new Document();
        int contentItem = args.length > 1 ? document.load(args[1]) : document.createElement("contentitem");
        int logContentItem = document.createElement("log");
        ISVContentManager loader = (ISVContentManager) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        loader.load(new ISVPackage(args.length > 2 ? args[2] : args[0]), contentItem, logContentItem);
        if (Node.getFirstChild(logContentItem) != 0)
        {
            System.out.println(Node.writeToString(logContentItem, true));
        }
        Object status = loader.reusableProperties.get("load_status");
        System.out.println(status == null ? "Loaded: " + args[0] : "load_status: " + status);
    }
}
