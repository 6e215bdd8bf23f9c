/*
 * Finds loops in a method's statement graph. It reads the statements from BonesBuilderContext and
 * the shared MutableGraph from the task attributes. It then narrows the graph to statements and
 * control flow edges, and runs IterativeLoopIdentifier from the first statement tagged ENTRY. The
 * result is a map from each loop member to its loop header, which is written to the trace log when
 * tracing is on.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.IterativeLoopIdentifier
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.tag.hasTag

import mu.KotlinLogging

class IdentifyLoopsTask : Task {

    companion object {
        private val log = KotlinLogging.logger { }
    }

    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require<BonesBuilderContext>()
        val stmts = builderContext.statements

        val graph = context.attributes.require(MutableGraph::class)

        // figure out graph that contains Statements and Control Flow Edges
        val types = graph.types
        // The restriction keeps edges other than control flow out of loop detection.
        val subgraph = graph.subgraph(
            types.find<BoneStatement>().toSet(),
            types.find<ControlFlowEdge>().toSet()
        )

        // maps each loop member statement to its loop header
        val loopHeaders = mutableMapOf<BoneStatement, BoneStatement>()

        val loopIdentifier = IterativeLoopIdentifier(subgraph)
        // Only the first ENTRY-tagged statement in list order is processed, because the method
        // returns right after handling it.
        for (stmt in stmts) {
            if (stmt.hasTag(ControlTags.ENTRY)) {
                loopHeaders.putAll(loopIdentifier.identifyLoopsIteratively(stmt))

                // log loop report
                if (log.isTraceEnabled) {
                    log.trace { "Loop headers:" }
                    stmts.asSequence()
                        .filter { it.hasTag(ControlTags.LOOP_HEAD) }
                        .forEach { log.trace { "${it.block?.index}: $it" } }

                    log.trace { "# Loop members: ${loopHeaders.keys.size}" }

                    log.trace { "Statement -> Loop Header: " }
                    loopHeaders.entries.forEach {
                        log.trace { "${it.key.block?.index}: ${it.key} -> ${it.value.block?.index}: ${it.value}" }
                    }
                }

                log.trace { "${loopHeaders.values.size} Loops identified" }

                return
            }
        }
        // Reached only when no statement carries the ENTRY tag, which includes an empty statement
        // list.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
