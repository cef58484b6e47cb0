// Stand-in for the host platform's performance counter: a named value that is read when asked for.
package com.eibus.management;

public interface IValueCounter
{
    String getName();

    Object getValue();
}
