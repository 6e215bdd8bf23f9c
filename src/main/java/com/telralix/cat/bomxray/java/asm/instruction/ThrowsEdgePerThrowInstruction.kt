/*
 * Requires each ThrowInstruction that passes the UNREACHABLE/DEAD_END tag filter to have an
 * outgoing Throws edge ending at a BoneLabel. Each instruction that lacks one is reported with its
 * index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object ThrowsEdgePerThrowInstruction : InstructionGraphVerificationRule() {
  override fun verify(
    context: RuleContext,
    graph: MutableGraph<NodeEntity, EdgeEntity>,
  ) {
    graph.types.find(ThrowInstruction::class)
        .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
        .forEach { throwInstruction ->
          if (graph.outEdges(throwInstruction).filterIsInstance<Throws>().none {
                graph.incidentNodes(it).target() is BoneLabel
              }) {
            context.failure("ThrowInstruction should have an outgoing Throws edge to a BoneLabel [${throwInstruction.index}]: $throwInstruction")
          }
        }
  }
}
