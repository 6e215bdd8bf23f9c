package com.telralix.cat.bomxray.graph

import com.google.common.graph.EndpointPair
import com.google.common.graph.GraphBuilder
import com.google.common.graph.Traverser
import com.telralix.cat.bomxray.graph.guava.BasicGraph

/**
 * The dominators of the nodes reachable from [entry] (Cooper, Harvey and Kennedy's iterative algorithm).
 */
fun <N : Any, E : Any> Graph<N, E>.dominance(entry: N): Dominance<N> = Dominance(this, entry)

class Dominance<N : Any> internal constructor(private val graph: Graph<N, *>, entry: N) {
    /** Reachable nodes in reverse postorder, with their position. */
    private val order = Traverser.forGraph<N> { graph.successorSet(it) }.depthFirstPostOrder(entry).reversed()
        .withIndex().associateTo(LinkedHashMap()) { it.value to it.index }

    /** Immediate dominator of every reachable node; the entry is its own. */
    private val idom = LinkedHashMap<N, N>().apply { put(entry, entry) }

    init {
        var changed = true
        while (changed) {
            changed = false
            for (node in order.keys.drop(1)) {
                val dominator = graph.predecessorSet(node).filter { it in idom }.reduce(::intersect)
                if (idom.put(node, dominator) != dominator) changed = true
            }
        }
    }

    private fun intersect(a: N, b: N): N {
        var x = a
        var y = b
        while (x != y) {
            while (order.getValue(x) > order.getValue(y)) x = idom.getValue(x)
            while (order.getValue(y) > order.getValue(x)) y = idom.getValue(y)
        }
        return x
    }

    /**
     * The dominator tree; its edges go node → immediate dominator when [towardsRoot], else the other way.
     */
    fun dominatorTree(towardsRoot: Boolean = false): Graph<N, EndpointPair<N>> {
        val tree = GraphBuilder.directed().build<N>()
        order.keys.forEach(tree::addNode)
        idom.forEach { (node, dominator) ->
            if (node != dominator) if (towardsRoot) tree.putEdge(node, dominator) else tree.putEdge(dominator, node)
        }
        return BasicGraph(tree)
    }

    /**
     * The dominance frontier of every reachable node.
     */
    fun dominanceFrontierMap(): Map<N, Set<N>> {
        val frontiers = order.keys.associateWithTo(LinkedHashMap()) { LinkedHashSet<N>() }
        for (node in order.keys) {
            val predecessors = graph.predecessorSet(node).filter { it in order }
            if (predecessors.size < 2) continue
            for (predecessor in predecessors) {
                var runner = predecessor
                while (runner != idom.getValue(node)) {
                    frontiers.getValue(runner).add(node)
                    runner = idom.getValue(runner)
                }
            }
        }
        return frontiers
    }
}
