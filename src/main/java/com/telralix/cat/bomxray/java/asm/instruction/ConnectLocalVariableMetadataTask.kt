/*
 * Links each local-variable metadata node to the stores that feed its loads. It reads the metadata
 * list from InstructionsBuilderContext and the graph from the task attributes, then walks back
 * from each metadata over Meta edges to load frame values. From each load it follows Data edges
 * back to the first store with the same slot and matching type, and adds a meta edge from that
 * store to the metadata.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn

import mu.KotlinLogging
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

class ConnectLocalVariableMetadataTask : Task {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    override fun run(context: TaskContext) {
        val builderContext = context.attributes.require(InstructionsBuilderContext::class)

        val localVariableMetadata = builderContext.localVariableMetadata

        val graph = context.attributes.require(MutableGraph::class)

        // for each metadata, find the loads referencing it and connect the matching store feeding each load
        localVariableMetadata.forEach { metadata ->
            @Suppress("UnstableApiUsage")
            val stores = graph
                .traverseIn(Meta::class, CopyOperationFrameValue::class, metadata)
                .filter { it.instruction.opcode in ILOAD..ALOAD }
                .mapNotNull { load ->
                    graph.traverseIn(Data::class, CopyOperationFrameValue::class, load)
                        .firstOrNull { access ->
                            val opcode = access.instruction.opcode
                            // Example: an ILOAD of slot 3 fed by an ASTORE and an ISTORE to slot 3
                            // picks the ISTORE. A load with no match gives null and mapNotNull
                            // skips it, and at most one store is kept per load.
                            access.slot == load.slot && when (load.instruction.opcode) {
                                ILOAD -> opcode == ISTORE
                                LLOAD -> opcode == LSTORE
                                FLOAD -> opcode == FSTORE
                                DLOAD -> opcode == DSTORE
                                ALOAD -> opcode == ASTORE
                                else -> false
                            }
                        }
                }
                .toList()

            // Edges are added only after every lookup for this metadata has finished.
            stores.forEach { store ->
                graph.addMetaEdge(store, metadata)
            }
        }
    }
}
