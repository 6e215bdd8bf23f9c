/*
 * Supplies DOT labels for call-graph nodes, showing each method signature as its bare name.
 */
package com.telralix.cat.bomxray.bone.graph

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.export.dot.DotLabelFactory
import com.telralix.cat.bomxray.skeleton.MethodSignature

/**
 * Labels a call-graph method by its name.
 */
class MethodNameLabelFactory : DotLabelFactory<MethodSignature, EndpointPair<MethodSignature>> {
    /**
     * Any other entity, such as an edge's endpoint pair, falls back to its toString().
     */
    override fun labelOf(graph: Graph<MethodSignature, EndpointPair<MethodSignature>>, entity: Any): String =
        if (entity is MethodSignature) entity.name.name else entity.toString()
}
