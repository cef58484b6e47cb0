// Stand-in for the host platform's alert definition: a kind of alert a managed component can raise.
package com.eibus.management;

public interface IAlertDefinition
{
    /** Raises this alert; the insertions fill in the alert's message. */
    void issueAlert(Object source, Object... insertions);
}
