package com.melvirel.cpc.bsf.query.xqy;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.DDLStatement;
import com.melvirel.cpc.bsf.busobject.StoredProcedure;
import com.melvirel.cpc.bsf.busobject.exception.ConfigurationException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * Executes DDL statements and stored procedures via the XQY interface.
 */
public class XqyHandler
{
	/**
	 * DOM Document.
	 */
	protected Document m_document;
	/**
	 * Wrapped XQY connection.
	 */
	protected XqyConnection m_connection;

	/**
	 * Flag for tracing a whole request on the terminal (System.out).
	 */
	public static boolean traceRequest = false;

	/**
	 * Flag for tracing a whole response on the terminal (System.out).
	 */
	public static boolean traceResponse = false;

	/**
	 * Constructor. Opens an XQY connection using the DSO of the given configuration.
	 *
	 * @param configuration Configuration object to connect to database.
	 */
	public XqyHandler(Config configuration)
	{
		// Create a new document
		m_document = BSF.getXMLDocument();
		int dso = 0;

		try
		{
			// The DSO text is parsed into this handler's document. Any failure becomes a
			// ConfigurationException that carries the DSO text and the cause.
			dso = m_document.parseString(configuration.getDSO());
		}
		catch (Throwable t)
		{
			ConfigurationException exception = new ConfigurationException("Parsing DSO failed (" + 
						configuration.getDSO() + ")", t);
			exception.setLocalizableMessage(WsAppServerAlertMessages.PARSING_DSO_FAILED,
					configuration.getDSO(), t.toString());
			throw exception;
		}

		// The parsed node is deleted only after the connection has been built from it.
		m_connection = new XqyConnection(dso);
		// Delete the node

		Node.delete(dso);
	}

	/**
	 * Executes a XQuerey DDL input statement via the XQY interface.
	 *
	 * @param ddlStatement DDLStatement that executed the DDL op.
	 */
	public boolean execute( DDLStatement ddlStatement )
		throws XqyException 
	{
		// feed query to XQY and return results	

		int xqyReqNode = ddlStatement.toXqyNode();
		// toXqyNode returns 0 when the statement cannot produce a request.
		if( xqyReqNode == 0 ) 
		{
			throw new XqyException("Invalid state for xqy ddl statement call");
		}

		// Success means executeDDL returned 0; any other value gives false rather than an
		// exception.
		return(  m_connection.executeDDL(xqyReqNode, true  ) == 0 ?  true : false );
	}

	/**
	 * Executes a stored procedure call via the XQY interface.
	 *
	 * @param sp StoredProcedure to execute.
	 * @return XML result of the response.
	 */
	public int execute(StoredProcedure sp, AccessControlObject acl) 
		throws XqyException 
	{
		// feed query to XQY and return results	

		int xqyReqNode = sp.toXqyNode();
		if( xqyReqNode == 0 ) 
		{
			throw new XqyException("Invalid state for xqy procedure call");
		}

           // Only the constructor element is sent. Errors are then looked up on the whole request
           // node, which is also what the caller gets back.
           m_connection.query(
							Find.firstMatch(xqyReqNode, "<><constructor>"), acl);
		m_connection.checkErrors(xqyReqNode,
														"Error while executing stored procedure : " + sp.getName());

		return xqyReqNode;
	}
}
