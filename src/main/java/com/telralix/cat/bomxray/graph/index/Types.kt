package com.telralix.cat.bomxray.graph.index

import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.guava.MutableNetworkGraph

/**
 * The [TypeIndex] of a graph: the one attached at build time, or one made by scanning a view.
 */
val Graph<*, *>.types: TypeIndex
    get() = (this as? MutableNetworkGraph<*, *>)?.typeIndex
        ?: TypeIndex().also { index -> nodes().forEach(index::add); edges().forEach(index::add) }
