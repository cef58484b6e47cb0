// Stand-in for the host platform's application transaction: the connector's work for one SOAP
// envelope. The processor calls canProcess/process per method, then commit or abort once.
package com.eibus.soap;

public interface ApplicationTransaction
{
    boolean canProcess(String implementationType);

    boolean process(BodyBlock request, BodyBlock response);

    void commit();

    void abort();
}
