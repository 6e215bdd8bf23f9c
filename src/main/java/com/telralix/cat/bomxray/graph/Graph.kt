/*
 * Declares the read-only graph contract used across this package: nodes of type N joined by
 * distinct edge objects of type E. Implementations supply the flags and the Set-returning queries.
 * The default methods derive the Sequence forms, the counts and the EndpointPair overloads from
 * those. MutableGraph adds changes on top. BasicGraph adapts a Guava Graph and uses its
 * EndpointPairs as edges, while MutableNetworkGraph adapts a Guava MutableNetwork.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import mu.KotlinLogging

/**
 * A graph of nodes [N] joined by edge objects [E], with the semantics of Guava's `Network`.
 * The `Sequence` forms default to the `…Set` forms.
 */
interface Graph<N : Any, E : Any> {
    companion object {
        val log = KotlinLogging.logger {}
    }

    val isDirected: Boolean

    val allowsParallelEdges: Boolean

    val allowsSelfLoops: Boolean

    val nodeCount: Int get() = nodeSet().size

    val edgeCount: Int get() = edgeSet().size

    fun nodes(): Sequence<N> = nodeSet().asSequence()

    fun nodeSet(): Set<N>

    fun containsNode(node: N): Boolean = nodeSet().contains(node)

    /**
     * True only when both ends of the pair are nodes here; the graph copy in Extract.kt uses this
     * to drop edges whose ends were left out.
     */
    fun containsNodes(endpoints: EndpointPair<N>): Boolean =
        containsNode(endpoints.nodeU()) && containsNode(endpoints.nodeV())

    fun adjacentNodes(node: N): Sequence<N> = adjacentNodeSet(node).asSequence()

    fun adjacentNodeSet(node: N): Set<N>

    fun predecessors(node: N): Sequence<N> = predecessorSet(node).asSequence()

    fun predecessorSet(node: N): Set<N>

    fun successors(node: N): Sequence<N> = successorSet(node).asSequence()

    fun successorSet(node: N): Set<N>

    fun edges(): Sequence<E> = edgeSet().asSequence()

    fun edgeSet(): Set<E>

    fun containsEdge(edge: E): Boolean = edgeSet().contains(edge)

    fun incidentEdges(node: N): Sequence<E> = incidentEdgeSet(node).asSequence()

    fun incidentEdgeSet(node: N): Set<E>

    fun inEdges(node: N): Sequence<E> = inEdgeSet(node).asSequence()

    fun inEdgeSet(node: N): Set<E>

    fun outEdges(node: N): Sequence<E> = outEdgeSet(node).asSequence()

    fun outEdgeSet(node: N): Set<E>

    fun degree(node: N): Int

    fun inDegree(node: N): Int

    fun outDegree(node: N): Int

    fun incidentNodes(edge: E): EndpointPair<N>

    fun adjacentEdges(edge: E): Sequence<E> = adjacentEdgeSet(edge).asSequence()

    fun adjacentEdgeSet(edge: E): Set<E>

    fun edgesConnecting(nodeU: N, nodeV: N): Sequence<E> = edgesConnectingSet(nodeU, nodeV).asSequence()

    fun edgesConnectingSet(nodeU: N, nodeV: N): Set<E>

    fun edgesConnecting(endpoints: EndpointPair<N>): Sequence<E> = edgesConnecting(endpoints.nodeU(), endpoints.nodeV())

    fun edgesConnectingSet(endpoints: EndpointPair<N>): Set<E> = edgesConnectingSet(endpoints.nodeU(), endpoints.nodeV())

    /**
     * Null when no edge joins the two nodes; MutableNetworkGraph passes this to Guava, which
     * throws IllegalArgumentException when more than one edge joins them.
     */
    fun edgeConnectingOrNull(nodeU: N, nodeV: N): E?

    fun edgeConnectingOrNull(endpoints: EndpointPair<N>): E? = edgeConnectingOrNull(endpoints.nodeU(), endpoints.nodeV())

    fun hasEdgeConnecting(nodeU: N, nodeV: N): Boolean

    fun hasEdgeConnecting(endpoints: EndpointPair<N>): Boolean = hasEdgeConnecting(endpoints.nodeU(), endpoints.nodeV())
}
