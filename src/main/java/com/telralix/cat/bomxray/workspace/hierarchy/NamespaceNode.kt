package com.telralix.cat.bomxray.workspace.hierarchy

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * A node of the [NamespaceTree]; children are keyed by their dotted namespace.
 */
@Node(labels = ["Namespace"])
class NamespaceNode(val name: String) : SkeletonNode() {
    val children: MutableMap<String, NamespaceNode> = mutableMapOf()
}
