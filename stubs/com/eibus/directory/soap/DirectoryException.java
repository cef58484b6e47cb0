// Stand-in for the host platform's directory exception: a directory read, search or update failed.
package com.eibus.directory.soap;

public class DirectoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectoryException(String message)
    {
        super(message);
    }

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
