package com.melvirel.cpc.bsf.query.xqy;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.exception.ConfigurationException;
import com.melvirel.cpc.bsf.busobject.exception.QueryDefinitionException;
import com.melvirel.cpc.bsf.busobject.exception.QueryException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * Executes XQY queries built from query objects.
 */
public class XqyQueryHandler
{
	/**
     * Class logger.
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(XqyQueryHandler.class);

	/**
	 * DOM Document.
	 */
	private Document m_document;
	/**
	 * Wrapped XQY connection.
	 */
	private XqyConnection m_connection;

	/**
	 * Toggles tracing of a whole request on the terminal (System.out).
	 */
	public static boolean traceRequest = false;

	/**
	 * Toggles tracing of a whole response on the terminal (System.out).
	 */
	public static boolean traceResponse = false;

	/**
	 * Constructor. Opens an XQY connection using the DSO node of the given configuration.
	 *
	 * @param configuration Configuration object to connect to database.
	 */
	public XqyQueryHandler(Config configuration)
	{
		// Create a new document
		m_document = BSF.getXMLDocument();
		int dso = 0;
		try
		{
			// The DSO node comes from the configuration; any failure is logged and rethrown as a
			// ConfigurationException.
			dso = configuration._getDSONode();
		}
		catch (Throwable t)
		{
			if (Logger.isEnabled(Severity.ERROR))
			{
				Logger.log(Severity.ERROR, "Parsing DSO failed (" + configuration.getDSO() + ")");
			}
			ConfigurationException exception = new ConfigurationException("Parsing DSO failed (" + 
						configuration.getDSO() + ")", t);
			exception.setLocalizableMessage(WsAppServerAlertMessages.PARSING_DSO_FAILED,
					configuration.getDSO(), t.toString());
			throw exception;
		}

		m_connection = new XqyConnection(dso);
	}

	/**
	 * Executes the given queryObject via the XQY connection and returns the result of the query.
	 *
	 * @param queryObject Contains the query which should be executed.
	 * @return The result of the query.
	 */
	public int query(BusObjectManager bom, QueryObject queryObject, AccessControlObject acl) 
	{
		// Returns the query node, which holds the result after the call; the caller owns it.
		return queryInternal( bom, makeXMLFromQueryObject(queryObject), acl);
	}


	/**
	 * Executes the given validate document.
	 * 
	 * @param iValidate a <validate> element
	 */
	public int validateQuery( int iValidate, AccessControlObject acl )
	{
		return(m_connection.validateQuery(iValidate, acl));
	}

	/**
	 * Executes the given metadata document.
	 * 
	 * @param iMetadata a <metadata> element
	 */
	public int getMetaData( int iMetadata, AccessControlObject acl )
	{
		return(m_connection.getMetaData(iMetadata, acl));
	}

	/**
	 * Builds a query XML tree from the query object.
	 *
	 * @param queryObject Contains the query which should be executed.
	 */
	private int makeXMLFromQueryObject(QueryObject queryObject) 
	{

		String queryString = XqyQueryBuilder.makeXqyQuery(queryObject);

		int queryXml = 0;
		try 
		{
			queryXml = m_document.parseString(queryString);
		}
		catch (Throwable t) 
		{
			if (Logger.isEnabled(Severity.INFO)) 
			{
				Logger.log(Severity.INFO,  "Parsing Query failed (" + queryString + ")");
			}
			QueryDefinitionException exception = new QueryDefinitionException("Parsing Query failed (" + 
						queryString + ")", t);
			exception.setLocalizableMessage(WsAppServerAlertMessages.PARSING_QUERY_FAILED,
					queryString, t.toString());
			throw exception;
		}

		if (Logger.isEnabled(Severity.INFO)) 
		{
			Logger.log(Severity.INFO,  "QueryXML : " + Node.writeToString(queryXml, true));
		}
		return queryXml;
	}

	private int queryInternal( BusObjectManager bom, int queryNode, AccessControlObject acl)
	{		
		// This runs before tracing and logging, so both show the request as it is sent.
		addAdditionalDataToTheQueryRequest( bom, queryNode );

		if( traceRequest )
		{
			System.out.println( formatRequest( queryNode ));
		}

		if( Logger.isEnabled( Severity.INFO ) )
			Logger.log( Severity.INFO,  "Query node = " + formatRequest( queryNode ) );


		int iResult = 0;
		// If the manager's update handler already has an XQY connection, the query runs on that
		// connection instead of the one opened in the constructor. The swap is kept for later
		// calls and for release().
		XqyConnection xqyConnection = getOpenXqyConnection( bom );
		if( xqyConnection != null && m_connection != xqyConnection )
		{
			m_connection = xqyConnection;
		}

		// Only the first child of the dataset, the constructor, is passed. The result is written
		// into the same tree, which is why the root is logged.
		iResult = m_connection.query( Node.getFirstChildElement( queryNode ), acl );


		if (Logger.isEnabled(Severity.INFO))
		{
			Logger.log( Severity.INFO,  "XqyQuery Result = " + Node.writeToString( Node.getRoot(queryNode), true));
		}

		// Handle the response
		if (traceResponse)
		{
            System.out.println("XqyQuery Result = " + Node.writeToString( Node.getRoot(queryNode), true));
		}

		// A negative result means the query failed.
		if( iResult < 0) 
		{
			QueryException ex = new QueryException("Query failed");
            ex.setLocalizableMessage(WsAppServerAlertMessages.QUERY_FAILED);
			// Error nodes are unlinked before the query node is deleted, so the handles kept in
			// the exception stay valid.
			int[] errors = Find.match(queryNode, "<dataset><error>");
			int length = errors.length;
			if (length > 0)
			{
				Node.unlink(errors[0], errors[length-1]);
			}
			ex.addError(errors);
			
			// Also collect <error> elements following the query node
			for(int node = Node.getNextElement(queryNode); node!=0; node = Node.getNextElement(node))
			{
				if("error".equals(Node.getName(node)))
				{
					Node.unlink(node);
					ex.addError( node );
				}
			}
			Node.delete(queryNode);
			throw ex;
		}
		return queryNode;
	}		


	private void addAdditionalDataToTheQueryRequest( BusObjectManager bom, int queryNode )
	{
		// The manager must not be null.
		if( bom.getPreserveSpace() )
		{
			int constructorNode = Find.firstMatch( queryNode, "?<constructor>");
			Node.setAttribute(constructorNode, "preserveSpace", "true");
		}
	}


	private String formatRequest( int queryNode )
	{
		// This builds, for example, "\nQuery:\nselect 1\n   p1 = 'x'\n"; a missing query element
		// prints "query missing".
		int constructorNode = Find.firstMatch( queryNode, "?<constructor>");
		String queryText = "\nQuery:\n" + Node.getDataElement(constructorNode, "query", "query missing");
		int param = Find.firstMatch( constructorNode, "fChild<parameters>" );
		for (param = Node.getFirstElement( param ); param != 0; param = Node.getNextElement( param )) 
		{
			queryText += "\n   " + Node.getName( param ) + " = '" + Node.getData(param) + "'";
		}

		queryText += "\n";

		return queryText;
	}


	public void release() 
	{
		m_connection.release();
	}

    private XqyConnection getOpenXqyConnection( BusObjectManager bom )
    {
		try
		{
			// A null anywhere in the chain means there is no open connection, and null is
			// returned.
			return bom.getUpdateHandler().getXqyUpdateHandler().getXqyConnection();
		}
		catch( NullPointerException e )
		{
			return null;
		}
    }
}
