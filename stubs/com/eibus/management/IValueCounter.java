// Stand-in for the host platform's performance counter: the handle returned when a counter is
// created; the project never reads it.
package com.eibus.management;

public interface IValueCounter
{
}
