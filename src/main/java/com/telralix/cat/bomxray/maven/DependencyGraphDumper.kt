/*
 * Prints each Aether dependency node on one line with tree guides, keeping a stack of per-level
 * child counters that visitEnter pushes and visitLeave pops.
 */
package com.telralix.cat.bomxray.maven

import java.io.PrintWriter
import org.eclipse.aether.graph.DependencyNode
import org.eclipse.aether.graph.DependencyVisitor

/**
 * [DependencyVisitor] implementation which prints the dependency graph as a tree.
 */
class DependencyGraphDumper(private val out: PrintWriter) : DependencyVisitor {
  private class ChildInfo(val count: Int) {
    var index = 0

    fun indentation(end: Boolean): String {
      // With 3 children, indices 0 and 1 draw `+- ` or `|  ` and index 2 draws `\- ` or blanks,
      // since no sibling follows it.
      val last = index + 1 >= count
      return if (end) {
        if (last) "\\- " else "+- "
      } else {
        if (last) "   " else "|  "
      }
    }
  }

  private val childInfos = mutableListOf<ChildInfo>()

  override fun visitEnter(node: DependencyNode): Boolean {
    // Only the deepest level draws the branch; outer levels draw a vertical bar or blanks.
    val indent = childInfos.withIndex().joinToString("") { (i, info) -> info.indentation(i == childInfos.lastIndex) }
    val scope = node.dependency?.takeIf { it.scope.isNotEmpty() }
        ?.let { " [${it.scope}${if (it.isOptional) ", optional" else ""}]" } ?: ""
    out.println("$indent${node.artifact}$scope")
    childInfos.add(ChildInfo(node.children.size))
    return true
  }

  override fun visitLeave(node: DependencyNode): Boolean {
    childInfos.removeAt(childInfos.lastIndex)
    childInfos.lastOrNull()?.let { it.index++ }
    return true
  }
}
