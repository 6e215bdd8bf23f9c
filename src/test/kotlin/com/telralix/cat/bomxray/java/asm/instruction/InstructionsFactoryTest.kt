/*
 * Builds an instruction graph for each method of the Samples fixture with InstructionsFactory and
 * checks it against the ASM instruction list, the edge counts and the loop back edges. The second
 * test damages a graph and checks which verification rules then fail. It runs the analysis tasks
 * by hand and puts one task that deletes an edge right after the graph builder, so every later
 * task sees the damaged graph. It reads the names of the failed rules back out of the
 * IllegalStateException message.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Throws
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.task.Task
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskContext
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory
import com.telralix.cat.bomxray.java.asm.MethodContextFactory
import com.telralix.cat.bomxray.java.asm.fixture.Samples
import com.telralix.cat.bomxray.java.asm.instruction.fixture.Spin
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactoryImpl
import java.util.concurrent.Executors
import kotlin.reflect.KClass
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.Opcodes.INVOKESTATIC

class InstructionsFactoryTest {
    private val types = JavaTypeFactoryImpl()
    /**
     * Shared by both tests in the first case, and verify is set once here, so every create call in
     * this class runs with it on.
     */
    private val factory = InstructionsFactory(types, MethodContextFactory(types)).apply { verify = true }
    /**
     * The Samples fixture is read into a single ClassNode, and each method graph below is built
     * from one of its methods.
     */
    private val samples = ClassNodeFactory().create(Samples::class.java)

    /** Control-flow edges from an instruction back to one at or before it: the loops. */
    private fun backEdges(instructions: Instructions) = instructions.controlFlowEdges.map { instructions.graph.incidentNodes(it) }
        .filter { (it.source() as? Instruction)?.index ?: -1 >= (it.target() as? Instruction)?.index ?: Int.MAX_VALUE }
        .map { "${(it.source() as Instruction).index}->${(it.target() as Instruction).index}" }.toList()

    @Test
    fun `builds the graph of each sample method with every rule passing`() {
        // The graphs are keyed by method name, so two methods with the same name would leave only
        // the later one in the map.
        val built = samples.methods.associate { it.name to factory.create(samples, it) }
        // The graph is compared with the full ASM InsnList, labels and line-number nodes included,
        // so it must hold one entry per node in the same order.
        built.forEach { (name, graph) ->
            assertEquals(samples.methods.single { it.name == name }.instructions.toList(), graph.instructions.map { it.instruction }.toList())
        }
        // Each value is "a/b": a is the number of control-flow edges that are Control and b is the
        // number of all other kinds. For example, tryCatch has 16 Control edges and 8 others,
        // while most methods have none of the other kinds.
        assertEquals(
            mapOf("<init>" to "7/0", "locals" to "20/0", "fieldStore" to "10/0", "arrayStore" to "11/0", "calls" to "8/0",
                "max" to "17/0", "loop" to "34/0", "select" to "23/0", "tryCatch" to "16/8", "sync" to "33/34", "lambda" to "7/0",
                "fail" to "8/1", "lambda\$lambda\$0" to "7/0"),
            built.mapValues { (_, graph) -> graph.controlFlowEdges.partition { it is Control }.let { "${it.first.size}/${it.second.size}" } })
        // Only the loop method is checked for back edges here, and it has exactly one: from index
        // 25 back to index 8.
        assertEquals(listOf("25->8"), backEdges(built.getValue("loop")))
        val tryCatch = built.getValue("tryCatch")
        // tryCatch holds exactly one INVOKESTATIC, and its handler must catch
        // NumberFormatException. With no handler, the safe call gives the string "null" and the
        // assertion fails.
        assertEquals("Ljava/lang/NumberFormatException;",
            tryCatch.exceptionHandlerOf(tryCatch.instructions.single { it.opcode == INVOKESTATIC })?.type.toString())

        // A loop that never reaches EXIT: the rules that need a path to EXIT skip its cyclic graph
        val spin = ClassNodeFactory().create(Spin::class.java)
        // With verify on, create still returns for this endless loop, and the one back edge runs
        // from index 3 to index 0.
        assertEquals(listOf("3->0"), backEdges(factory.create(spin, spin.methods.single { it.name == "spin" })))
    }

    @Test
    fun `a graph built wrong fails the rule that guards it`() {
        // Builds the same chain of tasks as the factory for one sample method, with removeEdge
        // placed directly after InstructionGraphBuilderTask. It returns the set of rule names that
        // fail verification.
        fun failedRules(method: String, kind: KClass<out EdgeEntity>, from: (NodeEntity) -> Boolean, to: (NodeEntity) -> Boolean): Set<String> {
            val node = samples.methods.single { it.name == method }
            // Removes one edge only: the first edge, in edgeSet order, of the given kind whose
            // ends match both predicates. If no edge matches, first throws NoSuchElementException,
            // which is not the IllegalStateException the caller expects.
            val removeEdge = object : Task {
                override fun run(context: TaskContext) {
                    // The MutableGraph comes from the shared task attributes, where the tasks that
                    // run earlier left it.
                    val graph = context.attributes.require(MutableGraph::class)
                    graph.removeEdge(graph.edgeSet().first { kind.isInstance(it) && graph.incidentNodes(it).let { p -> from(p.source()) && to(p.target()) } })
                }
            }
            val e = assertThrows<IllegalStateException> {
                // Each call seeds a fresh InstructionsBuilderContext, so no state carries over
                // between the calls below.
                TaskManager.Builder().executor(Executors.newSingleThreadExecutor()).attributes(TaskAttributes().apply { set(InstructionsBuilderContext()) })
                    .task(InstructionAnalyzerTask(types, MethodContextFactory(types), samples.name, node))
                    .task(InstructionGraphBuilderTask()).task(removeEdge)
                    .task(TagDisconnectedTask()).task(PruneSpuriousMergesTask()).task(ConnectLocalVariableMetadataTask())
                    .task(DefUseAnalysisTask()).task(InstructionGraphVerificationTask(samples.name, node)).build().run()
            }
            // The first line of the message is dropped. Each later line is expected to look like
            // "RuleName: detail", and the set removes rules reported more than once.
            return e.message!!.lines().drop(1).map { it.substringBefore(':') }.toSet()
        }
        // Matches the EXIT sentinel by equality.
        val exit: (NodeEntity) -> Boolean = { it == SentinelLabel.EXIT_LABEL }
        assertEquals(setOf("ControlFlowFromReturnToSentinelExit"), failedRules("max", Control::class, { it is ReturnInstruction }, exit))
        assertEquals(setOf("AtLeastTwoControlFlowSuccessorsPerJumpInstruction"),
            failedRules("max", Control::class, { it is JumpInstruction }, { it is Instruction && it.index == 9 }))
        // Removes any Data edge that leaves a ParameterFrameValue in max, whatever its target.
        assertEquals(setOf("DefUseConnectivityForLoadStoreInstructions"), failedRules("max", Data::class, { it is ParameterFrameValue }, { true }))
        assertEquals(setOf("NewOperationFrameValueOutgoingDataFlowCardinality"),
            failedRules("fail", Data::class, { it is NewOperationFrameValue }, { it is Instruction }))
        // One removal can break several rules: cutting the Throws edge from the throw in fail to
        // EXIT fails all three rules, and the set must match exactly.
        assertEquals(setOf("SentinelEntryExitReachability", "SentinelExitPostDominatesAllInstructions", "ControlFlowGraphIsConnected"),
            failedRules("fail", Throws::class, { it is ThrowInstruction }, exit))
    }
}
