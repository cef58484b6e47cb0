package com.melvirel.cpc.bsf.connector;

import com.eibus.soap.BodyBlock;

/**
 * This is the interface for the processor which will be used
 * default implementation. It has only two methods canProcess and process
 * <BR>canProcess takes the request attribute value as input and decides whether the processor can
 * handle this request.
 * <BR>process takes the request and response body block as parameters and processes the request
 * and fills up the response. Returns true for meaning complete if no modifications are required
 * on the response block.
 */
public interface IProcess
{

    /**
     * This canProcess takes the request attribute value as input and decides whether the processor can
     * handle this request.
     * @param value value of the request attribute in the SOAP request
     * @return return true if this processor can handle this request, false otherwise
     */
    public boolean canProcess(String value);

    /**
     * Processes the given request body block and fills up the response body block.
     * This method notify the successful completion of the processing by returning true.
     * If the response body block requires further modifications it returns false.
     * ( For  ex: if further processing is needed, or if response block has to be encrypted etc)
     * @param request request body block
     * @param response response body block
     */
    public boolean process(BodyBlock request, BodyBlock response);
}
