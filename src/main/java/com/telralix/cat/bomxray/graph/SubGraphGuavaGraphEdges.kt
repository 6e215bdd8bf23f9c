/*
 * Shows a subgraph's edges as Guava endpoint pairs, computed from the subgraph on each call rather
 * than stored.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair

/**
 * Live edge set of a [SubGraphGuavaGraph] without parallel edges.
 */
internal class SubGraphGuavaGraphEdges(
    private val subGraph: SubGraph<Any, Any>,
    private val graph: SubGraphGuavaGraph,
) : AbstractSet<EndpointPair<Any>>() {
    override val size get() = subGraph.edgeCount

    override fun iterator() = subGraph.edges().map { subGraph.incidentNodes(it) }.iterator()

    /**
     * An unordered pair never matches in a directed graph; any other pair is checked against the
     * subgraph's edges.
     */
    override fun contains(element: EndpointPair<Any>) =
        (element.isOrdered || !graph.isDirected()) && subGraph.hasEdgeConnecting(element)
}
