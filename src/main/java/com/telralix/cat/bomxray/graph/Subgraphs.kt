package com.telralix.cat.bomxray.graph

/**
 * A live view of [graph] filtered by [nodes] and [edges]; null means no filter.
 * An edge is visible only if both its ends are.
 */
fun <N : Any, E : Any> subgraph(graph: Graph<N, E>, nodes: Set<N>?, edges: Set<E>?): Graph<N, E> =
    SubGraph(graph, nodes, edges)

@JvmName("subgraphOfNodesAndEdges")
fun <N : Any, E : Any> Graph<N, E>.subgraph(nodes: Set<N>, edges: Set<E>): Graph<N, E> = SubGraph(this, nodes, edges)

fun <N : Any, E : Any> Graph<N, E>.subgraph(nodes: Set<N>): Graph<N, E> = SubGraph(this, nodes, null)
