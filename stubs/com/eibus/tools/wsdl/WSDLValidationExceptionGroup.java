// Stand-in for the host platform's WSDL validation failure: one exception holding every problem found.
package com.eibus.tools.wsdl;

import com.eibus.exception.ExceptionGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WSDLValidationExceptionGroup extends ExceptionGroup
{
    private static final long serialVersionUID = 1L;

    private final List<String> m_problems;

    public WSDLValidationExceptionGroup(String documentName, List<String> problems)
    {
        super("Validation of '" + documentName + "' failed: " + String.join("; ", problems));
        m_problems = Collections.unmodifiableList(new ArrayList<>(problems));
    }

    public List<String> getProblems()
    {
        return m_problems;
    }
}
