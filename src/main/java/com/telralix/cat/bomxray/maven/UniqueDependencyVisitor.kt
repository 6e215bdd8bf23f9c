/*
 * Collects dependency-graph nodes, keeping the first node seen for each artifact id in visit
 * order.
 */
package com.telralix.cat.bomxray.maven

import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.graph.DependencyVisitor
import org.eclipse.aether.util.artifact.ArtifactIdUtils

/**
 * [DependencyVisitor] implementation which collects nodes with unique artifact ids.
 */
class UniqueDependencyVisitor : DependencyVisitor {
  private val nodeList = mutableListOf<DependencyNode>()
  private val seen: MutableSet<String> = mutableSetOf()

  fun getNodes(): List<DependencyNode> {
    return nodeList
  }

  /**
   * This always returns true, so traversal also goes on into the children of duplicate nodes. Only
   * the node itself is left out.
   */
  override fun visitEnter(node: DependencyNode): Boolean {
    val id = ArtifactIdUtils.toId(node.artifact)
    if (!seen.contains(id)) {
      nodeList.add(node)
      seen.add(id!!)
    }
    return true
  }

  override fun visitLeave(node: DependencyNode) = true
}
