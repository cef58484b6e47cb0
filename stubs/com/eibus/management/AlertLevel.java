// Stand-in for the host platform's alert severity.
package com.eibus.management;

public enum AlertLevel
{
    ERROR
}
