package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.dominance
import com.telralix.cat.bomxray.graph.isReachable
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.tag

/**
 * Finds the natural loops of a statement control-flow graph: a back edge goes to a statement that dominates its source.
 * Tags headers [ControlTags.LOOP_HEAD], back-edge sources [ControlTags.LOOP_TAIL] and back edges [ControlTags.BACK_EDGE].
 */
class IterativeLoopIdentifier(private val graph: Graph<NodeEntity, EdgeEntity>) {

    /**
     * Maps each loop member statement to the header of its innermost loop.
     */
    fun identifyLoopsIteratively(entry: BoneStatement): Map<BoneStatement, BoneStatement> {
        val dominators = graph.dominance(entry).dominatorTree(true)
        val bodies = LinkedHashMap<NodeEntity, MutableSet<NodeEntity>>()

        for (edge in graph.edges()) {
            val source = graph.incidentNodes(edge).source()
            val header = graph.incidentNodes(edge).target()
            if (!dominators.containsNode(source) || !dominators.isReachable(source, header)) continue

            edge.tag(ControlTags.BACK_EDGE)
            source.tag(ControlTags.LOOP_TAIL)
            header.tag(ControlTags.LOOP_HEAD)

            // walk backwards from the tail up to the header
            val body = bodies.getOrPut(header) { mutableSetOf(header) }
            val work = ArrayDeque(listOf(source))
            while (work.isNotEmpty()) {
                val node = work.removeLast()
                if (body.add(node)) work.addAll(graph.predecessors(node).filter(dominators::containsNode))
            }
        }

        // outer loops first, so that inner headers win
        val result = mutableMapOf<BoneStatement, BoneStatement>()
        bodies.entries.sortedByDescending { it.value.size }.forEach { (header, body) ->
            (body - header).forEach { result[it as BoneStatement] = header as BoneStatement }
        }
        return result
    }
}
