package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.maybeAddEdgeOfType
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Adds a [Meta] edge unless one already joins [source] to [target].
 */
fun MutableGraph<NodeEntity, EdgeEntity>.addMetaEdge(source: NodeEntity, target: NodeEntity): Meta =
    Meta().also { maybeAddEdgeOfType(source, target, it) }
