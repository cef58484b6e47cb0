// Stand-in for the host platform's log severity: the five levels the project logs at, lowest first.
package com.eibus.util.logger;

public enum Severity
{
    DEBUG, INFO, WARN, ERROR, FATAL
}
