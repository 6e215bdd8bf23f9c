package com.telralix.cat.bomxray.graph

import com.google.common.graph.NetworkBuilder
import com.telralix.cat.bomxray.graph.guava.BasicGraph
import com.telralix.cat.bomxray.graph.guava.MutableNetworkGraph
import com.telralix.cat.bomxray.graph.guava.basic
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

/**
 * Caps only the input set. Every ordered pair of output nodes builds a subgraph and runs a
 * reachability search, so the work grows with the square of the set; 20 nodes already give 380
 * pairs.
 */
private const val MAX_NODES = 20

/**
 * Construct the reachability-induced subgraph of the Control Flow Graph (CFG),
 * with respect to a filtered set of nodes.
 *
 * The reachability-induced subgraph contains the desired nodes and adds subgraph control flow reachability edges between them,
 * with respect to the control flow in the original CFG.
 * Specifically, an edge `A -> B` appears in the reachability-induced subgraph if, and only if:
 * - A and B are output nodes;
 * - there exists a path `A -> B` in the original CFG;
 * - there does not exist any other output node `A -> X -> B` in the original CFG.
 *
 * Thus, the output network preserves the control flow between the desired nodes,
 * without preserving the control flow involving other nodes.
 */
fun <N : Any, E : Any> Graph<N, E>.reachabilityInducedSubgraph(
    nodes: Set<N>,
    entry: N,
    exit: N,
    edgeType: KClass<out E>,
): MutableNetworkGraph<N, E> {
    check(nodes.size <= MAX_NODES) {
        "Reachability induced subgraph unsupported for ${nodes.size} nodes; limit to $MAX_NODES"
    }
    Graph.log.trace { "Input nodes: $nodes" }
    // The output nodes are the requested ones plus their iterated post-dominance frontiers, so the
    // result can hold more than nodes.size nodes.
    val expandedNodes = includePostDominanceFrontiers(basic, exit, nodes)

    // The guard skips the per-node loop entirely when trace is off.
    if (Graph.log.isTraceEnabled) {
        Graph.log.trace { "# Expanded set of nodes in the resulting graph: ${expandedNodes.size}" }
        expandedNodes.forEach { (Graph.log.trace { "  Expanded: $it" }) }
    }

    // Each ordered pair gets at most one edge and equal pairs are skipped, so no parallel edges or
    // self-loops are ever added.
    val result = MutableNetworkGraph(NetworkBuilder.directed().build<N, E>())
    expandedNodes.forEach(result::addNode)
    // Holds every node except the output nodes. A pair's two endpoints are added only for its own
    // check, so a path found may cross non-output nodes but never a third output node.
    val nodesExceptExpanded = mutableSetOf<N>().apply { addAll(nodeSet() - expandedNodes) }

    product(expandedNodes, expandedNodes).forEach { (branch, otherBranch) ->
        if (branch != otherBranch) {
            nodesExceptExpanded.add(branch)
            nodesExceptExpanded.add(otherBranch)
            // Check if there is a path from [branch] to [otherBranch] in the original CFG, such that
            // it does not include any output node.
            // If there is such a path, add a reachability edge
            if (subgraph(this, nodesExceptExpanded, edgeSet()).isReachable(branch, otherBranch)) {
                // A fresh edge per pair is needed because a Guava network rejects one edge object
                // joining two different node pairs. edgeType must have a constructor with no
                // required parameters.
                result.addEdge(branch, otherBranch, edgeType.createInstance())
                Graph.log.trace { "Add reachability edge: $branch -> $otherBranch" }
            }
            // Removing both restores the invariant for the next pair; neither was present before,
            // since both come from expandedNodes.
            nodesExceptExpanded.remove(branch)
            nodesExceptExpanded.remove(otherBranch)
        }
    }
    return result
}

//\\//\\//\\//\\//\\//\\//\\// EXPANSION 0: POST-DOMINANCE FRONTIERS //\\//\\//\\//\\//\\//\\//\\//

/**
 * Given a set of nodes, returns the expanded set,
 * which includes the post-dominance frontiers of the nodes.
 */
private fun <N : Any> includePostDominanceFrontiers(
    graph: BasicGraph<N>, exit: N, nodes: Set<N>,
): Set<N> {
    // Dominance computed on the transposed graph, rooted at exit, gives post-dominance.
    val postDominators = transpose(graph).dominance(exit)
    val postDominanceFrontierMap = postDominators.dominanceFrontierMap()

    // Collecting the set of nodes is the equivalent to expanding [nodes] with the union of all of their
    // post-dominance frontiers.
    val expandedNodes = mutableSetOf<N>().apply { addAll(nodes) }
    val worklist = ArrayDeque<N>().apply { addAll(nodes) }
    val done = mutableListOf<N>()
    while (worklist.isNotEmpty()) {
        val n = worklist.removeFirst()
        // Frontier nodes are queued in turn, so the result is closed under taking frontiers, and
        // done stops revisits when frontiers form cycles. Nodes missing from the map add nothing,
        // and an empty input yields an empty set.
        if (n !in done) {
            done.add(n)

            postDominanceFrontierMap[n]?.let { postDominanceFrontier ->
                worklist.addAll(postDominanceFrontier)
                expandedNodes.addAll(postDominanceFrontier)
            }
        }
    }
    return expandedNodes
}

//\\//\\//\\//\\//\\//\\//\\// HELPER //\\//\\//\\//\\//\\//\\//\\//

/**
 * Returns the Cartesian product between [first] and [second].
 */
private fun <N : Any> product(first: Set<N>, second: Set<N>): List<Pair<N, N>> {
    return first.flatMap { branch -> second.map { branch to it } }
}
