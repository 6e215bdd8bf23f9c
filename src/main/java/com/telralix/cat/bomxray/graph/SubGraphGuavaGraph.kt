/*
 * Adapts a SubGraph to Guava's AbstractGraph so Guava graph code can read it, passing node,
 * neighbor, direction and self-loop queries straight to the subgraph. Edges come from
 * SubGraphGuavaGraphEdges, except when parallel edges are allowed, when AbstractGraph builds them.
 */
package com.telralix.cat.bomxray.graph

import com.google.common.graph.AbstractGraph
import com.google.common.graph.ElementOrder
import com.google.common.graph.EndpointPair

/**
 * Guava [AbstractGraph] view over a [SubGraph].
 */
class SubGraphGuavaGraph internal constructor(private val subGraph: SubGraph<Any, Any>) : AbstractGraph<Any>() {
  override fun successors(node: Any): Set<Any> = subGraph.successorSet(node)
  override fun predecessors(node: Any): Set<Any> = subGraph.predecessorSet(node)
  override fun nodes(): Set<Any> = subGraph.nodeSet()
  override fun edges(): Set<EndpointPair<Any>> {
    return if (subGraph.allowsParallelEdges) {
      // AbstractGraph derives this set from nodes and their neighbors, so parallel edges between
      // one pair of endpoints show as a single EndpointPair.
      super.edges()
    } else {
      SubGraphGuavaGraphEdges(subGraph, this)
    }
  }
  override fun isDirected(): Boolean = subGraph.isDirected
  override fun allowsSelfLoops(): Boolean = subGraph.allowsSelfLoops
  /**
   * Guava callers get no iteration-order guarantee for nodes or incident edges.
   */
  override fun nodeOrder(): ElementOrder<Any> = ElementOrder.unordered()
  override fun incidentEdgeOrder(): ElementOrder<Any> = ElementOrder.unordered()
  override fun adjacentNodes(node: Any): Set<Any> = subGraph.adjacentNodeSet(node)
}
