package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import kotlin.reflect.KClass

/**
 * Traverse the graph neighbors of specified node by Object Model type over out edges.
 *
 * @param T neighbors Object Model type to return
 */
fun <T : Any, N : Any, E : Any> Graph<N, E>.traverseOut(
  edgeType: KClass<out E>,
  nodeType: KClass<T>,
  from: N,
): Sequence<T> = traverse(edgeType, nodeType, from, TraverseDirection.OUT)

/**
 * Traverse all nodes (of any type) by Edge Object Model type over out edges.
 *
 * @param T the type the neighbors are returned as
 */
fun <N : Any, E : Any> Graph<N, E>.traverseOut(
  edgeType: KClass<out E>,
  from: N,
): Sequence<N> = traverse(edgeType, from, TraverseDirection.OUT)

/**
 * Traverse the graph neighbors of specified node by Object Model type over in edges.
 *
 * @param T neighbors Object Model type to return
 */
fun <T : Any, N : Any, E : Any> Graph<N, E>.traverseIn(
  edgeType: KClass<out E>,
  nodeType: KClass<T>,
  from: N,
): Sequence<T> = traverse(edgeType, nodeType, from, TraverseDirection.IN)

/**
 * Traverse all nodes (of any type) by Edge Object Model type over in edges.
 *
 * @param T the type the neighbors are returned as
 */
fun <N : Any, E : Any> Graph<N, E>.traverseIn(
  edgeType: KClass<out E>,
  from: N,
): Sequence<N> = traverse(edgeType, from, TraverseDirection.IN)

/**
 * Traverse the graph in a specific direction.
 *
 * @param T neighbors Object Model type to return
 */
internal fun <T : Any, N : Any, E : Any> Graph<N, E>.traverse(
  edgeType: KClass<out E>,
  nodeType: KClass<T>,
  from: N,
  direction: TraverseDirection,
): Sequence<T> {
  val edges = when (direction) {
    // filterIsInstance runs eagerly into a list, so the matching edges are fixed when traverse is
    // called. Subclasses of edgeType match too.
    TraverseDirection.OUT -> outEdges(from).filterIsInstance(edgeType.java)
    TraverseDirection.IN -> inEdges(from).filterIsInstance(edgeType.java)
  }

  // This picks the endpoint opposite from. A self-loop yields from itself.
  val adjacentNode = when (direction) {
    TraverseDirection.OUT -> EndpointPair<N>::target
    TraverseDirection.IN -> EndpointPair<N>::source
  }

  // The edge iterator is taken for each iteration of the returned sequence.
  return sequence {
    // A new iterator over the same list is taken on each pass, so the sequence can be iterated
    // more than once. incidentNodes is still looked up lazily, per edge, on each pass.
    val iter = edges.iterator()
    while (iter.hasNext()) {
      val edge = iter.next()
      val endpoints = incidentNodes(edge)
      val node = adjacentNode(endpoints)
      // Edges whose adjacent node is not a nodeType are skipped rather than failing.
      if (nodeType.isInstance(node)) {
        // The unchecked cast is guarded by the isInstance check just above.
        yield(node as T)
      }
    }
  }
}

/**
 * Traverse the graph in a specific direction.
 *
 * @param T the type the neighbors are returned as
 */
internal fun <N : Any, E : Any> Graph<N, E>.traverse(
  edgeType: KClass<out E>,
  from: N,
  direction: TraverseDirection,
): Sequence<N> {
  val edges = when (direction) {
    TraverseDirection.OUT -> outEdges(from).filterIsInstance(edgeType.java)
    TraverseDirection.IN -> inEdges(from).filterIsInstance(edgeType.java)
  }

  val adjacentNode = when (direction) {
    TraverseDirection.OUT -> EndpointPair<N>::target
    TraverseDirection.IN -> EndpointPair<N>::source
  }

  // The edge iterator is taken for each iteration of the returned sequence.
  return sequence {
    // Every matching edge yields one node with no type filter, so parallel edges yield the same
    // node repeatedly.
    val iter = edges.iterator()
    while (iter.hasNext()) {
      val edge = iter.next()
      incidentNodes(edge)
        .let { adjacentNode(it) }
        .let { yield(it) }
    }
  }
}

/**
 * Traverse all nodes by Edge Object Model type [EE] over out edges.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("traverseOutByEdge")
inline fun <reified EE : Any> Graph<*, *>.traverseOut(from: Any): Sequence<Any> =
  (this as Graph<Any, Any>).traverseOut(EE::class, from)

/**
 * Traverse the neighbors of type [T] by Edge Object Model type [EE] over out edges.
 */
@Suppress("UNCHECKED_CAST")
@JvmName("traverseOutByEdgeAndNode")
inline fun <reified EE : Any, reified T : Any> Graph<*, *>.traverseOut(from: Any): Sequence<T> =
  (this as Graph<Any, Any>).traverseOut(EE::class, T::class, from)
