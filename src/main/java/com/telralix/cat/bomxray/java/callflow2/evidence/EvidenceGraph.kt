package com.telralix.cat.bomxray.java.callflow2.evidence

import com.google.common.base.Stopwatch
import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.graph.reachableSet
import com.telralix.cat.bomxray.graph.subgraph
import com.telralix.cat.bomxray.graph.transpose
import com.telralix.cat.bomxray.java.callflow2.Callflow2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import mu.KotlinLogging

private val log = KotlinLogging.logger {}

/**
 * Computes/extracts the subgraph from this [Callflow2] that constitute possible evidence that the provided [sinks] are
 * called downstream from this callflow's workspace's entry points.
 *
 * Note that the implementation for extracting the evidence graph is currently the intersection of 2 sets:
 *
 *     1. Any methods that are reachable from this callflow's workspace's entry points.
 *     2. Any methods that can reach any of the [sinks].
 *
 * @return a graph showing only the methods and calls that are considered evidence the [sinks] are reachable from this
 * [Callflow2]'s [entry points][Callflow2.entryPoints].
 * @exception IllegalStateException if [sinks] is empty.
 */
fun Callflow2.evidenceGraph(
    sinks: Set<WorkspaceMethodSignature>
): Graph<WorkspaceMethodSignature, EndpointPair<WorkspaceMethodSignature>> {
    val watch: Stopwatch = Stopwatch.createStarted()
    // Only sinks that are nodes of the graph seed the backward walk.
    val targets: Set<WorkspaceMethodSignature> =
        sinks
        .filterTo(mutableSetOf()) { sink: WorkspaceMethodSignature -> graph.containsNode(sink) }
    if (sinks.isEmpty()) throw IllegalStateException("No sink methods found in callflow graph")

    // Entry points absent from the graph are dropped before seeding the forward walk.
    val knownEntryPoints: Set<WorkspaceMethodSignature> =
        entryPoints
        .asSequence()
        .filter { entry -> graph.containsNode(entry) }
        .toSet()
    val fromEntryPoints: Set<WorkspaceMethodSignature> = graph.reachableSet(knownEntryPoints, true)

    // walking the transposed graph yields every method that can reach one of the targets
    val toVulnerableSignatures: Set<WorkspaceMethodSignature> = graph.transpose().reachableSet(targets, true)

    // A method is kept only if it lies on some path from an entry point to a sink. For example, if
    // entry A calls B, B calls sink S, and A also calls C, then C is reachable from A but cannot
    // reach S, so C is left out.
    val evidence: Set<WorkspaceMethodSignature> = fromEntryPoints intersect toVulnerableSignatures
    val subgraph: Graph<WorkspaceMethodSignature, EndpointPair<WorkspaceMethodSignature>> = graph.subgraph(evidence)

    log.info { "Created evidence graph: ${subgraph.nodeCount} nodes; ${subgraph.edgeCount} edges; $watch" }

    return subgraph
}

fun Callflow2.evidenceGraphDocument(sinks: Set<WorkspaceMethodSignature>): EvidenceGraphDocument {
    val graph = evidenceGraph(sinks)

    // This watch times only the document building, not the evidenceGraph call above.
    val watch: Stopwatch = Stopwatch.createStarted()
    // Each node is converted once, so the edges reuse the same Method instances as the node set.
    val nodes: Map<WorkspaceMethodSignature, EvidenceGraphDocument.Method> =
        graph.nodes().map { method -> method to EvidenceGraphDocument.Method(method.toString()) }.toMap()
    // getValue throws if an edge endpoint is not among the nodes. The sequence is evaluated only
    // at toList below.
    val edges: Sequence<EvidenceGraphDocument.Endpoints> =
        graph.edges().map { edge ->
            EvidenceGraphDocument.Endpoints(nodes.getValue(edge.nodeU()), nodes.getValue(edge.nodeV()))
        }

    log.info { "Created evidence graph document; $watch" }

    return EvidenceGraphDocument().apply {
        this.nodes = nodes.values.toSet()
        this.edges = edges.toList()
    }
}
