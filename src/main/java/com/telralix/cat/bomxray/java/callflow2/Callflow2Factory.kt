/*
 * Builds a call graph with coroutines: each reached method gets one job that resolves its calls to
 * candidate targets, filters them by the chosen algorithm, records caller-to-target edges and
 * launches jobs for newly seen targets that the workspace defines. A concurrent seen-set decides
 * which targets get expanded, and the shared Guava graph is written only under its own lock.
 */
package com.telralix.cat.bomxray.java.callflow2

import com.google.common.graph.GraphBuilder
import com.telralix.cat.bomxray.graph.guava.BasicGraph
import com.telralix.cat.bomxray.java.callflow2.rta.RtaMethodCallFilter
import com.telralix.cat.bomxray.java.callflow2.rta.RtaPlusMethodCallFilter
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceClass
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodCall
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature
import com.telralix.cat.bomxray.skeleton.InvokeKinds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KotlinLogging
import java.util.concurrent.ConcurrentHashMap

/**
 * Creates a [Callflow2] by walking the calls reachable from the entry points.
 */
class Callflow2Factory {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * How many methods are resolved in parallel; `null` or `-1` for no limit.
     */
    var concurrencyLimit: Int? = null

    fun create(algorithm: CallflowAlgorithm, workspace: Workspace2, entryPoints: Collection<WorkspaceMethod>): Callflow2 {
        log.info { "Creating callflow; algorithm: $algorithm, ${entryPoints.size} entry-points" }

        val filter: (WorkspaceMethod, WorkspaceMethodCall, Set<WorkspaceMethodSignature>) -> Set<WorkspaceMethodSignature> =
            when (algorithm) {
                CallflowAlgorithm.CHA -> { _, _, candidates -> candidates }
                CallflowAlgorithm.RTA -> RtaMethodCallFilter(workspace)
                CallflowAlgorithm.RTA_PLUS -> RtaPlusMethodCallFilter(workspace)
            }
        // A limit of 4 gives Dispatchers.Default.limitedParallelism(4); null or -1 use the default
        // dispatcher, and limitedParallelism throws IllegalArgumentException for values below 1.
        val dispatcher = concurrencyLimit?.takeIf { it != -1 }?.let { Dispatchers.Default.limitedParallelism(it) }
            ?: Dispatchers.Default

        val graph = GraphBuilder.directed().allowsSelfLoops(true).build<WorkspaceMethodSignature>()
        val seen = ConcurrentHashMap.newKeySet<WorkspaceMethodSignature>()
        // Entry points become nodes up front so that one with no calls still appears, and are
        // marked seen so that reaching one as a target does not expand it again.
        entryPoints.forEach {
            graph.addNode(it.signature)
            seen.add(it.signature)
        }

        fun CoroutineScope.visit(caller: WorkspaceMethod) {
            launch {
                val targets = caller.methodCalls.flatMap { filter(caller, it, candidates(workspace, it)) }
                // The Guava mutable graph is not thread-safe, so concurrent jobs serialise their
                // writes on it.
                synchronized(graph) {
                    targets.forEach { graph.putEdge(caller.signature, it) }
                }
                for (target in targets) {
                    // seen.add is atomic and returns true only for the first job to add a
                    // signature, so a target is expanded once; a target the workspace lacks stays
                    // a leaf.
                    if (seen.add(target)) {
                        workspace.methodOrNull(target)?.let { visit(it) }
                    }
                }
            }
        }
        // runBlocking waits for all descendant jobs, so the graph is complete before it is logged
        // and wrapped.
        runBlocking(dispatcher) {
            entryPoints.forEach { visit(it) }
        }

        log.info { "Created callflow; ${graph.nodes().size} methods, ${graph.edges().size} calls" }

        return Callflow2(BasicGraph(graph), entryPoints.mapTo(linkedSetOf()) { it.signature })
    }

    /**
     * Virtual and interface calls: the declarations in all classes assignable to the owner; other calls: the closest
     * declaration in the owner's lineage. The call's own signature when nothing declares it.
     */
    private fun candidates(workspace: Workspace2, call: WorkspaceMethodCall): Set<WorkspaceMethodSignature> {
        val signature = call.signature
        val declared = { klass: WorkspaceClass ->
            klass.methods.firstOrNull { it.name == signature.name && it.descriptor == signature.descriptor }?.signature
        }
        // For a virtual call `A.run()V` where only B among the classes assignable to A declares
        // run, the result is {B.run()V}; if none declares it, {A.run()V} keeps the edge. Other
        // kinds yield one signature, from the first declaring class in lineage order.
        return when (call.kind) {
            InvokeKinds.VIRTUAL_KIND, InvokeKinds.INTERFACE_KIND ->
                workspace.assignableTo(signature.owner).mapNotNullTo(linkedSetOf(), declared).ifEmpty { setOf(signature) }
            else -> setOf(workspace.lineageOf(signature.owner).firstNotNullOfOrNull(declared) ?: signature)
        }
    }
}
