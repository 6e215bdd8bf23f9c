/*
 * Adapts a Guava Graph, which has no edge objects, to the Graph interface by using the
 * EndpointPairs that Guava reports as edges. Node queries and degrees pass straight to Guava. Edge
 * queries that Guava lacks are rebuilt from neighbours, as ordered pairs in directed graphs and
 * unordered pairs otherwise, so they compare equal to the pairs in edgeSet.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.Graph

/**
 * A [Graph] over a Guava [com.google.common.graph.Graph], whose edges are its [EndpointPair]s.
 */
open class BasicGraph<N : Any>(open val graph: com.google.common.graph.Graph<N>) : Graph<N, EndpointPair<N>> {
    override val isDirected get() = graph.isDirected

    /**
     * Always false, because a Guava Graph holds at most one edge from one node to another.
     */
    override val allowsParallelEdges get() = false

    override val allowsSelfLoops get() = graph.allowsSelfLoops()

    override fun nodeSet(): Set<N> = graph.nodes()

    override fun adjacentNodeSet(node: N): Set<N> = graph.adjacentNodes(node)

    override fun predecessorSet(node: N): Set<N> = graph.predecessors(node)

    override fun successorSet(node: N): Set<N> = graph.successors(node)

    override fun edgeSet(): Set<EndpointPair<N>> = graph.edges()

    override fun incidentEdgeSet(node: N): Set<EndpointPair<N>> = graph.incidentEdges(node)

    /**
     * Builds one ordered pair per predecessor; in an undirected graph every incident edge counts
     * as an in-edge.
     */
    override fun inEdgeSet(node: N): Set<EndpointPair<N>> =
        if (isDirected) graph.predecessors(node).mapTo(LinkedHashSet()) { EndpointPair.ordered(it, node) } else incidentEdgeSet(node)

    override fun outEdgeSet(node: N): Set<EndpointPair<N>> =
        if (isDirected) graph.successors(node).mapTo(LinkedHashSet()) { EndpointPair.ordered(node, it) } else incidentEdgeSet(node)

    override fun degree(node: N) = graph.degree(node)

    override fun inDegree(node: N) = graph.inDegree(node)

    override fun outDegree(node: N) = graph.outDegree(node)

    override fun incidentNodes(edge: EndpointPair<N>) = edge

    /**
     * The union of the incident edges at both ends, with the edge itself removed.
     */
    override fun adjacentEdgeSet(edge: EndpointPair<N>): Set<EndpointPair<N>> =
        (incidentEdgeSet(edge.nodeU()) + incidentEdgeSet(edge.nodeV())).minusElement(edge)

    override fun edgesConnectingSet(nodeU: N, nodeV: N): Set<EndpointPair<N>> = setOfNotNull(edgeConnectingOrNull(nodeU, nodeV))

    /**
     * Null when Guava reports no edge; otherwise a pair shaped to equal the one in edgeSet.
     */
    override fun edgeConnectingOrNull(nodeU: N, nodeV: N) =
        if (!graph.hasEdgeConnecting(nodeU, nodeV)) null
        else if (isDirected) EndpointPair.ordered(nodeU, nodeV) else EndpointPair.unordered(nodeU, nodeV)

    override fun hasEdgeConnecting(nodeU: N, nodeV: N) = graph.hasEdgeConnecting(nodeU, nodeV)

    override fun toString() = graph.toString()
}
