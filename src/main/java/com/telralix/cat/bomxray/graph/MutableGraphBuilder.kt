/*
 * Holds the settings for a new graph and turns them into a MutableNetworkGraph over a fresh Guava
 * network. Each build call yields a new, empty graph.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.graph.guava.MutableNetworkGraph
import com.telralix.cat.bomxray.graph.index.TypeIndex
import com.telralix.cat.bomxray.graph.schema.Schema
import com.telralix.cat.bomxray.graph.schema.schema

/**
 * Builds a [MutableGraph], with an optional [Schema] and [TypeIndex].
 */
class MutableGraphBuilder<N : Any, E : Any> {
    var isDirected: Boolean = true

    var allowSelfLoops: Boolean = false

    var allowParallelEdges: Boolean = false

    var schema: Schema<N, E>? = null

    var types: TypeIndex? = null

    fun build(): MutableGraph<N, E> {
        val network = (if (isDirected) NetworkBuilder.directed() else NetworkBuilder.undirected())
            .allowsSelfLoops(allowSelfLoops)
            .allowsParallelEdges(allowParallelEdges)
            .build<N, E>()
        // A given TypeIndex replaces the graph's default one; without it the graph keeps its own.
        return MutableNetworkGraph(network).also { graph ->
            types?.let { graph.typeIndex = it }
            // Kept in the weakly keyed map of Schemas.kt, not in the graph itself.
            graph.schema = schema
        }
    }
}
