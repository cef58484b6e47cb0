// Stand-in for the rules engine's view of a business object: its XML, which rules may read and replace.
package com.melvirel.bre.engine;

public interface XObject
{
    int getMetadata();

    int toOriginalXml();

    int toXml();

    void setXml(int node);

    void cleanUp();

    String getIdentifier();
}
