package com.telralix.cat.bomxray.graph

/**
 * A [Graph] that can be changed, with the semantics of Guava's `MutableNetwork`.
 */
interface MutableGraph<N : Any, E : Any> : Graph<N, E> {
    fun addNode(node: N): Boolean

    fun addEdge(nodeU: N, nodeV: N, edge: E): Boolean

    fun removeEdge(edge: E): Boolean
}
