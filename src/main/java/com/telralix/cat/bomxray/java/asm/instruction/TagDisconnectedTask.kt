/*
 * Tags instructions by their control flow edges after those edges exist in the shared graph.
 * Instructions come from the InstructionsBuilderContext attribute and the graph from the
 * MutableGraph attribute. Each instruction is tested separately for incoming and outgoing
 * ControlFlowEdge edges. The verification rules in this package filter instructions by the tags
 * set here.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.tag.tag

import mu.KLogger
import mu.KotlinLogging

/**
 * Tags instructions that have no control flow edges. No edges in == {@linkplain ControlTags#UNREACHABLE unreachable},
 * No edges out == {@linkplain ControlTags#DEAD_END dead end}.
 */
public class TagDisconnectedTask : Task {
  companion object {
    private val log: KLogger = KotlinLogging.logger {}
  }

  override fun run(context: TaskContext) {
    val instructions = context.attributes.require(InstructionsBuilderContext::class).instructions
    val graph = context.attributes.require(MutableGraph::class)
    instructions.values.forEach { instruction ->
      val label = if (instruction is LabelInstruction) graph.traverseOut(Creates::class, instruction).single() as BoneLabel else null
      if (graph.traverseIn(ControlFlowEdge::class, instruction).none()) {
        instruction.tag(ControlTags.UNREACHABLE)
        label?.tag(ControlTags.UNREACHABLE)
      }
      // This test is independent of the incoming one, so an instruction with no control flow edges
      // at all gets both tags.
      if (graph.traverseOut(ControlFlowEdge::class, instruction).none()) {
        instruction.tag(ControlTags.DEAD_END)
        label?.tag(ControlTags.DEAD_END)
      }
    }
  }
}
