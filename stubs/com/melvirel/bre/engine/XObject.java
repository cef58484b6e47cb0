// Stand-in for the rules engine's view of a business object: its XML, which rules may read and replace.
package com.melvirel.bre.engine;

public interface XObject
{
    void cleanUp();
}
