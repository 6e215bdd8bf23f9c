/*
 * Splits a graph into connected components once, on first use, ignoring edge direction.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.Traverser

/**
 * The weakly connected components of a graph, in node insertion order.
 */
class ConnectivityInspector<N : Any, E : Any>(private val graph: Graph<N, E>) {
    val connectedSets: List<Set<N>> by lazy {
        val root = HashMap<N, N>()
        val traverser = Traverser.forGraph<N> { graph.adjacentNodeSet(it) }
        // Each node not yet labelled starts a breadth-first walk over adjacent nodes that labels
        // every node it reaches with that start.
        graph.nodes().forEach { node -> if (node !in root) traverser.breadthFirst(node).forEach { root[it] = node } }
        graph.nodes().groupBy { root.getValue(it) }.values.map { it.toSet() }
    }

    val connected: Boolean get() = connectedSets.size <= 1

    /**
     * Throws NoSuchElementException for a node not in the graph.
     */
    fun connectedSetOf(node: N): Set<N> = connectedSets.first { node in it }
}
