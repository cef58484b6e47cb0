// Stand-in for the host platform's Java-call marker: a class whose methods return tuple XML node
// handles. It has no members.
package com.eibus.applicationconnector.java;

public interface Tupable
{
}
