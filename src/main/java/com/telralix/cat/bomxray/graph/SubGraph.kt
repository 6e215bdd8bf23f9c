/*
 * Presents a read-only filtered view over a base Graph without copying it. A node is visible when
 * the base contains it and, if a node filter is given, the filter contains it too. An edge is
 * visible when the base contains it, the edge filter (if given) contains it, and both of its
 * endpoints are visible nodes. The constructor builds nodeSelector first, then nodeSet,
 * edgeSelector and edgeSet, because each later step calls the earlier ones. Every per-node and
 * per-edge query passes the base graph's answer through edgeSelector.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.collect.Sets
import com.google.common.graph.EndpointPair
import mu.KLogger
import mu.KotlinLogging
import java.util.Collections

internal class SubGraph<N : Any, E : Any> : Graph<N, E> {
    companion object {
        internal val log: KLogger = KotlinLogging.logger {}
    }

    internal val base: Graph<N, E>

    private val nodeFilter: Set<N>?

    private val edgeFilter: Set<E>?

    constructor(base: Graph<N, E>, nodeFilter: Set<N>?, edgeFilter: Set<E>?) {
        this.base = base
        this.nodeFilter = nodeFilter
        this.edgeFilter = edgeFilter
        isDirected = base.isDirected
        allowsParallelEdges = base.allowsParallelEdges
        allowsSelfLoops = base.allowsSelfLoops

        // A null filter means every base node passes; a filter entry absent from the base still
        // fails, because base.containsNode is checked as well.
        nodeSelector =
            if (nodeFilter == null) {
                { node -> base.containsNode(node) }
            } else {
                { node -> nodeFilter.contains(node) && base.containsNode(node) }
            }

        if (base.nodeSet().isEmpty()) log.warn { "Base graph node-set is empty" }
        // With a filter, nodeSet is Guava's intersection view. For example, filter {a,b,x} and
        // base {a,b,c} give {a,b}. An empty filter gives an empty node set and is only warned
        // about, not rejected.
        nodeSet = if (nodeFilter == null) Collections.unmodifiableSet(base.nodeSet())
        else {
            if (nodeFilter.isEmpty()) log.warn { "Node filter is empty" }
            Sets.intersection(nodeFilter, base.nodeSet())
        }

        // Endpoints are always rechecked against nodeSelector. For example, with node filter {a,b}
        // and no edge filter, the base edge a->c stays hidden.
        edgeSelector =
            if (edgeFilter == null) {
                { edge ->
                    if (base.containsEdge(edge)) {
                        val endpoints = base.incidentNodes(edge)
                        nodeSelector(endpoints.nodeU()) && nodeSelector(endpoints.nodeV())
                    } else {
                        false
                    }
                }
            } else {
                // The semicolon ends the warning statement, so the lambda that follows becomes the
                // value of this else branch.
                if (edgeFilter.isEmpty()) log.warn { "Edge filter is empty" };
                { edge ->
                    if (edgeFilter.contains(edge) && base.containsEdge(edge)) {
                        val endpoints = base.incidentNodes(edge)
                        nodeSelector(endpoints.nodeU()) && nodeSelector(endpoints.nodeV())
                    } else {
                        false
                    }
                }
            }

        if (base.edgeSet().isEmpty()) log.warn { "Base graph edge-set is empty" }
        // The set iterates the edge filter when one is given, otherwise the base edges, and keeps
        // only what edgeSelector accepts. Sets.filter is a view, so the selector runs again on
        // every iteration and size call.
        edgeSet = Collections.unmodifiableSet(Sets.filter(edgeFilter ?: base.edgeSet()) { edgeSelector(it) })
    }

    override val isDirected: Boolean

    override val allowsParallelEdges: Boolean

    override val allowsSelfLoops: Boolean

    //\\//\\//\\//\\//\\//\\//\\// Total sets //\\//\\//\\//\\//\\//\\//\\//

    /**
     * Node filter selector function.
     */
    private val nodeSelector: (N) -> Boolean

    /**
     * The lazy delegate caches the size at first read. Later changes in the base or the filter
     * sets show up in nodeSet but not in nodeCount; edgeCount behaves the same way.
     */
    override val nodeCount by lazy { nodeSet.size }

    private val nodeSet: Set<N>

    override fun nodes(): Sequence<N> = nodeSet.asSequence()

    override fun nodeSet(): Set<N> = nodeSet

    override fun containsNode(node: N) = nodeSelector(node)

    override fun containsNodes(endpoints: EndpointPair<N>) =
        nodeSelector(endpoints.nodeU()) && nodeSelector(endpoints.nodeV())

    /**
     * Neighbours come only from visible edges. distinct drops a node that is both a predecessor
     * and a successor: with a->b and b->a, adjacentNodes(a) is [b].
     */
    override fun adjacentNodes(node: N) = (predecessors(node) + successors(node)).distinct()

    override fun adjacentNodeSet(node: N) = adjacentNodes(node).toSet()

    /**
     * adjacentNode returns the opposite endpoint of each in-edge. For a self-loop it returns the
     * node itself.
     */
    override fun predecessors(node: N) = inEdges(node).map {
        incidentNodes(it).adjacentNode(node)
    }

    override fun predecessorSet(node: N) = predecessors(node).toSet()

    override fun successors(node: N) = outEdges(node).map {
        incidentNodes(it).adjacentNode(node)
    }

    override fun successorSet(node: N) = successors(node).toSet()

    /**
     * Edge filter selector function.
     */
    private val edgeSelector: (E) -> Boolean

    override val edgeCount by lazy { edgeSet.size }

    private val edgeSet: Set<E>

    override fun edges(): Sequence<E> = edgeSet.asSequence()

    override fun edgeSet(): Set<E> = edgeSet

    override fun containsEdge(edge: E) = edgeSelector(edge)

    //\\//\\//\\//\\//\\//\\//\\// Single-node //\\//\\//\\//\\//\\//\\//\\//

    override fun incidentEdges(node: N) =
        base.incidentEdges(node).filter(edgeSelector)

    override fun incidentEdgeSet(node: N) = incidentEdges(node).toSet()

    override fun inEdges(node: N) =
        base.inEdges(node).filter(edgeSelector)

    override fun inEdgeSet(node: N) = inEdges(node).toSet()

    override fun outEdges(node: N) =
        base.outEdges(node).filter(edgeSelector)

    override fun outEdgeSet(node: N) = outEdges(node).toSet()

    /**
     * For example, undirected edges a-b and a-a give degree(a) = 2 + 1 = 3.
     */
    override fun degree(node: N): Int =
        if (!isDirected) {
            // Count the incident edges; self-loops are counted twice.
            incidentEdges(node).count() + incidentEdges(node)
                .count {
                    val endpoints = incidentNodes(it)
                    endpoints.nodeU() == endpoints.nodeV()
                }
        } else {
            inDegree(node) + outDegree(node)
        }

    /**
     * In an undirected graph the in-degree and out-degree both equal the full degree.
     */
    override fun inDegree(node: N): Int = if (!isDirected) degree(node) else base.inEdges(node).count(edgeSelector)

    override fun outDegree(node: N): Int = if (!isDirected) degree(node) else base.outEdges(node).count(edgeSelector)

    //\\//\\//\\//\\//\\//\\//\\// Single-edge //\\//\\//\\//\\//\\//\\//\\//

    private fun ensureEdgeVisible(edge: E) {
        // require throws IllegalArgumentException, so incidentNodes and adjacentEdges refuse edges
        // outside the view instead of answering from the base.
        require(edgeSelector(edge)) { "Edge is not visible: $edge" }
    }

    override fun incidentNodes(edge: E): EndpointPair<N> {
        ensureEdgeVisible(edge)
        return base.incidentNodes(edge)
    }

    override fun adjacentEdges(edge: E): Sequence<E> {
        ensureEdgeVisible(edge)
        return base.adjacentEdges(edge).filter(edgeSelector)
    }

    override fun adjacentEdgeSet(edge: E) = adjacentEdges(edge).toSet()

    //\\//\\//\\//\\//\\//\\//\\// Endpoints Sets //\\//\\//\\//\\//\\//\\//\\//

    private fun edgesConnectingOrNull(nodeU: N, nodeV: N) =
        if (nodeSelector(nodeU) && nodeSelector(nodeV))
            /**
             * Returns null when either node is hidden, so the base is never asked about
             * filtered-out nodes; the public wrappers turn null into an empty result.
             */
            base.edgesConnecting(nodeU, nodeV).filter(edgeSelector)
        else null

    override fun edgesConnecting(nodeU: N, nodeV: N) =
        edgesConnectingOrNull(nodeU, nodeV) ?: emptySequence()

    override fun edgesConnectingSet(nodeU: N, nodeV: N) =
        edgesConnectingOrNull(nodeU, nodeV)?.toSet() ?: emptySet()

    override fun edgesConnecting(endpoints: EndpointPair<N>) =
        edgesConnecting(endpoints.nodeU(), endpoints.nodeV())

    override fun edgesConnectingSet(endpoints: EndpointPair<N>) =
        edgesConnectingSet(endpoints.nodeU(), endpoints.nodeV())

    //\\//\\//\\//\\//\\//\\//\\// Endpoints single element //\\//\\//\\//\\//\\//\\//\\//

    override fun edgeConnectingOrNull(nodeU: N, nodeV: N) =
        if (nodeSelector(nodeU) && nodeSelector(nodeV)) {
            // Yields the first visible connecting edge, or null if there is none. With parallel
            // edges, which one comes first follows the base graph's order.
            edgesConnecting(nodeU, nodeV).firstOrNull()
        } else null

    override fun edgeConnectingOrNull(endpoints: EndpointPair<N>) =
        edgeConnectingOrNull(endpoints.nodeU(), endpoints.nodeV())

    override fun hasEdgeConnecting(nodeU: N, nodeV: N): Boolean {
        return if (nodeSelector(nodeU) && nodeSelector(nodeV)) {
            edgesConnecting(nodeU, nodeV).any()
        } else false
    }

    override fun hasEdgeConnecting(endpoints: EndpointPair<N>) =
        hasEdgeConnecting(endpoints.nodeU(), endpoints.nodeV())
}
