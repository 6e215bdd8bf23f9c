package com.telralix.cat.bomxray.graph.transform

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.subgraph
import java.util.function.Predicate

/**
 * A view of the edges that pass [predicate], with the nodes that pass it and the ends of those edges.
 */
class EntityFilterGraphTransform<N : Any, E : Any>(private val predicate: Predicate<Any>) : GraphTransform<N, E> {
    override fun transform(graph: Graph<N, E>): Graph<N, E> {
        val edges = graph.edges().filter(predicate::test).toSet()
        val nodes = graph.nodes().filterTo(LinkedHashSet(), predicate::test)
        edges.forEach { nodes.addAll(graph.incidentNodes(it)) }
        return subgraph(graph, nodes, edges)
    }
}
