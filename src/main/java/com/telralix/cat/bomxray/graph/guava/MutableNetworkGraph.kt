/*
 * Adapts a Guava MutableNetwork to MutableGraph. Every query passes straight to the network. The
 * three changing methods also update typeIndex, but only when Guava reports a change, so repeated
 * adds are not indexed twice.
 */
package com.telralix.cat.bomxray.graph.guava

import com.google.common.graph.EndpointPair
import com.google.common.graph.MutableNetwork
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.TypeIndex

/**
 * A [MutableGraph] over a Guava [MutableNetwork], keeping its [TypeIndex] current.
 */
class MutableNetworkGraph<N : Any, E : Any>(val network: MutableNetwork<N, E>) : MutableGraph<N, E> {
    /**
     * MutableGraphBuilder replaces this when it has a TypeIndex; a replacement must come before
     * any node is added, since earlier entries stay in the old index.
     */
    internal var typeIndex = TypeIndex()

    override val isDirected get() = network.isDirected

    override val allowsParallelEdges get() = network.allowsParallelEdges()

    override val allowsSelfLoops get() = network.allowsSelfLoops()

    override fun nodeSet(): Set<N> = network.nodes()

    override fun adjacentNodeSet(node: N): Set<N> = network.adjacentNodes(node)

    override fun predecessorSet(node: N): Set<N> = network.predecessors(node)

    override fun successorSet(node: N): Set<N> = network.successors(node)

    override fun edgeSet(): Set<E> = network.edges()

    override fun incidentEdgeSet(node: N): Set<E> = network.incidentEdges(node)

    override fun inEdgeSet(node: N): Set<E> = network.inEdges(node)

    override fun outEdgeSet(node: N): Set<E> = network.outEdges(node)

    override fun degree(node: N) = network.degree(node)

    override fun inDegree(node: N) = network.inDegree(node)

    override fun outDegree(node: N) = network.outDegree(node)

    override fun incidentNodes(edge: E): EndpointPair<N> = network.incidentNodes(edge)

    override fun adjacentEdgeSet(edge: E): Set<E> = network.adjacentEdges(edge)

    override fun edgesConnectingSet(nodeU: N, nodeV: N): Set<E> = network.edgesConnecting(nodeU, nodeV)

    override fun edgeConnectingOrNull(nodeU: N, nodeV: N) = network.edgeConnectingOrNull(nodeU, nodeV)

    override fun hasEdgeConnecting(nodeU: N, nodeV: N) = network.hasEdgeConnecting(nodeU, nodeV)

    override fun addNode(node: N) = network.addNode(node).also { if (it) typeIndex.add(node) }

    /**
     * Both ends are indexed as well as the edge, because Guava's addEdge silently adds missing end
     * nodes; TypeIndex.add skips ends that are already present.
     */
    override fun addEdge(nodeU: N, nodeV: N, edge: E) =
        network.addEdge(nodeU, nodeV, edge).also { if (it) listOf(nodeU, nodeV, edge).forEach(typeIndex::add) }

    /**
     * Only the edge leaves the index; its end nodes stay in both the network and the index.
     */
    override fun removeEdge(edge: E) = network.removeEdge(edge).also { if (it) typeIndex.remove(edge) }

    override fun toString() = network.toString()
}
