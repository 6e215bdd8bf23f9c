package com.telralix.cat.bomxray.graph.guava

/**
 * A [BasicGraph] over a Guava [com.google.common.graph.MutableGraph] that can be changed.
 */
class MutableBasicGraph<N : Any>(override val graph: com.google.common.graph.MutableGraph<N>) : BasicGraph<N>(graph) {
    fun addNode(node: N) = graph.addNode(node)

    fun addEdge(nodeU: N, nodeV: N) = graph.putEdge(nodeU, nodeV)

    fun removeNode(node: N) = graph.removeNode(node)
}
