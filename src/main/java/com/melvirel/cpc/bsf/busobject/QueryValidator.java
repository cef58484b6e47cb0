package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.QueryException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.query.xqy.XqyQueryBuilder;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * This class is used to validate a query.It accepts a query as its constructor argument and creates
 * an QueryObject from it.
 */
public class QueryValidator
{

    /** Creates a private member OF the QueryObject */
    private QueryObject queryObject = null;

    /**
     * The only constructor of this class which accepts query string as an argument and creates a
     * QueryObject from it.
     */
    public QueryValidator(String query)
    {
        queryObject = new QueryObject(query);
    }

    /**
     * This method works same as validate(BusObjectManager bom) using the current
     * BusObjectManager.
     */
    public int validate()
    {
        return validate(BSF.getObjectManager());
    }

    /**
     * This method is used to get the dataset Node and the dataset error and send for appropriate
     * form.
     * 
     * @param bom The BusObjectManager that should be used.
     */

    public int validate(BusObjectManager bom)
    {
        String error = null;
        if (bom == null)
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException(
                "BusObjectManager Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE,
                "BusObjectManager");
            throw exception;
        }
        int validateNode = XqyQueryBuilder.makeValidateQuery(queryObject);
        // The validate node is built inside a dataset node. Its parent is kept to collect errors
        // and is deleted on both paths.
        int dataSetNode = Node.getParent(validateNode);
        int res = queryObject.validateQuery(validateNode);
        // A negative result means validation failed.
        if (res < 0)
        {
            QueryException ex = new QueryException("Query Validation failed");
            ex.setLocalizableMessage(WsAppServerAlertMessages.VALIDATE_QUERY_FAILED);


            // try to remove the previous error nodes from the dataset.
            int[] errors = Find.match(dataSetNode, "<dataset><error>");
            int length = errors.length;
            if (length > 0)
            {
                Node.unlink(errors[0], errors[length - 1]);
            }
            ex.addError(errors);
            // Error elements that follow the dataset as siblings are detached and added too.
            for (int node = Node.getNextElement(dataSetNode); node != 0; node = Node
                .getNextElement(node))
            {
                if ("error".equals(Node.getName(node)))
                {
                    Node.unlink(node);
                    ex.addError(node);
                }
            }
            Node.delete(dataSetNode);
            throw ex;
        }
        // The node is unlinked before the dataset is deleted so the returned node survives; the
        // caller owns it.
        Node.unlink(validateNode);
        Node.delete(dataSetNode);

        return validateNode;
    }
}
