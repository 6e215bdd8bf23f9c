/*
 * Maps a graph to a graph; the transform extension lets calls chain on a graph.
 */
package com.telralix.cat.bomxray.graph.transform

import com.telralix.cat.bomxray.graph.Graph

fun interface GraphTransform<N : Any, E : Any> {
    fun transform(graph: Graph<N, E>): Graph<N, E>
}

fun <N : Any, E : Any> Graph<N, E>.transform(transform: GraphTransform<N, E>): Graph<N, E> = transform.transform(this)
