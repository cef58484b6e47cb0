package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.query.xqy.XqyConnectionPoolManager;
import com.melvirel.cpc.bsf.query.xqy.XqyException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;

/**
 * Implementation of WSAppServer Data Definition Language Statement
 *
 */
public class DDLStatement
{

    private String _statement = null;

    private static final String IMPLEMENTATION = "implementation";

    private static final String META = "metadata";

    /**
     * DDL Statement Constructor
     * @param statement DDL statement.
     *
     */
    public DDLStatement(String statement)
    {
        _statement = statement;
    }

    /**
     * Execute DDL Statement.
     *
     * @return true, if succeeded.
     * @throws XqyException
     *
     */
    public boolean execute() throws XqyException
    {
        // Null and empty statements are rejected before the handler is reached. Whitespace-only
        // text is passed through.
        if(_statement == null || "".equals(_statement))
        {
            XqyException exception = new XqyException("DDL statement not provided");
            exception.setLocalizableMessage(WsAppServerAlertMessages.DDL_STATEMENT_NOT_PROVIDED);
            throw exception;
        }

        return BSF.getMyContext().getObjectManager().getXqyHandler().execute(this);
    }

    /**
     * Execute DDL Statement.
     *
     * @param resetConnectionPool whether the connection pool is reset after a successful execution.
     * @return true, if succeeded.
     * @throws XqyException
     *
     */
    public boolean execute(boolean resetConnectionPool) throws XqyException
    {
        if(_statement == null || "".equals(_statement))
        {
            XqyException exception = new XqyException("DDL statement not provided");
            exception.setLocalizableMessage(WsAppServerAlertMessages.DDL_STATEMENT_NOT_PROVIDED);
            throw exception;
        }
	BusObjectManager objectManager = BSF.getMyContext().getObjectManager();
        boolean result = objectManager.getXqyHandler().execute(this);
        // The pool is reset only after a successful execution that asked for it. A false result
        // returns without a reset.
        if(result && resetConnectionPool)
        {
           Config config = objectManager.getConfiguration();
       	   String stDso = config.getDSO();
           Document documentObject = BSF.getXMLDocument();
            try
            {
                // The pool is rebuilt from the DSO configuration parsed into a node of the shared
                // BSF document.
                XqyConnectionPoolManager.reset(documentObject.parseString(stDso));
            }
            catch(Exception exception)
            {
                // The DDL has already run at this point, so this error reports only the failed
                // refresh, not a failed statement.
                XqyException xqyexception = new XqyException("DDL Command succeeded but Cache Refresh Failed " + exception.toString());
                xqyexception.setLocalizableMessage(WsAppServerAlertMessages.DDL_STATEMENT_SUCCEEDED_BUT_CACHE_REFRESH_FAILED, exception.toString());
                throw xqyexception;
            }
        }
	return result;
    }


    /**
     * Convert the DDL Statement(in metadata node) to XqyNode
     * 
     * @return # pointer to the ddl xml node
     *
     */
    public int toXqyNode()
    {
        // 0 is returned as "no node" for a null or empty statement, so callers must check for it.
        if (_statement == null || "".equals(_statement))
            return 0;

        Document doc = BSF.getXMLDocument();
        int ddlNode = doc.createElement(IMPLEMENTATION);
        // The result has the shape implementation/metadata, with the statement as the metadata
        // text.
        doc.createTextElement(META, _statement, ddlNode);
        return ddlNode;
    }

}
