/*
 * Checks that, for every live instruction tagged USES, the values it reads come from definitions
 * of the same slot. Incoming DefUse sources are gathered, skipping any linked only by MERGE-tagged
 * edges. Each remaining source must be a DEFINES-tagged parameter value or a DEFINES-tagged
 * instruction writing the same slot.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.bone.graph.DefUse
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object DefUseConnectivityForLoadStoreInstructions: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find<Instruction>()
            .filter { it.hasTag(DataTags.USES) }
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
            .forEach { node ->
                val index = instructionIndex(node)
                // Sources reaching this use over at least one DefUse edge not tagged MERGE
                val incomingDefNodes = graph.traverseIn(DefUse::class, node)
                    .filter { def ->
                        graph.edgesConnecting(def, node)
                            .filterIsInstance<DefUse>()
                            .any { !it.hasTag(DataTags.MERGE) }
                    }

                // At least one source is required, so a use with none fails. For a load of slot 2
                // fed by a store to slot 2 and by a parameter value, both tagged DEFINES, the
                // check passes; an extra source storing to slot 3 makes it fail.
                val result = incomingDefNodes.any() &&
                        incomingDefNodes
                            .all { def ->
                                (def is ParameterFrameValue && def.hasTag(DataTags.DEFINES)) ||
                                        (def is Instruction && def.slot == node.slot && def.hasTag(DataTags.DEFINES))
                            }

                if(!result) {
                    context.failure("An Instruction tagged USES does not receive DefUse edge from a corresponding DEFINES node for that slot [$index]: $node")
                }
            }
    }
}
