/*
 * Checks that every local-variable load instruction is tagged USES and every local-variable store
 * is tagged DEFINES. Instructions are picked by their ASM opcode, covering the five load kinds and
 * the five store kinds. One combined failure is reported if any of them lacks its tag.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.DataTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ASTORE
import org.objectweb.asm.Opcodes.DLOAD
import org.objectweb.asm.Opcodes.DSTORE
import org.objectweb.asm.Opcodes.FLOAD
import org.objectweb.asm.Opcodes.FSTORE
import org.objectweb.asm.Opcodes.ILOAD
import org.objectweb.asm.Opcodes.ISTORE
import org.objectweb.asm.Opcodes.LLOAD
import org.objectweb.asm.Opcodes.LSTORE

internal object DefUseTagsOnLoadStoreInstructions: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // Loads and stores come from two separate scans over all Instruction nodes, and an
        // instruction with any other opcode lands in neither list.
        val allLoadInstructions = graph.types.find<Instruction>().filter {
            when(it.instruction.opcode) {
                ILOAD -> true
                LLOAD -> true
                FLOAD -> true
                DLOAD -> true
                ALOAD -> true
                else -> false
            }
        }

        val allStoreInstructions = graph.types.find<Instruction>().filter {
            when (it.instruction.opcode) {
                ISTORE -> true
                LSTORE -> true
                FSTORE -> true
                DSTORE -> true
                ASTORE -> true
                else -> false
            }
        }

        // all is true on an empty list, so a method with no loads, or no stores, passes that half
        // of the check.
        val loadTags = allLoadInstructions.all { it.hasTag(DataTags.USES) }
        val storeTags = allStoreInstructions.all { it.hasTag(DataTags.DEFINES) }

        if(!loadTags || !storeTags) {
            context.failure("IINC or *LOAD or *STORE instructions don't have the correct def/use tags")
        }
    }
}
