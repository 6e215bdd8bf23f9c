/*
 * Checks that the call graph exporter writes a two-method call graph as a Graphviz DOT digraph,
 * with one HTML-table-labelled node per method and one edge between them. The runtime parses both
 * signatures, a Guava directed graph wrapped by MutableBasicGraph holds them, and the exported
 * text is split into lines so each line can be asserted by position.
 */
package com.telralix.cat.bomxray.bone.graph

import com.google.common.graph.GraphBuilder
import com.telralix.cat.bomxray.embedded.BomXrayRuntime
import com.telralix.cat.bomxray.graph.guava.MutableBasicGraph
import com.telralix.cat.bomxray.skeleton.MethodSignature
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.StringWriter

class CallGraphDotExporterFactoryTest {
    @Test
    fun `call graph as DOT, one HTML-label node per method`() {
        val runtime = BomXrayRuntime()
        val main = runtime.parseMethodSignature("app.Main.main([Ljava/lang/String;)V")
        val init = runtime.parseMethodSignature("lib.Util.<init>()V")
        val graph = MutableBasicGraph(GraphBuilder.directed().build<MethodSignature>()).apply { addEdge(main, init) }
        val dot = StringWriter().also { CallGraphDotExporterFactory().export(graph, it) }.toString().lines()

        // With two nodes and one edge the output has six lines: the opening, two nodes, the edge,
        // the closing brace, and an empty string after the trailing newline.
        assertEquals(listOf("digraph {", "}", ""), listOf(dot[0], dot[4], dot[5]))
        assertEquals("  n1 [id=\"lib.Util.<init>()V\", shape=\"box\", style=\"filled\", fillcolor=\"gray\", label=<<TABLE BORDER=\"0\" CELLBORDER=\"0\" CELLPADDING=\"0\">" +
            "<TR><TD><B>&lt;init&gt;</B> &#160; <I>MethodSignature</I></TD></TR><TR><TD><TABLE><TR><TD><I>lib.Util</I></TD></TR>" +
            "<TR><TD><FONT FACE=\"monospace\">lib.Util.&lt;init&gt;()V</FONT></TD></TR></TABLE></TD></TR></TABLE>>];", dot[2])
        // The caller node n0 is filled pink while the callee is gray, and the edge id joins both
        // signatures with an arrow inside angle brackets.
        assertEquals(listOf(true, true), listOf(dot[1].contains("fillcolor=\"pink\""), dot[3].startsWith("  n0 -> n1 [id=\"<app.Main.main([Ljava/lang/String;)V -> lib.Util.<init>()V>\", shape=\"box\", label=<<TABLE")))
    }
}
