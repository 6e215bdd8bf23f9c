package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair

/**
 * Live edge set of a [SubGraphAsGGraphClosure] without parallel edges.
 */
internal class SubGraphAsGGraphEdgesClosure1x1(
    private val subGraph: SubGraph<Any, Any>,
    private val graph: SubGraphAsGGraphClosure,
) : AbstractSet<EndpointPair<Any>>() {
    override val size get() = subGraph.edgeCount

    override fun iterator() = subGraph.edges().map { subGraph.incidentNodes(it) }.iterator()

    override fun contains(element: EndpointPair<Any>) =
        (element.isOrdered || !graph.isDirected()) && subGraph.hasEdgeConnecting(element)
}
