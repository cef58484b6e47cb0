// Stand-in for the host platform's SQL connector exception: thrown (unchecked) when the pool cannot
// hand out or take back a connection.
package com.eibus.applicationconnector.sql;

public class WCPDBConnectionException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public WCPDBConnectionException(String message)
    {
        super(message);
    }

    public WCPDBConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
