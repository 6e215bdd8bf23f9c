package com.telralix.cat.bomxray.graph

import com.google.common.graph.Graphs
import com.google.common.graph.Traverser
import com.telralix.cat.bomxray.graph.guava.basic
import java.util.PriorityQueue

private fun <N : Any> Graph<N, *>.successorTraverser() = Traverser.forGraph<N> { successorSet(it) }

/**
 * Every node reachable along out-edges from [nodes]; the start nodes are included when [includeStart].
 */
fun <N : Any, E : Any> Graph<N, E>.reachableSet(nodes: Set<N>, includeStart: Boolean): Set<N> {
    val starts = nodes.filter(::containsNode)
    val roots = if (includeStart) starts else starts.flatMap(::successorSet)
    return successorTraverser().breadthFirst(roots).toSet()
}

/**
 * True if a directed path (of length ≥ 0) leads from [source] to [target].
 */
fun <N : Any, E : Any> Graph<N, E>.isReachable(source: N, target: N): Boolean =
    isReachable(sequenceOf(source), setOf(target))

fun <N : Any, E : Any> Graph<N, E>.isReachable(sources: Sequence<N>, targets: Set<N>): Boolean =
    successorTraverser().breadthFirst(sources.filter(::containsNode).toList()).any { it in targets }

/**
 * [isReachable], searching first the nodes that [heuristic] scores nearest to a target.
 */
fun <N : Any, E : Any> Graph<N, E>.isReachableAStar(
    sources: Sequence<N>,
    targets: Set<N>,
    heuristic: (current: N, target: N) -> Int,
): Boolean = bestFirst(this, sources.toList(), targets, heuristic).any { it in targets }

/**
 * The subset of [targets] reachable from [source], searched best-first by [heuristic].
 */
fun <N : Any> reachableSubsetAStar(
    graph: Graph<N, *>,
    source: N,
    targets: Set<N>,
    heuristic: (current: N, target: N) -> Int,
): Set<N> = bestFirst(graph, listOf(source), targets, heuristic).filter { it in targets }.take(targets.size).toSet()

private fun <N : Any> bestFirst(
    graph: Graph<N, *>,
    sources: List<N>,
    targets: Set<N>,
    heuristic: (N, N) -> Int,
): Sequence<N> = sequence {
    val queue = PriorityQueue<Pair<Int, N>>(compareBy { it.first })
    val seen = HashSet<N>()
    fun visit(node: N) {
        if (seen.add(node)) queue.add((targets.minOfOrNull { heuristic(node, it) } ?: 0) to node)
    }
    sources.filter(graph::containsNode).forEach(::visit)
    while (queue.isNotEmpty()) {
        val node = queue.poll().second
        yield(node)
        graph.successorSet(node).forEach(::visit)
    }
}

/**
 * Depth-first preorder along out-edges from [start].
 */
fun <N : Any, E : Any> Graph<N, E>.depthFirstIterator(start: N): Sequence<N> =
    successorTraverser().depthFirstPreOrder(start).asSequence()

/**
 * True if the graph has a directed cycle, a self-loop included.
 */
fun Graph<*, *>.hasCycle(): Boolean = Graphs.hasCycle(basic.graph)
