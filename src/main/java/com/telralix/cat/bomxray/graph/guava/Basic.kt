package com.telralix.cat.bomxray.graph.guava

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.SubGraph
import com.telralix.cat.bomxray.graph.SubGraphGuavaGraph

/**
 * A live [BasicGraph] view: the same nodes, with an edge u→v whenever some edge joins them.
 */
@Suppress("UNCHECKED_CAST")
val <N : Any, E : Any> Graph<N, E>.basic: BasicGraph<N>
    get() = BasicGraph(SubGraphGuavaGraph(SubGraph(this, null, null) as SubGraph<Any, Any>)) as BasicGraph<N>
