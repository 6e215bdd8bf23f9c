/*
 * Writes a graph as DOT text. Each node gets a generated id, and edges refer to their endpoints by
 * those ids. Every node's and edge's attributes come from entityAttributeFactory. By default that
 * factory gives only a label, taken from labelFactory at call time, so replacing labelFactory
 * takes effect without rebuilding the attribute factory.
 */
package com.telralix.cat.bomxray.graph.export.dot

import com.telralix.cat.bomxray.graph.Graph
import java.io.Writer
import java.util.function.BiFunction

/**
 * Exports a graph as Graphviz DOT, with attributes from [entityAttributeFactory].
 */
abstract class DotExporterFactorySupport<N : Any, E : Any> {
    var labelFactory: DotLabelFactory<N, E> = DotLabelFactory { _, entity -> entity.toString() }

    open var entityAttributeFactory: BiFunction<Graph<N, E>, Any, Map<DotAttribute, Any>> =
        BiFunction { graph, entity -> mapOf(DefaultAttribute.LABEL to labelFactory.labelOf(graph, entity)) }

    fun export(graph: Graph<N, E>, out: Writer) {
        // Ids follow node iteration order, e.g. the third node is n2.
        val ids = graph.nodes().withIndex().associate { it.value to "n${it.index}" }
        val (kind, edgeOp) = if (graph.isDirected) "digraph" to "->" else "graph" to "--"
        out.write("$kind {\n")
        graph.nodes().forEach { out.write("  ${ids.getValue(it)} ${attributes(graph, it)};\n") }
        graph.edges().forEach {
            val endpoints = graph.incidentNodes(it)
            // In a directed graph nodeU is the source and nodeV the target, so the arrow keeps the
            // edge's direction.
            out.write("  ${ids.getValue(endpoints.nodeU())} $edgeOp ${ids.getValue(endpoints.nodeV())} ${attributes(graph, it)};\n")
        }
        out.write("}\n")
        out.flush()
    }

    /**
     * Values are quoted, with backslashes and quotes escaped, e.g. say "hi" becomes "say \"hi\"".
     * A label value wrapped in angle brackets is written raw as a Graphviz HTML label.
     */
    private fun attributes(graph: Graph<N, E>, entity: Any) =
        entityAttributeFactory.apply(graph, entity).entries.joinToString(", ", "[", "]") { (attribute, value) ->
            val text = value.toString()
            // only labels take Graphviz HTML strings
            val quoted = if (attribute.key.endsWith("label") && text.startsWith("<") && text.endsWith(">")) text
            else "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            "${attribute.key}=$quoted"
        }
}
