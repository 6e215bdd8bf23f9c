/*
 * Supplies the label text for any entity, given the graph it belongs to.
 */
package com.telralix.cat.bomxray.graph.export.dot

import com.telralix.cat.bomxray.graph.Graph

fun interface DotLabelFactory<N : Any, E : Any> {
    fun labelOf(graph: Graph<N, E>, entity: Any): String
}
