/*
 * Checks the bones intermediate representation that the runtime builds for the bodies of scanned
 * methods. bodies scans one class through a workspace built with the class inspector and maps each
 * method name to its Bones. listing prints the IR with BonesPrinter, and flow flattens the printed
 * body, routing and exceptions sections into one line for compact expectations. The tests compare
 * listings for fixture classes, inspect the data-flow and control-flow views and their loop tags,
 * and remove edges from a bones graph to show that each verification rule reports the break it
 * guards.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.BoneTextifier
import com.telralix.cat.bomxray.bone.Bones
import com.telralix.cat.bomxray.bone.BonesPrinter
import com.telralix.cat.bomxray.bone.expression.BoneExpression
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.AssignStatement
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.bone.statement.GotoStatement
import com.telralix.cat.bomxray.bone.statement.IfStatement
import com.telralix.cat.bomxray.bone.statement.ReturnStatement
import com.telralix.cat.bomxray.bone.statement.SwitchStatement
import com.telralix.cat.bomxray.bone.variable.BoneVariable
import com.telralix.cat.bomxray.common.task.TaskAttributes
import com.telralix.cat.bomxray.common.task.TaskManager
import com.telralix.cat.bomxray.container.file.ClassContainer
import com.telralix.cat.bomxray.embedded.BomXrayRuntime
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.java.asm.bone.fixture.Ops
import com.telralix.cat.bomxray.java.asm.fixture.Samples
import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory
import com.telralix.cat.bomxray.workspace.classes
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.Executors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.objectweb.asm.tree.MethodNode

class BonesTest {
    // the runtime's own factories, with every rule of both graphs verified
    private val runtime = BomXrayRuntime().apply {
        // Reads a private field of the runtime by reflection so verification can be switched on in
        // the factories it already holds. The field names must match the runtime's declarations,
        // or getDeclaredField throws NoSuchFieldException.
        fun field(name: String) = BomXrayRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
        (field("boneGraphFactory") as BoneGraphFactory).verify = true
        (field("instructionsFactory") as InstructionsFactory).verify = true
    }
    /**
     * One printer serves both listing and text, so statements inside edge strings render exactly
     * as in the listing.
     */
    private val printer = BonesPrinter(BoneTextifier())

    /**
     * Builds a workspace from a single ClassContainer, picks the class whose dotted name equals
     * the Java class name, and forces each method's body through !!. The map is keyed by the
     * method's simple name, so a later overload would replace an earlier one.
     */
    private fun bodies(klass: Class<*>) = runtime.createWorkspaceBuilder().inspector(runtime.createClassInspector())
        .container(ClassContainer(klass)).build().classes.single { it.name.name == klass.name }
        .methods.associate { it.name.name to it.body!!.get() as Bones }

    /**
     * Prints the whole IR of one body into a string.
     */
    private fun listing(bones: Bones) = StringWriter().also { printer.print(PrintWriter(it), bones) }.toString()

    /** The [body], [routing] and [exceptions] sections, without line numbers, joined by "; ". */
    private fun flow(bones: Bones) = listing(bones).substringAfter("[body]").lines()
        .map { it.substringAfter(" | ").trim().replace(Regex(" +"), " ") }.filter { it.isNotEmpty() }.joinToString("; ")

    /**
     * Renders a node as the edge strings show it: a statement as printed without the line-number
     * gutter, a variable by name, and anything else by toString.
     */
    private fun text(node: NodeEntity) = when (node) {
        is BoneStatement -> printer.renderStatement(node).substringAfter("| ").trim()
        is BoneVariable -> node.name
        else -> node.toString()
    }

    /**
     * Turns edges into sorted "source > target" strings so comparisons ignore iteration order. By
     * default it uses every edge of the graph.
     */
    private fun edges(graph: Graph<NodeEntity, EdgeEntity>, edges: Sequence<EdgeEntity> = graph.edges()) =
        edges.map { graph.incidentNodes(it).let { p -> "${text(p.source())} > ${text(p.target())}" } }.sorted().toList()

    @Test
    fun `the bones IR of a scanned method's body lists right, gives its views and passes every rule`() {
        // Samples is scanned once, and its bodies are reused for every check in this test.
        val bodies = bodies(Samples::class.java)
        // Full listing of tryCatch. The parseInt call may throw, so L1 routes to L2 and, through
        // %throws, to the handler at L3, where the caught exception is bound to r_3. this and r_1
        // keep their slot, source name and scope from the local variable table. i_2 has none and
        // is listed as a temporary. The last label, L5, has no successor.
        assertEquals("""
            [class]
              com.telralix.cat.bomxray.java.asm.fixture.Samples

            [method]
              tryCatch(Ljava/lang/String;)I

            [locals]
              this: com.telralix.cat.bomxray.java.asm.fixture.Samples; slot 0, "this", scope [L1, L5)
              r_1: java.lang.String; slot 1, "text", scope [L1, L5)
              r_3: java.lang.NumberFormatException

            [temporary]
              i_2: int

            [body]
               | ENTRY
               | L1
            60 |    i_2: int = static java.lang.Integer.parseInt(Ljava/lang/String;)I(r_1)
               | L2
            60 |    return i_2
               | L3
            62 |    r_3 = caught java.lang.NumberFormatException
               | L4
            63 |    return -1
               | L5
               | EXIT

            [routing]
              ENTRY  -> L1
              L1     -> L2, %throws(L3)
              L2     -> EXIT
              L3     -> L4
              L4     -> EXIT
              L5     -> 

            [exceptions]
              java.lang.NumberFormatException -> L3; scope [L1, L2)


            """.trimIndent(), listing(bodies.getValue("tryCatch")))
        // Every other Samples method in compact form. In sync, the monitor exit appears on both
        // the normal and the exceptional path. Two Throwable handler ranges, the second covering
        // the handler itself, both lead to L5.
        assertEquals(mapOf(
            "<init>" to "ENTRY; L1; special java.lang.Object.<init>()V(this); return; L2; EXIT; [routing]; ENTRY -> L1; " +
                "L1 -> EXIT; L2 ->",
            "locals" to "ENTRY; L1; i_3: int = i_1 + i_2; i_4 = i_3; L2; i_5: int = i_4 * 2; i_6: int = i_5 - i_2; i_7 = i_6; " +
                "L3; return i_7; L4; EXIT; [routing]; ENTRY -> L1; L1 -> L2; L2 -> L3; L3 -> EXIT; L4 ->",
            "fieldStore" to "ENTRY; L1; this.total = i_1; L2; return; L3; EXIT; [routing]; ENTRY -> L1; L1 -> L2; L2 -> EXIT; " +
                "L3 ->",
            "arrayStore" to "ENTRY; L1; arraystore ai_1 [i_2] = 42; L2; return; L3; EXIT; [routing]; ENTRY -> L1; L1 -> L2; " +
                "L2 -> EXIT; L3 ->",
            "calls" to "ENTRY; L1; i_2: int = virtual java.lang.String.length()I(r_1); " +
                "r_3: java.lang.String = static java.lang.String.valueOf(I)Ljava/lang/String;(i_2); return r_3; L2; " +
                "EXIT; [routing]; ENTRY -> L1; L1 -> EXIT; L2 ->",
            "max" to "ENTRY; L1; if i_1 <= i_2 goto L3; L2; return i_1; L3; return i_2; L4; EXIT; [routing]; ENTRY -> L1; " +
                "L1 -> L2, L3; L2 -> EXIT; L3 -> EXIT; L4 ->",
            "loop" to "ENTRY; L1; i_2 = 0; L2; i_3 = 0; L3; if i_3 >= i_1 goto L6; L4; i_4: int = i_2 + i_3; i_2 = i_4; L5; " +
                "i_5: int = i_3 + 1; i_3 = i_5; goto L3; L6; return i_2; L7; EXIT; [routing]; ENTRY -> L1; L1 -> L2; " +
                "L2 -> L3; L3 -> L4, L6; L4 -> L5; L5 -> L3; L6 -> EXIT; L7 ->",
            "select" to "ENTRY; L1; switch i_1 {; case 1 goto L2; case 2 goto L3; default goto L4; }; L2; return \"one\"; L3; " +
                "return \"two\"; L4; return \"many\"; L5; EXIT; [routing]; ENTRY -> L1; L1 -> L2, L3, L4; L2 -> EXIT; " +
                "L3 -> EXIT; L4 -> EXIT; L5 ->",
            "sync" to "ENTRY; L1; r_2 = r_1; lock r_1; L2; i_3: int = this.total; i_4: int = i_3 + 1; this.total = i_4; L3; " +
                "unlock r_2; L4; goto L7; L5; r_5 = caught java.lang.Throwable; unlock r_2; L6; throw r_5; L7; return; " +
                "L8; EXIT; [routing]; ENTRY -> L1; L1 -> L2; L2 -> L3, %throws(L5); L3 -> L4, %throws(L5); L4 -> L7; " +
                "L5 -> L6; L6 -> EXIT; L7 -> EXIT; L8 ->; [exceptions]; java.lang.Throwable -> L5; scope [L2, L4); " +
                "java.lang.Throwable -> L5; scope [L5, L6)",
            "lambda" to "ENTRY; L1; " +
                "r_2: java.util.function.Supplier = static com.telralix.cat.bomxray.java.asm.fixture.Samples.lambda\$lambda\$0(Ljava/lang/String;)Ljava/lang/String;(r_1); " +
                "return r_2; L2; EXIT; [routing]; ENTRY -> L1; L1 -> EXIT; L2 ->",
            "fail" to "ENTRY; L1; r_2: java.lang.IllegalStateException = new java.lang.IllegalStateException; " +
                "special java.lang.IllegalStateException.<init>(Ljava/lang/String;)V(r_2, r_1); throw r_2; L2; EXIT; " +
                "[routing]; ENTRY -> L1; L1 -> EXIT; L2 ->",
            "lambda\$lambda\$0" to "ENTRY; L1; r_1: java.lang.String = virtual java.lang.String.trim()Ljava/lang/String;(r_0); " +
                "return r_1; L2; EXIT; [routing]; ENTRY -> L1; L1 -> EXIT; L2 ->"
        ), bodies.minus("tryCatch").mapValues { flow(it.value) })

        // locals is a straight-line arithmetic body, so its data flow can be listed edge by edge.
        val locals = bodies.getValue("locals")
        // Each variable links to the statements that read it, and each assignment links to the
        // variable it defines. For example, i_2 feeds both the sum and the subtraction, so it has
        // two outgoing edges.
        assertEquals(listOf("i_1 > i_3: int = i_1 + i_2", "i_2 > i_3: int = i_1 + i_2", "i_2 > i_6: int = i_5 - i_2",
            "i_3 > i_4 = i_3", "i_3: int = i_1 + i_2 > i_3", "i_4 = i_3 > i_4", "i_4 > i_5: int = i_4 * 2",
            "i_5 > i_6: int = i_5 - i_2", "i_5: int = i_4 * 2 > i_5", "i_6 > i_7 = i_6", "i_6: int = i_5 - i_2 > i_6",
            "i_7 = i_6 > i_7", "i_7 > return i_7"), edges(locals.dataFlow()))
        // Every data-flow edge is a Data edge.
        assertEquals(true, locals.dataFlow().edges().all { it is Data })
        // All 12 control-flow edges of locals are ControlFlowEdge instances.
        assertEquals(listOf(12, 12), listOf(locals.controlFlow().edgeCount, locals.controlFlow().edges().count { it is ControlFlowEdge }))
    }

    /**
     * The Ops fixture covers more opcode groups. In pick, a conditional value merges into one
     * variable i_3 assigned on both branches. In countDown, the postfix decrement keeps the old
     * value in i_3 before storing i_0. In tryFinally, the finally code is copied onto both the
     * normal path and the Throwable path.
     */
    @Test
    fun `the transform turns each opcode group, merged value, pending load, loop and handler into its statements`() {
        // Ops bodies include sign, which is checked on its own below.
        val bodies = bodies(Ops::class.java)
        // arrays shows a multi-dimensional allocation, widening cast, negation, shift, instanceof,
        // checked cast and a static field store. postField shows a string concatenation through an
        // invokedynamic call site, followed by a post-increment of a field whose old value is
        // returned.
        assertEquals(mapOf(
            "<init>" to "ENTRY; L1; special java.lang.Object.<init>()V(this); return; L2; EXIT; [routing]; ENTRY -> L1; " +
                "L1 -> EXIT; L2 ->",
            "pick" to "ENTRY; L1; if z_0 == 0 goto L2; i_3: int = i_1; goto L3; L2; i_3: int = i_2; L3; return i_3; L4; " +
                "EXIT; [routing]; ENTRY -> L1; L1 -> L2, L3; L2 -> L3; L3 -> EXIT; L4 ->",
            "arrays" to "ENTRY; L1; aaj_2: long[][] = new long[i_1][2]; aaj_3 = aaj_2; L2; aj_4: long[] = aaj_3[0]; " +
                "j_5: long = (long) i_1; j_6: long = -j_5; j_7: long = j_6 << 3; arraystore aj_4 [1] = j_7; L3; " +
                "i_8: int = aaj_3.length; i_9: int = r_0 instanceof java.lang.String; if i_9 == 0 goto L4; " +
                "r_10: java.lang.String = (java.lang.String) r_0; " +
                "i_11: int = virtual java.lang.String.length()I(r_10); goto L5; L4; i_11: int = 0; L5; " +
                "i_12: int = i_8 + i_11; j_13: long = (long) i_12; " +
                "com.telralix.cat.bomxray.java.asm.bone.fixture.Ops.count = j_13; L6; " +
                "ar_14: java.lang.String[] = new java.lang.String[1]; arraystore ar_14 [0] = \"s\"; return ar_14; L7; " +
                "EXIT; [routing]; ENTRY -> L1; L1 -> L2; L2 -> L3; L3 -> L4, L5; L4 -> L5; L5 -> L6; L6 -> EXIT; L7 ->",
            "compare" to "ENTRY; L1; if r_1 != null goto L5; L2; i_2: int = dcmpl(d_0, 1.5); if i_2 <= 0 goto L3; i_3: int = 1; " +
                "goto L4; L3; i_3: int = 0; L4; return i_3; L5; i_4: int = interface java.util.List.size()I(r_1); " +
                "j_5: long = static java.lang.Math.round(D)J(d_0); i_6: int = (int) j_5; i_7: int = i_4 + i_6; " +
                "return i_7; L6; EXIT; [routing]; ENTRY -> L1; L1 -> L2, L5; L2 -> L3, L4; L3 -> L4; L4 -> EXIT; " +
                "L5 -> EXIT; L6 ->",
            "lookup" to "ENTRY; L1; switch i_0 {; case 10 goto L2; case 1000 goto L3; default goto L4; }; L2; return \"a\"; " +
                "L3; return \"b\"; L4; return null; L5; EXIT; [routing]; ENTRY -> L1; L1 -> L2, L3, L4; L2 -> EXIT; " +
                "L3 -> EXIT; L4 -> EXIT; L5 ->",
            "nested" to "ENTRY; L1; i_1 = 0; L2; if i_1 >= i_0 goto L7; L3; i_2 = 0; L4; i_3: int = i_2 + 1; i_2 = i_3; L5; " +
                "if i_2 < i_1 goto L4; L6; i_4: int = i_1 + 1; i_1 = i_4; goto L2; L7; return; L8; EXIT; [routing]; " +
                "ENTRY -> L1; L1 -> L2; L2 -> L3, L7; L3 -> L4; L4 -> L5; L5 -> L4, L6; L6 -> L2; L7 -> EXIT; L8 ->",
            "countDown" to "ENTRY; L1; i_1 = 0; L2; i_2: int = i_0 + -1; i_3: int = i_0; i_0 = i_2; if i_3 <= 0 goto L4; L3; " +
                "i_4: int = i_1 + i_0; i_1 = i_4; goto L2; L4; return i_1; L5; EXIT; [routing]; ENTRY -> L1; L1 -> L2; " +
                "L2 -> L3, L4; L3 -> L2; L4 -> EXIT; L5 ->",
            "tryFinally" to "ENTRY; L1; i_1: int = virtual java.lang.String.length()I(r_0); i_2 = i_1; L2; " +
                "j_3: long = com.telralix.cat.bomxray.java.asm.bone.fixture.Ops.count; j_4: long = j_3 + 1L; " +
                "com.telralix.cat.bomxray.java.asm.bone.fixture.Ops.count = j_4; L3; return i_2; L4; " +
                "r_5 = caught java.lang.Throwable; " +
                "j_6: long = com.telralix.cat.bomxray.java.asm.bone.fixture.Ops.count; j_7: long = j_6 + 1L; " +
                "com.telralix.cat.bomxray.java.asm.bone.fixture.Ops.count = j_7; L5; throw r_5; L6; EXIT; [routing]; " +
                "ENTRY -> L1; L1 -> L2, %throws(L4); L2 -> L3; L3 -> EXIT; L4 -> L5; L5 -> EXIT; L6 ->; [exceptions]; " +
                "java.lang.Throwable -> L4; scope [L1, L2)",
            "postField" to "ENTRY; L1; " +
                "r_3: java.lang.String = dynamic java.lang.invoke.StringConcatFactory.makeConcatWithConstants(Ljava/lang/invoke/MethodHandles\$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;(r_2, \"x\u0001\"); " +
                "interface java.util.List.add(Ljava/lang/Object;)Z(r_1, r_3); L2; i_4: int = this.total; " +
                "i_5: int = i_4 + 1; this.total = i_5; return i_4; L3; EXIT; [routing]; ENTRY -> L1; L1 -> L2; " +
                "L2 -> EXIT; L3 ->"
        ), bodies.minus("sign").mapValues { flow(it.value) })
        // javac scopes a local assigned on both branches from where they meet: the store's web takes the load's name
        assertEquals("r_1: java.lang.String; slot 1, \"r\", scope [L5, L6)",
            listing(bodies.getValue("sign")).substringAfter("[locals]").lines()[2].trim())

        // nested has an outer while loop around an inner do-while, giving two loops to tag.
        val nested = bodies.getValue("nested")
        // LOOP_HEAD marks the first statement of each loop: the outer loop's test and the first
        // statement of the inner loop's body.
        assertEquals(listOf("i_3: int = i_2 + 1", "if i_1 >= i_0 goto L7"),
            nested.statements.filter { it.hasTag(ControlTags.LOOP_HEAD) }.map(::text).sorted().toList())
        // BACK_EDGE marks the control edges that close each loop: the outer goto back to its test,
        // and the inner conditional jump back to its body.
        assertEquals(listOf("goto L2 > if i_1 >= i_0 goto L7", "if i_2 < i_1 goto L4 > i_3: int = i_2 + 1"),
            edges(nested.graph, nested.control.filter { it.hasTag(ControlTags.BACK_EDGE) }))
    }

    /**
     * Each case removes the matching edges from a freshly scanned graph and runs the verification
     * task on it. The failing rules are then compared by name.
     */
    @Test
    fun `a bones graph missing an edge fails the rule that guards it`() {
        // The failure message's first line is dropped, and each remaining line is cut at its
        // colon, leaving the failing rule names joined by commas in report order.
        fun failed(method: String, from: (NodeEntity) -> Boolean, to: (NodeEntity) -> Boolean): String {
            // bodies rescans the class on every call, so each case mutates its own graph.
            val graph = bodies(Samples::class.java).getValue(method).graph
            graph.edges().filter { graph.incidentNodes(it).let { p -> from(p.source()) && to(p.target()) } }.toList().forEach { graph.removeEdge(it) }
            // The verification task reads the graph from the task attributes under the
            // MutableGraph key. It is run with an empty MethodNode.
            val attributes = TaskAttributes().apply { put(MutableGraph::class, graph) }
            return assertThrows<IllegalStateException> {
                TaskManager.Builder().executor(Executors.newSingleThreadExecutor()).attributes(attributes)
                    .task(BoneGraphVerificationTask(method, MethodNode())).build().run()
            }.message!!.lines().drop(1).joinToString { it.substringBefore(':') }
        }
        // Cutting the return→EXIT edge in max breaks two rules: a return must reach the exit
        // sentinel, and a tail statement must flow on to a label.
        assertEquals("ReturnStatementConnectedByControlToSentinelExit, ControlFlowFromTailStatementToBoneLabel",
            failed("max", { it is ReturnStatement }, { it == SentinelLabel.EXIT_LABEL }))
        // Removing the if's edges to statements leaves it short of its two statement successors.
        assertEquals("IfStatementsHaveTwoControlStatementSuccessors", failed("max", { it is IfStatement }, { it is BoneStatement }))
        // In select, the switch loses every label successor.
        assertEquals("ControlFlowFromTailStatementToBoneLabel, SwitchStatementsHaveAtLeastOneControlLabelSuccessors",
            failed("select", { it is SwitchStatement }, { it is BoneLabel }))
        // In loop, removing the goto's edge back to the loop test leaves the back-edge tags
        // unmatched.
        assertEquals("LoopTailBackEdgeTags", failed("loop", { it is GotoStatement }, { it is BoneStatement }))
        // Detaching an expression from its assignment leaves it contained in no statement.
        assertEquals("BoneExpressionContainedInSingleBoneStatement", failed("locals", { it is AssignStatement }, { it is BoneExpression }))
        // Removing every edge into i_2 in calls leaves an expression with no value and the
        // temporary contained in nothing.
        assertEquals("BoneExpressionContainsAtLeastOneBoneValue, TemporaryVariableContainedIn",
            failed("calls", { true }, { it is BoneVariable && it.name == "i_2" }))
    }
}
