package com.telralix.cat.bomxray.graph

import com.google.common.graph.Graphs
import com.telralix.cat.bomxray.graph.guava.BasicGraph

/**
 * An independent copy holding [nodes], and those [edges] of this graph whose both ends are among them.
 */
fun <N : Any, E : Any> Graph<N, E>.extract(nodes: Sequence<N>, edges: Sequence<E>): MutableGraph<N, E> =
    copy(nodes, edges, false)

/**
 * This graph with every edge reversed (a copy); an undirected graph is returned as is.
 */
fun <N : Any, E : Any> Graph<N, E>.transpose(): Graph<N, E> = if (isDirected) copy(nodes(), edges(), true) else this

fun <N : Any> transpose(graph: BasicGraph<N>): BasicGraph<N> = BasicGraph(Graphs.transpose(graph.graph))

/**
 * Adds [edge] unless an edge of the same class already joins [source] to [target].
 */
fun <N : Any, E : Any> MutableGraph<N, E>.maybeAddEdgeOfType(source: N, target: N, edge: E): Boolean =
    if (containsNode(source) && containsNode(target) && edgesConnecting(source, target).any { it::class == edge::class }) false
    else addEdge(source, target, edge)

private fun <N : Any, E : Any> Graph<N, E>.copy(nodes: Sequence<N>, edges: Sequence<E>, reverse: Boolean): MutableGraph<N, E> {
    val copy = MutableGraphBuilder<N, E>().also {
        it.isDirected = isDirected
        it.allowSelfLoops = allowsSelfLoops
        it.allowParallelEdges = allowsParallelEdges
    }.build()
    nodes.forEach(copy::addNode)
    edges.filter(::containsEdge).forEach { edge ->
        val endpoints = incidentNodes(edge)
        if (copy.containsNodes(endpoints)) {
            if (reverse) copy.addEdge(endpoints.nodeV(), endpoints.nodeU(), edge) else copy.addEdge(endpoints.nodeU(), endpoints.nodeV(), edge)
        }
    }
    return copy
}
