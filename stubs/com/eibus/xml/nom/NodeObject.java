// Stand-in for the host platform's NodeObject: a holder of a node handle (it never frees the node).
package com.eibus.xml.nom;

/**
 * Holds ("tracks") a node handle. The original freed tracked nodes when the wrapper was collected; this
 * stand-in never frees them, because tracked nodes are sometimes re-linked elsewhere while still wrapped.
 */
public class NodeObject {
    private final int node;

    public NodeObject(int node) { this.node = node; }

    public int getNode() { return node; }

    /** Gives up ownership; returns the handle, which the caller now owns. */
    public int stopTracking() { return node; }
}
