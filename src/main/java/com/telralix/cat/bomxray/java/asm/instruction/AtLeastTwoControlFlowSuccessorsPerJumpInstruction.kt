/*
 * Checks that each JumpInstruction other than GOTO has at least two distinct successor nodes. It
 * skips nodes caught by the UNREACHABLE/DEAD_END tag check and reports a failure for each jump
 * with fewer successors.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.objectweb.asm.Opcodes.GOTO

@Suppress("UnstableApiUsage")
internal object AtLeastTwoControlFlowSuccessorsPerJumpInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext,
                        graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.types.find(JumpInstruction::class)) {
            if (node.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END)) {
                continue
            }
            
            // GOTO instructions only need 1 successor
            if (node.opcode == GOTO) {
                continue
            }

            // successorSet counts distinct nodes over edges of every type. For example, an IFEQ
            // whose branch target is also its fall-through node yields a set of size 1 and fails.
            val successors = graph.successorSet(node)

            if (successors.size < 2) {
                context.failure("JumpInstruction without at least 2 successors: [${instructionIndex(node)}]: $node")
            }
        }
    }
}
