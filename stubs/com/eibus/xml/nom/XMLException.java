// Stand-in for the host platform's XMLException: a checked parse or load failure.
package com.eibus.xml.nom;

/** Stand-in for the host platform's XMLException: a parse or load failure (checked). */
public class XMLException extends Exception {
    private static final long serialVersionUID = 1L;
    public XMLException(String message) { super(message); }
    public XMLException(String message, Throwable cause) { super(message, cause); }
}
