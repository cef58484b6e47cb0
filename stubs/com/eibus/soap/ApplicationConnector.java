// Stand-in for the host platform's application connector base: a connector that a SOAP processor
// loads from its configuration, opens, asks for one transaction per SOAP envelope, and closes.
package com.eibus.soap;

import com.eibus.localization.ILocalizableString;
import com.eibus.management.IManagedComponent;

public abstract class ApplicationConnector
{
    private Processor m_processor;
    private IManagedComponent m_managedComponent;

    /** Binds this connector to its processor. */
    public void open(Processor processor)
    {
        m_processor = processor;
    }

    /** Unbinds this connector from its processor. */
    public void close(Processor processor)
    {
        m_processor = null;
        m_managedComponent = null;
    }

    public abstract ApplicationTransaction createTransaction(SOAPTransaction transaction);

    protected String getManagementName()
    {
        return getClass().getSimpleName();
    }

    protected ILocalizableString getManagementDescription()
    {
        return null;
    }

    /** The connector's managed component: made once, below the processor's component. */
    public synchronized IManagedComponent getManagedComponent()
    {
        if (m_managedComponent == null && m_processor != null)
        {
            m_managedComponent = m_processor.getManagedComponent().createSubComponent(getManagementName(),
                getManagementName(), getManagementDescription(), this);
        }
        return m_managedComponent;
    }

    /** The <configuration> element of this connector in the processor's configuration. */
    public int getConfiguration()
    {
        return m_processor == null ? 0 : m_processor.getConfiguration();
    }

    public Processor getProcessor()
    {
        return m_processor;
    }
}
